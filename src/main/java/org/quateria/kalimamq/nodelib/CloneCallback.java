package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * What a node hands to its replicated caches: the messages received from the notaries, the joins
 * and the notary connections.
 */
public interface CloneCallback {

	void putData(SocketChannel channel, KMessage kMessage);

	void onJoined(SocketChannel channel);

	/** status is Node.CLIENT_STATUS_CONNECTED or Node.CLIENT_STATUS_DISCONNECTED */
	void onConnectionChanged(int status, NioClient nioClient);
}
