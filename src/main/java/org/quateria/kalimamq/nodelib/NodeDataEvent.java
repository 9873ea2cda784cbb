/*
 * Holds one chunk of received bytes with the channel it arrived on, whether the server side read
 * it, and optionally the client connection that owns that channel.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Arrays;

import org.quateria.kalimamq.netlib.NioClient;

/**
 * use NodeDataEvent to store socketChannels, data, isReadByServer.
 */
public class NodeDataEvent {

	public byte[] data;
	public SocketChannel socket;
	public boolean isReadByAServer;
	public NioClient nioClient;

	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByAServer, NioClient nioClient) {
		this(data, socket, isReadByAServer);
		this.nioClient = nioClient;
	}

	/**
	 * Leaves nioClient null, so events built here carry no client connection.
	 */
	public NodeDataEvent(byte[] data, SocketChannel socket, boolean isReadByAServer) {

		this.socket = socket;
		this.isReadByAServer = isReadByAServer;
		this.data = data;
	}

	@Override
	public String toString() {
		// Prints the bytes as a decimal array and leaves out nioClient.
		return "NodeDataEvent [data=" + Arrays.toString(data) + ", socket=" + socket + ", isReadByAServer="
				+ isReadByAServer + "]";
	}
}
