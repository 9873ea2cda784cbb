package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;

import org.quateria.kalimamq.message.KMessage;

/**
 * Callback methods for the server
 *
 */
public interface ServerCallback {
	/**
	 * Incoming message processing to clients. This allows the server's ClientCallback to be invoked to process the response
	 * @param kMessage sent from the server connection(Acts as relay server)
	 * @return KMessage after the client processes the message
	 */
	public abstract KMessage processNextMessage(KMessage kMessage);
	
	/**
	 * Snapshot messages are created by clients joining a channel and sent to the server
	 * @param channel Channel id
	 * @param kMessage KMessage sent by the client with an updated snapshot
	 */
	public abstract void processSnapshot(SocketChannel channel, KMessage kMessage);
	
	/**
	 * Snapshot messages are created by clients joining a channel and sent to the server 
	 * @param channel Channel id 
	 * @param ASKSID Name of the queue group
	 * @param node ID of the connected node
	 * @param isNotificationEnabled true if notification is enabled
	 */
	public abstract void processSnapshot(SocketChannel channel, String ASKSID, String node, boolean isNotificationEnabled);
	
	/**
	 * Sets the node state to disconnected when client disconnects
	 * @param node a Node object which has joined to the server
	 */
	public abstract void nodeDisconnected(Node node);
	
	/** Sets the node state to connected when client connects
	 * @param node a Node object which has joined to the server
	 * */
	public abstract void nodeConnected(Node node);
	
	public abstract void putData(SocketChannel channel, KMessage kMsg);
	
	public abstract void onVoteDone(boolean won);
	
	public abstract boolean publicKeyExist(String deviceId, String b64PublicKeyString, String serialId);
}
