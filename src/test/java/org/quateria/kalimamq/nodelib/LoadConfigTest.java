/*
 * Checks that LoadConfig reads a node's properties file into typed settings and rejects a
 * non-numeric number. It also checks that ClonePreferences reads its own settings from the same
 * file and writes them back. writeConfig gives every test the same base settings at
 * node.properties in the temp folder, with any extra lines appended after them.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.ClonePreferences;

class LoadConfigTest {

	@TempDir
	Path dir;

	private String writeConfig(String extra) throws Exception {
		Path file = dir.resolve("node.properties");
		Files.writeString(file, "NODE_NAME=node1\nSERVER_PORT=9200\nNotariesList=127.0.0.1:9100\n"
				+ "FILES_PATH=" + dir + "/files/\nSerialId=serial1\nWATCHDOG=30\nSEND_TIMEOUT=2000\n" + extra);
		return file.toString();
	}

	@Test
	void readsTheNodeSettings() throws Exception {
		LoadConfig config = new LoadConfig(writeConfig(""));
		assertEquals("node1", config.getNodeName());
		assertEquals(9200, config.getServerPort());
		assertEquals("127.0.0.1:9100", config.getNotariesList());
		assertEquals(dir + "/files/", config.getFilesPath());
		assertEquals("serial1", config.getSerialId());
		assertEquals(30, config.getWatchdog());
		assertEquals(2000, config.getSendTimeout());
		assertTrue(Files.isDirectory(dir.resolve("files/log")), "the logger writes under FILES_PATH");
	}

	@Test
	void aNonNumericSettingIsAnError() throws Exception {
		// The appended line repeats WATCHDOG after WATCHDOG=30, so the later value must win for
		// the constructor to fail on it.
		String file = writeConfig("WATCHDOG=often\n");
		assertThrows(IllegalArgumentException.class, () -> new LoadConfig(file));
	}

	@Test
	void clonePreferencesAreReadAndStoredBack() throws Exception {
		String file = writeConfig("LedgerName=ledger1\nDISK_SOFT_LIMIT=70\nDISK_HARD_LIMIT=95\n");
		ClonePreferences preferences = new ClonePreferences(file);
		assertEquals("ledger1", preferences.getLedgerName());
		assertEquals(70, preferences.getDiskSoftLimit());
		assertEquals(95, preferences.getDiskHardLimit());

		String copy = dir.resolve("copy.properties").toString();
		// Storing to another path and reading that back must keep both the clone settings and the
		// node settings, such as the server port.
		preferences.storeProperties(copy);
		ClonePreferences reread = new ClonePreferences(copy);
		assertEquals("ledger1", reread.getLedgerName());
		assertEquals(95, reread.getDiskHardLimit());
		assertEquals(9200, reread.getLoadConfig().getServerPort());
	}

	@Test
	void aLedgerNameSetOnPreferencesBuiltFromAConfigIsStored() throws Exception {
		String file = writeConfig("LedgerName=ledger1\n");
		// Preferences built from a LoadConfig write a changed ledger name into that config's file.
		new ClonePreferences("ledger1", new LoadConfig(file)).setLedgerName("ledger2");
		assertEquals("ledger2", new ClonePreferences(file).getLedgerName());

		String later = dir.resolve("later.properties").toString();
		// These preferences start from a file that does not exist yet. Once given a LoadConfig,
		// setLedgerName writes to their own path and carries the node settings along, leaving the
		// node's file untouched.
		ClonePreferences preferences = new ClonePreferences(later);
		preferences.setLoadConfig(new LoadConfig(file));
		preferences.setLedgerName("set-ledger");
		ClonePreferences reread = new ClonePreferences(later);
		assertEquals("set-ledger", reread.getLedgerName());
		assertEquals(dir + "/files/", reread.getLoadConfig().getFilesPath());
		assertEquals("ledger2", new ClonePreferences(file).getLedgerName(), "the node's file stays as it was");
	}

	@Test
	void aMissingPreferencesFileIsReportedNotThrown() {
		// A missing file leaves every getter returning null, and the constructor does not throw.
		ClonePreferences preferences = new ClonePreferences(dir.resolve("absent.properties").toString());
		assertNull(preferences.getLedgerName());
		assertNull(preferences.getLoadConfig());
	}
}
