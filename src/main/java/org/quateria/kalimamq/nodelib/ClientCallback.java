package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * Callback methods for the client program.
 */
public interface ClientCallback {

	/** status is Node.CLIENT_STATUS_CONNECTED or Node.CLIENT_STATUS_DISCONNECTED */
	void onConnectionChanged(int status, NioClient nioClient);

	/** a message of another protocol version was received */
	void onNewVersion(int majver, int minver);

	/** a request data message (type 12) */
	void putRequestData(SocketChannel channel, KMessage kMessage);

	/** the notary refused to join this device */
	void onReject(SocketChannel channel);

	void onNewCache(String cachePath);

	void onCacheSynchronized(String cachePath);
}
