package org.quateria.kalimamq.message;

import java.nio.ByteBuffer;

/**
 * Header of a KMessage: the header size, the number of frames, then one size per frame, each a
 * big-endian int, so a header is 4 * (2 + nbFrames) bytes.
 */
public class Header {

	private int headerSize;
	private int nbFrames;
	private int[] sizes = new int[0];

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}

	public int getNbFrames() {
		return nbFrames;
	}

	public void setNbFrames(int nbFrames) {
		this.nbFrames = nbFrames;
	}

	public int[] getSizes() {
		return sizes;
	}

	public void setSizes(int[] sizes) {
		this.sizes = sizes;
	}

	public byte[] getBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(4 * (2 + nbFrames));
		buffer.putInt(headerSize).putInt(nbFrames);
		for (int size : sizes) {
			buffer.putInt(size);
		}
		return buffer.array();
	}

	/** Reads a header from the start of data. */
	public static Header read(ByteBuffer data) {
		Header header = new Header();
		header.setHeaderSize(data.getInt());
		header.setNbFrames(data.getInt());
		int[] sizes = new int[header.getNbFrames()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = data.getInt();
		}
		header.setSizes(sizes);
		return header;
	}
}
