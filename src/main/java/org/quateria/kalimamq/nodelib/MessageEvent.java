/*
 * Holds one received message together with its channel, channel id and the NioClient it was read
 * through. It also records whether a server read it. Every field is final and set once by the
 * constructor, so an event can be handed between threads without further change.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * A received message, queued for its channel's consumer.
 */
public class MessageEvent {

	private final String channelId;
	private final SocketChannel channel;
	private final KMessage kMessage;
	private final boolean readByAServer;
	private final NioClient nioClient;

	public MessageEvent(String channelId, SocketChannel channel, KMessage kMessage, boolean readByAServer, NioClient nioClient) {
		this.channelId = channelId;
		this.channel = channel;
		this.kMessage = kMessage;
		this.readByAServer = readByAServer;
		this.nioClient = nioClient;
	}

	public SocketChannel getChannel() {
		return channel;
	}

	public KMessage getkMessage() {
		return kMessage;
	}

	public boolean isReadByAServer() {
		return readByAServer;
	}

	public NioClient getNioClient() {
		return nioClient;
	}
}
