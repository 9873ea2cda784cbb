/*
 * Exercises the encrypted key store. Values written through one KKeyStore are read back by a new
 * instance on the same folder and file, and the file on disk holds none of the plain names, values
 * or hex. Stores in separate folders with separate keys stay apart. It also checks the one-time
 * device id, the AES round trip and the HexString conversions, whose upper and lower case forms
 * differ.
 */
package org.quateria.kalimamq.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

class KKeyStoreTest {

	@TempDir
	Path dir;

	/**
	 * A 16-byte key used both for the store and for making the device id.
	 */
	private final byte[] key = "0123456789abcdef".getBytes();

	@Test
	void keysSurviveReopeningAndStayEncrypted() throws Exception {
		Logger logger = new Logger(dir.toString());
		KKeyStore store = new KKeyStore(dir.resolve("keys").toString(), "store", key, logger);
		byte[] publicKey = { 1, 2, 3, (byte) 0xFE };
		store.putKey("alpha", "secretvalue");
		store.putKey("device1", publicKey);
		// Writing the same name again replaces its value, so the reopened store must give the
		// second value and still hold only two entries. A name that was never stored reads back as
		// an empty string.
		store.putKey("alpha", "othervalue");

		KKeyStore reopened = new KKeyStore(dir.resolve("keys").toString(), "store", key, logger);
		assertEquals("othervalue", reopened.getKey("alpha"));
		assertEquals("", reopened.getKey("missing"));
		assertEquals(2, reopened.getKey().length);
		// Byte-array keys are matched by content, and getName maps a stored public key back to the
		// name it was put under.
		assertTrue(reopened.keyExist(publicKey));
		assertFalse(reopened.keyExist(new byte[] { 9 }));
		assertEquals("device1", reopened.getName(publicKey));

		// The store file sits at folder/name. 010203FE is the uppercase hex of the public key, so
		// none of the plain forms may appear in the file.
		String content = Files.readString(dir.resolve("keys/store"));
		assertFalse(content.contains("alpha") || content.contains("othervalue") || content.contains("010203FE"));
	}

	@Test
	void twoStoresOpenAtOnceKeepTheirOwnKeys() throws Exception {
		Logger logger = new Logger(dir.toString());
		// The second store is opened before the first is read again, so any key or state shared
		// between instances would show up as crossed values.
		KKeyStore a = new KKeyStore(dir.resolve("a").toString(), "store", "1".getBytes(), logger);
		a.putKey("name", "fromA");
		KKeyStore b = new KKeyStore(dir.resolve("b").toString(), "store", "2".getBytes(), logger);
		b.putKey("name", "fromB");
		assertEquals("fromA", a.getKey("name"));
		assertEquals("fromB", b.getKey("name"));
	}

	@Test
	void valuesThatHoldEqualsSignsReadBackWhole() throws Exception {
		KKeyStore store = new KKeyStore(dir.toString(), "store", key, new Logger(dir.toString()));
		// The value ends in an equals sign, which a name=value file format could split on. Both
		// getKey forms must return it whole.
		store.putKey("public", "cXVhdGVyaWE=");
		assertEquals("cXVhdGVyaWE=", store.getKey("public"));
		assertArrayEquals(new String[] { "cXVhdGVyaWE=" }, store.getKey());
	}

	@Test
	void theDeviceIdIsCreatedOnce() throws Exception {
		Path file = dir.resolve("node.properties");
		// Only SERVER_PORT and FILES_PATH are given, and the id must end in _9301, taken from the
		// port.
		Files.writeString(file, "SERVER_PORT=9301\nFILES_PATH=" + dir + "/files/\n");
		LoadConfig config = new LoadConfig(file.toString());
		byte[] first = KKeyStore.setDevId(config, key);
		assertNotNull(first);
		assertTrue(new String(first).endsWith("_9301"));
		// A second call with the same config returns the stored id and does not make a new one.
		assertArrayEquals(first, KKeyStore.setDevId(config, key));
	}

	@Test
	void aesAndHexRoundTrip() {
		AdvancedEncryptionStandard aes = new AdvancedEncryptionStandard("pass".getBytes(), new Logger(dir.toString()));
		byte[] data = "some data to hide".getBytes(StandardCharsets.UTF_8);
		byte[] encrypted = aes.encrypt(data);
		// ISO-8859-1 maps every byte to one character, so the plaintext search runs over the raw
		// ciphertext.
		assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("some data"));
		assertArrayEquals(data, aes.decrypt(encrypted));

		byte[] bytes = { 0, 15, 16, (byte) 0xAB, (byte) 0xFF };
		// bufferToHex writes lowercase and toHexString writes uppercase. The parsers accept either
		// case, as the mixed-case input shows.
		assertEquals("000f10abff", HexString.bufferToHex(bytes));
		assertEquals("000F10ABFF", HexString.toHexString(bytes));
		assertArrayEquals(bytes, HexString.hexToBuffer("000F10abff"));
		assertArrayEquals(bytes, HexString.hexStrToByte(HexString.toHexString(bytes)));
		// With odd length, the first digit alone forms the first byte, so abc gives 0x0A and then
		// 0xBC.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xBC }, HexString.hexToBuffer("abc"), "odd length: a lone low nibble first");
		assertEquals("héllo", HexString.hexToString(HexString.stringToHex("héllo")));
		assertThrows(NumberFormatException.class, () -> HexString.hexToBuffer("0g"));
	}
}
