package org.quateria.util;

/**
 * The alarm service a Logger reports to: its request file and the name of the reporting service.
 */
public class Alarm_Action {

	private String alarmSrvRqs;
	private String serviceName;

	public Alarm_Action(String alarmSrvRqs, String serviceName) {
		this.alarmSrvRqs = alarmSrvRqs;
		this.serviceName = serviceName;
	}
}
