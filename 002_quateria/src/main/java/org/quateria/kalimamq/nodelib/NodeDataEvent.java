package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.quateria.kalimamq.netlib.NioClient;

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
	public NioClient nioClient;

	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByaServer, NioClient nioClient) {
		this(data, socket, isReadByaServer);
		this.nioClient = nioClient;
	}

	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByaServer) {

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
