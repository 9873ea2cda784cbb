/*
 * Checks that Logger writes to log/<service><part>.<yyMMdd> under its folder and keeps or drops
 * messages by level. It also checks that dbf/logParam is created when absent and sets the levels
 * for each service. An alarm request is written only for a severe message and only into an alarm
 * file that exists. watchDog must report a log file that is missing or too old.
 */
package org.quateria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerTest {

	@TempDir
	Path dir;

	private Path logFile(String name) {
		// The file name ends with today's date in yyMMdd form, for example log/svcPart. followed
		// by that date.
		return dir.resolve("log/" + name + "." + new SimpleDateFormat("yyMMdd").format(new Date()));
	}

	@Test
	void writesDatedFilesAtTheDefaultLevel() throws Exception {
		Logger logger = new Logger(dir.toString());
		logger.log_srvMsg("svc", "Part", Logger.INFO, "kept");
		logger.log_srvMsg("svc", "Part", Logger.DEBUG, "dropped");
		// With no logParam, the default level keeps INFO messages and drops DEBUG ones.
		assertTrue(Files.exists(dir.resolve("dbf/logParam")), "logParam is created when absent");
		String log = Files.readString(logFile("svcPart"));
		assertTrue(log.contains("kept"));
		assertFalse(log.contains("dropped"));
	}

	@Test
	void anUnreadableLogParamLeavesTheDefaultLevel() throws Exception {
		// A folder at the logParam path cannot be read as a file, and the logger still writes INFO
		// messages.
		Files.createDirectories(dir.resolve("dbf/logParam"));
		Logger logger = new Logger(dir.toString());
		logger.log_srvMsg("svc", "Part", Logger.INFO, "kept");
		assertTrue(Files.readString(logFile("svcPart")).contains("kept"));
	}

	@Test
	void levelsAndAlarmsComeFromLogParam() throws Exception {
		Files.createDirectories(dir.resolve("dbf"));
		// Lines are tab-separated: a service name, then two numbers. With the svc line, VERB
		// messages are logged and CRIT raises an alarm while VERB raises none; the other line does
		// not apply to svc.
		Files.writeString(dir.resolve("dbf/logParam"), "other\t10\t10\nsvc\t80\t20\n");
		Path alarm = dir.resolve("alarm.rqs");
		Files.writeString(alarm, "");
		Logger logger = new Logger(dir.toString(), alarm.toString(), "/alarms");

		logger.log_srvMsg("svc", "Part", Logger.VERB, "verbose");
		assertTrue(Files.readString(logFile("svcPart")).contains("verbose"));
		assertEquals("", Files.readString(alarm), "above the alarm level no alarm is written");

		logger.log_srvMsg("svc", "Part", Logger.CRIT, "critical");
		String request = Files.readString(alarm);
		// The request names "/alarm" and the log's file name, and it carries the alarm path passed
		// to the constructor.
		assertTrue(request.startsWith("/alarm\tsvcPart."));
		assertTrue(request.contains("/alarms\t") && request.contains("critical"));
	}

	@Test
	void noAlarmWithoutTheAlarmFile() throws Exception {
		Path alarm = dir.resolve("alarm.rqs");
		Logger logger = new Logger(dir.toString(), alarm.toString(), "/alarms");
		logger.log_srvMsg("svc", "Part", Logger.EMERG, "emergency");
		// The logger does not create the alarm file, yet the message itself is still logged.
		assertFalse(Files.exists(alarm));
		assertTrue(Files.readString(logFile("svcPart")).contains("emergency"));
	}

	@Test
	void watchDogReportsAMissingOrStaleLog() throws Exception {
		Logger logger = new Logger(dir.toString());
		// watchDog returns true when the log file is missing or was last changed more than the
		// given milliseconds ago.
		assertTrue(logger.watchDog(60000, "svcPart"), "no log file yet");
		logger.log_srvMsg("svc", "Part", Logger.INFO, "alive");
		assertFalse(logger.watchDog(60000, "svcPart"));
		File file = logFile("svcPart").toFile();
		// Pushed back 120000 ms, the file is older than the 60000 ms limit.
		file.setLastModified(System.currentTimeMillis() - 120000);
		assertTrue(logger.watchDog(60000, "svcPart"));
		// a message below the log level still touches the file
		logger.log_srvMsg("svc", "Part", Logger.DEBUG, "quiet");
		assertFalse(logger.watchDog(60000, "svcPart"));
	}
}
