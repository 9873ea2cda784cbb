/*
 * Declares the hooks a server-side node implements. NodeWorker's consumer threads call putData
 * with decrypted messages read on a server socket, after queueing them by message type.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

public interface ServerCallback {

	public KMessage processNextMessage(KMessage kMessage);
	public void processSnapshot(SocketChannel channel, String queue, boolean isSnapshot);
	public void processSnapshot(SocketChannel channel, KMessage frameObj);
	public void disconnected(String cacheName, int localVersion);
	public void onVoteDone(boolean why);
	public void addCache(String cacheName);
	public void removeCache(String cacheName);
	public void onConnectionChanged(int connectionState);
	/**
	 * Each consumer queue has its own thread, so calls can arrive concurrently from the default
	 * and any dedicated consumers.
	 */
	public void putData(SocketChannel channel, KMessage kMessage);
	public void nodeConnected(Node node);
	public void nodeDisconnected(Node node, boolean disconnect);
	public void nodeAcked(String processor, String key, int totalECFAck);

}
