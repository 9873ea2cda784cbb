package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;

/**
 * The 8-byte CRC-64 of a message's frames, all of them or the first n.
 */
public class KCrc {

	private final byte[] crc;

	public KCrc(byte[][] frames) {
		this(frames, frames.length);
	}

	public KCrc(byte[][] frames, int n) {
		BytesArray data = new BytesArray();
		for (int i = 0; i < n; i++) {
			data.putBytes(frames[i]);
		}
		crc = ByteBuffer.allocate(8).putLong(data.crc64()).array();
	}

	public byte[] get() {
		return crc;
	}
}
