package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * use NodeDataEvent to store socketChannels, data, isReadByServer.
 */
public class NodeDataEvent {

	/**
	 * Holds the given array itself, not a copy, and toString prints every byte of it.
	 */
	public byte[] data;
	public SocketChannel socket;
	public boolean isReadByaServer;

	public NodeDataEvent(SocketChannel socket, boolean isReadByaServer, byte[] data) {

		this.socket = socket;
		this.isReadByaServer = isReadByaServer;
		this.data = data;
	}

	@Override
	public String toString() {
		return "NodeDataEvent [data=" + Arrays.toString(data) + ", socket=" + socket + ", isReadByaServer="
				+ isReadByaServer + "]";
	}
}
