package org.quateria.kalimamq.netlib;

import java.nio.channels.SocketChannel;

/**
 * A change queued for the selector thread: type 1 registers the socket with ops, type 2 changes
 * its interest ops.
 */
public class ChangeRequest {

	public SocketChannel socket;
	public int type;
	public int ops;

	public ChangeRequest(SocketChannel socket, int type, int ops) {
		this.socket = socket;
		this.type = type;
		this.ops = ops;
	}
}
