package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

/**
 * The wire message: a list of frames behind a header.
 * A packet is [int total length, counting these 4 bytes][header][frame bytes...]; after a join it
 * is [int total length][AES/CBC/PKCS5 ciphertext of header and frames].
 * Frame 0 holds the sender's device id, frame 1 one byte with the protocol version (bits 7-6 the
 * major, bits 5-4 the minor) and the message type (bits 3-0).
 */
public class KMessage {

	public static final int MAJVER = 1;
	public static final int MINVER = 0;

	public byte[][] frames;
	private Header header;

	public KMessage() {
	}

	public KMessage(byte[][] frames) {
		setFrames(frames);
		constructHeader();
	}

	public static byte encodeType(int type) {
		return (byte) ((MAJVER << 6) | (MINVER << 4) | (type & 0x0F));
	}

	public static boolean sameVersion(byte typeFrame) {
		return ((typeFrame >> 6) & 3) == MAJVER;
	}

	public int getMajver() {
		return (frames[1][0] >> 6) & 3;
	}

	public int getMinver() {
		return (frames[1][0] >> 4) & 3;
	}

	public byte getType() {
		return (byte) (frames[1][0] & 0x0F);
	}

	public void setType(byte type) {
		frames[1] = new byte[] { encodeType(type) };
	}

	/** Rebuilds the header from the frame sizes. */
	public void constructHeader() {
		header = new Header();
		header.setNbFrames(frames.length);
		int[] sizes = new int[frames.length];
		for (int i = 0; i < frames.length; i++) {
			sizes[i] = frames[i].length;
		}
		header.setSizes(sizes);
		header.setHeaderSize(4 * (2 + frames.length));
	}

	/** Header and frames: what build reads back. */
	public byte[] getByteArray() {
		constructHeader();
		BytesArray data = new BytesArray();
		data.putBytes(header.getBytes());
		for (byte[] frame : frames) {
			data.putBytes(frame);
		}
		return data.getBytes();
	}

	/** The packet: the total length, then header and frames. */
	public byte[] getBytes() {
		return withLength(getByteArray());
	}

	private static byte[] withLength(byte[] data) {
		return ByteBuffer.allocate(4 + data.length).putInt(4 + data.length).put(data).array();
	}

	/** Reads a message from header and frames (a packet without its length). */
	public static KMessage build(byte[] data) {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		Header header = Header.read(buffer);
		byte[][] frames = new byte[header.getNbFrames()][];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = new byte[header.getSizes()[i]];
			buffer.get(frames[i]);
		}
		KMessage message = new KMessage();
		message.setFrames(frames);
		message.setHeader(header);
		return message;
	}

	public byte[] getEncryptedBytes(byte[] sessionKey, byte[] iv, Logger logger) {
		try {
			return withLength(cipher(Cipher.ENCRYPT_MODE, sessionKey, iv).doFinal(getByteArray()));
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "KMessage", Logger.ERR, "getEncryptedBytes Exception");
			logger.log_srvMsg("QuateriaMQ", "KMessage", Logger.ERR, e);
			return null;
		}
	}

	/** Reads an encrypted packet, length included. */
	public static KMessage decrypt(byte[] sessionKey, byte[] iv, byte[] packet, Logger logger) {
		try {
			return build(cipher(Cipher.DECRYPT_MODE, sessionKey, iv).doFinal(Arrays.copyOfRange(packet, 4, packet.length)));
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "KMessage", Logger.ERR, "decrypt Exception");
			logger.log_srvMsg("QuateriaMQ", "KMessage", Logger.ERR, e);
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] sessionKey, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	public String getDeviceId() {
		return new String(frames[0]);
	}

	/** In a join request, frame 4 holds the sender's public key. */
	public byte[] getPublicKey() {
		return frames[4];
	}

	public String getBase64PublicKey() {
		return Base64.getEncoder().encodeToString(frames[4]);
	}

	public byte[] getFrame(int i) {
		return frames[i];
	}

	public byte[][] getFrames() {
		return frames;
	}

	public void setFrames(byte[][] frames) {
		this.frames = frames;
	}

	public void setHeader(Header header) {
		this.header = header;
	}
}
