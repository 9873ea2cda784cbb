/*
 * Holds a node's configuration values, read either from a Java properties file or passed in
 * directly. The file constructor loads the file, fills each field from its key or a fixed default,
 * then builds a Logger from the files path and the two alarm paths, so those fields must be set
 * before the Logger is created. A missing file or a NullPointerException while loading ends the
 * process with exit code -1, and any other failure becomes an IllegalArgumentException. The other
 * constructors leave unset fields at Java defaults, and setLogPath replaces the logger with one
 * built from the log path alone.
 */
package org.quateria.kalimamq.nodelib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.quateria.util.Logger;

/**
 * Loads a property file to create a server configuration.
 */

public class LoadConfig {

	private String propFileName;
	
	private String nodeName;

	private int serverPort;
	private String notariesList;
	private Logger logger;
	private String filesPath;
	private Properties prop;
	private String logPath;
	private String serialId;
	private boolean generateMacAddr;
	private String alarmSrvPath;
	private String alarmCachePath;
	private int watchdog;
	private int sendTimeout;
	private boolean validator;
	private String deviceId;

	/**
	 * Constructs the server configuration from an input property file.
	 * Initializes the logger.
	 * @param propFileName : the input property file name
	 */
	public LoadConfig(String propFileName) {

		prop = new Properties();
		// Declared outside the try so the finally block can close it whichever step fails.
		InputStream inputStream = null;

		try {
			
			this.propFileName = propFileName;
			inputStream = new FileInputStream(this.propFileName);
			prop.load(inputStream);
			setNodeName(prop.getProperty("NODE_NAME","nodeName"));
			// An absent key gives port 9118; a non-numeric value makes parseInt throw
			// NumberFormatException, which the generic catch rethrows as IllegalArgumentException.
			serverPort = Integer.parseInt(prop.getProperty("SERVER_PORT","9118"));
			// Null when the key is absent, so callers must handle a missing list.
			notariesList = prop.getProperty("NotariesList", null);
			setFilesPath(prop.getProperty("FILES_PATH", "/tmp/jit/"));
			// Read without a default, so serialId is null here when the key is absent; the later
			// read with an empty-string default replaces it.
			setSerialId(prop.getProperty("SerialId"));
			// parseBoolean gives true only for "true" in any letter case; any other text or an
			// absent key gives false.
			generateMacAddr = Boolean.parseBoolean(prop.getProperty("GENERATE_MAC","false"));
			alarmSrvPath = prop.getProperty("ALARM_SRV_PATH",null);
			alarmCachePath = prop.getProperty("ALARM_CACHE_PATH",null);
			// -1 is the value used when the key is absent, the same value the parameter
			// constructor sets for both watchdog and sendTimeout.
			watchdog = Integer.parseInt(prop.getProperty("WATCHDOG","-1"));
			sendTimeout = Integer.parseInt(prop.getProperty("SEND_TIMEOUT","-1"));
			validator = Boolean.parseBoolean(prop.getProperty("VALIDATOR","false"));
			serialId = prop.getProperty("SerialId","");
			deviceId = prop.getProperty("DEVICE_ID","deviceid");
			// The logger is built from filesPath rather than logPath, and logPath stays null on
			// this path.
			logger = new Logger(this.filesPath,this.alarmSrvPath,this.alarmCachePath);

		} catch (FileNotFoundException e) {

			System.out.println("LoadConfig : property file XXXX'" + this.propFileName + "' not found");
			Runtime.getRuntime().exit(-1);	
			
		} catch (NullPointerException e) {
			
			System.out.println("LoadConfig : a config is not found");
			e.printStackTrace();
			Thread.currentThread().interrupt();
			Runtime.getRuntime().exit(-1);

		} catch (Exception e) { 

			e.printStackTrace(); 
			// The cause is kept on the new exception so the original failure stays visible to the
			// caller.
			throw new IllegalArgumentException("LoadConfig : property file '" + this.propFileName + "' unreadable", e);

		} finally {

			// The stream is null when FileInputStream itself failed, leaving nothing to close.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Constructs the server configuration from given parameters.
	 * @param nodeName
	 * @param serverPort
	 * @param notariesList
	 * @param filesPath
	 * @param logPath
	 * @param serialId
	 * @param logger
	 */
	public LoadConfig(String nodeName, int serverPort, String notariesList, String filesPath, String logPath, String serialId, Logger logger) {
		super();
		this.nodeName = nodeName;
		this.serverPort = serverPort;
		this.notariesList = notariesList;
		this.filesPath = filesPath;
		this.logPath = logPath;
		this.serialId = serialId;
		// The other fields this constructor does not set (generateMacAddr, validator, deviceId,
		// the alarm paths and prop) keep Java defaults of false or null.
		this.sendTimeout = -1;
		this.watchdog = -1;
		this.logger = logger;
	}

	public LoadConfig(int serverPort) {
		super();
		// Only the port is set; every other field, the logger included, keeps its Java default.
		this.serverPort = serverPort;
	}

	/**
	 * toString definition.
	 */
	public String toString() {
		// Only the port is included in the text.
		return "LoadConfig serverPort=" + serverPort +  "]";
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getNodeName() {
		return nodeName;
}

	/**
	 * @param nodeName the nodeName to set
	 */
	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	/**
	 * @return notariesList
	 */
	public String getNotariesList() {
		return notariesList;
	}

	/**
	 * @param notariesList
	 */
	public void setNotariesList(String notariesList) {
		this.notariesList = notariesList;
	}

	/**
	 * @return logger
	 */
	public Logger getLogger() {
		return logger;
	}

	/**
	 * @return logPath
	 */
	public String getLogPath() {
		return logPath;
	}
	/**
	 * Sets the log path and creates a new logger for it.
	 * @param logPath
	 */
	public void setLogPath(String logPath) {
		this.logPath = logPath;
		// Replaces any logger from construction with one that gets only the log path, without the
		// alarm paths.
		logger = new Logger(logPath);
	}
	/**
	 * @return filesPath
	 */
	public String getFilesPath() {
		return filesPath;
	}
	/**
	 * @param filesPath
	 */
	public void setFilesPath(String filesPath) {
		this.filesPath = filesPath;
	}

	public Properties getProperties() {
		// Null for objects built by the parameter constructors.
		return prop;
	}
	public String getPropFileName() {
		return propFileName;
	}
	public void setProperties(Properties prop) {
		this.prop = prop;
	}

	/**
	 * @return serialId
	 */

	public String getSerialId() {
		return serialId;
	}

	/**
	 * @param serialId
	 */
	public void setSerialId(String serialId) {
		this.serialId = serialId;
	}
	public boolean getGenerateMacAddr() {
		return generateMacAddr;
	}

	public int getWatchdog() {
		return watchdog;
	}
	public int getSendTimeout() {
		return sendTimeout;
	}
	
	public boolean isValidator() {
		return validator;
	}
	
	public String getDeviceId() {
		return deviceId;
	}
}
