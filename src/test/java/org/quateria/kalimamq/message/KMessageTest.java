/*
 * Tests the KMessage wire format. A frame array becomes a length-prefixed packet and back, and
 * becomes an AES-encrypted packet and back with the same key and IV. Frame 1 packs the type
 * together with the protocol version. The file also pins the CRC-64 check value through BytesArray
 * and KCrc, and checks that RSA carries a 16-byte AES key and IV to the holder of the private key.
 */
package org.quateria.kalimamq.message;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.util.Logger;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.rsa.RSAUtil;

class KMessageTest {

	@TempDir
	Path dir;

	/**
	 * Five frames: a device id, the encoded type 9, a cache path, an empty frame and a body. The
	 * empty frame checks that a zero-length frame survives the round trip. Each call returns new
	 * arrays, so the deep comparisons never share arrays with the message under test.
	 */
	private static byte[][] frames() {
		return new byte[][] { "device1".getBytes(), { KMessage.encodeType(9) }, "/cache".getBytes(), {}, "body".getBytes() };
	}

	@Test
	void aPacketReadsBackIntoTheSameFrames() {
		KMessage message = new KMessage(frames());
		byte[] packet = message.getBytes();
		// The first int of a packet is the whole packet length, the prefix included.
		assertEquals(packet.length, ByteBuffer.wrap(packet).getInt());
		// The frames hold 7+1+6+0+4 = 18 bytes. Adding the 4-byte prefix and seven 4-byte fields
		// for the five frames gives 4 + 28 + 18 = 50 bytes.
		assertEquals(4 + 4 * (2 + 5) + 7 + 1 + 6 + 0 + 4, packet.length);
		assertArrayEquals(message.getByteArray(), Arrays.copyOfRange(packet, 4, packet.length));

		// build takes the packet without its length prefix, which is the same byte run that
		// getByteArray returns.
		KMessage read = KMessage.build(Arrays.copyOfRange(packet, 4, packet.length));
		assertTrue(Arrays.deepEquals(frames(), read.getFrames()));
		assertEquals("device1", read.getDeviceId());
		assertEquals(9, read.getType());
	}

	@Test
	void theHeartbeatIs17Bytes() {
		// A lone one-byte frame of 6 or 7 gives a 17-byte packet.
		assertEquals(17, new KMessage(new byte[][] { { 6 } }).getBytes().length);
		assertEquals(17, new KMessage(new byte[][] { { 7 } }).getBytes().length);
	}

	@Test
	void encryptedPacketsRoundTripWithTheSessionKey() throws Exception {
		Logger logger = new Logger(dir.toString());
		byte[] key = AESKeyGenerator.getAESKey();
		byte[] iv = AESKeyGenerator.getIV();
		byte[] packet = new KMessage(frames()).getEncryptedBytes(key, iv, logger);
		assertEquals(packet.length, ByteBuffer.wrap(packet).getInt());
		// The device id must not appear in plain text anywhere in the encrypted packet.
		assertFalse(new String(packet).contains("device1"));
		assertTrue(Arrays.deepEquals(frames(), KMessage.decrypt(key, iv, packet, logger).getFrames()));
		// the smallest encrypted packet is 4 + 16 bytes, never taken for a heartbeat
		assertEquals(20, new KMessage(new byte[][] { { 6 } }).getEncryptedBytes(key, iv, logger).length);
		// Decrypting with a different key yields null and does not throw.
		assertEquals(null, KMessage.decrypt(AESKeyGenerator.getAESKey(), iv, packet, logger));
	}

	@Test
	void typeAndVersionShareFrameOne() {
		// Each type from 0 to 15 is encoded with the current version. Each must decode to the same
		// type, with MAJVER and MINVER intact.
		for (int type = 0; type < 16; type++) {
			KMessage message = new KMessage(new byte[][] { {}, { KMessage.encodeType(type) } });
			assertEquals(type, message.getType());
			assertTrue(KMessage.sameVersion(message.getFrame(1)[0]));
			assertEquals(KMessage.MAJVER, message.getMajver());
			assertEquals(KMessage.MINVER, message.getMinver());
		}
		assertFalse(KMessage.sameVersion((byte) 8), "a bare type carries no version");
		KMessage message = new KMessage(new byte[][] { {}, {} });
		// setType must work on a message whose frame 1 starts empty.
		message.setType((byte) 13);
		assertEquals(13, message.getType());
	}

	@Test
	void crcIsTheCrc64OfTheFrames() {
		BytesArray data = new BytesArray();
		data.putBytes("123456789".getBytes());
		assertEquals(0x6C40DF5F0B497347L, data.crc64(), "CRC-64/ECMA-182 check value");

		byte[][] frames = { "1234".getBytes(), "56789".getBytes(), "x".getBytes() };
		// With 2, KCrc covers only the first two frames, whose bytes join to 123456789, so it must
		// return the check value as 8 big-endian bytes. With all three frames the value differs.
		assertArrayEquals(ByteBuffer.allocate(8).putLong(0x6C40DF5F0B497347L).array(), new KCrc(frames, 2).get());
		assertEquals(8, new KCrc(frames).get().length);
		assertNotEquals(ByteBuffer.wrap(new KCrc(frames).get()).getLong(), 0x6C40DF5F0B497347L);
		assertArrayEquals("1234x".getBytes(), BytesArray.concatByteArrays("1234".getBytes(), "x".getBytes()));
	}

	@Test
	void rsaCarriesTheSessionKeyToThePrivateKey() throws Exception {
		String folder = dir.resolve("keys").toString();
		RSAUtil.generateKeyPairFiles(folder);
		String publicKey = RSAUtil.readPublicKeyFromFile(folder);
		String privateKey = RSAUtil.readPrivateKeyFromFile(folder);
		// A second call on the same folder leaves the existing key pair in place.
		RSAUtil.generateKeyPairFiles(folder);
		assertEquals(publicKey, RSAUtil.readPublicKeyFromFile(folder), "the key pair is written once");

		byte[] sessionKey = AESKeyGenerator.getAESKey();
		byte[] iv = AESKeyGenerator.getIV();
		assertEquals(16, sessionKey.length);
		assertEquals(16, iv.length);
		// The session key and the IV are each encrypted with the public key and recovered with the
		// private key.
		assertArrayEquals(sessionKey, RSAUtil.decrypt(RSAUtil.encrypt(sessionKey, publicKey), privateKey));
		assertArrayEquals(iv, RSAUtil.decrypt(RSAUtil.encrypt(iv, publicKey), privateKey));
	}
}
