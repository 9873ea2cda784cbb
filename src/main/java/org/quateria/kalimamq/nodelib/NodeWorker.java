/*
 * Turns raw bytes read from sockets into decoded messages and hands them to two consumer threads
 * of different priority. Network code calls dataReceived, which copies the bytes into a
 * NodeDataEvent on a list guarded by its own monitor. run, on the worker thread, takes events in
 * arrival order, and processDataEvent joins each one to earlier bytes from the same socket, cuts
 * out length-prefixed packets, answers keep-alive probes at once, and decrypts or builds the rest.
 * Each message goes to the "priority" or "memcaches" blocking queue, whose consumer calls
 * processNextMessage to pass data to callbacks or complete the join handshake. stop sets a shared
 * volatile flag, wakes the worker and interrupts both consumers.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.util.Logger;
import org.quateria.util.crypto.rsa.RSAUtil;

/**
 * Processes requests from clients.
 */
class NodeWorker implements Runnable {
	/**
	 * Shared between the threads calling dataReceived and the worker thread; every access is
	 * inside synchronized(dataEventQueue), which is also the wait/notify monitor.
	 */
	private List<NodeDataEvent> dataEventQueue = new LinkedList<NodeDataEvent>();
	/**
	 * Unconsumed bytes per socket, used only by processDataEvent on the worker thread; an entry
	 * grows until a full packet is present and then keeps any trailing partial packet.
	 */
	private HashMap<SocketChannel, byte[]> bufferedData = new HashMap<SocketChannel, byte[]>();

	private Node node;
	private ServerCallback serverCallBack;
	private ClientCallback clientCallBack;
	private CloneCallback cloneCallback;

	/**
	 * Holds only the keys "priority" and "memcaches", which are the two keys processDataEvent
	 * looks up.
	 */
	private ConcurrentHashMap<String, MessageEventConsumer> messageEventConsumers = new ConcurrentHashMap<String, MessageEventConsumer>();
	/**
	 * Volatile so the worker and both consumer threads see a stop() call without locking.
	 */
	private volatile boolean stop = false;
	private Logger logger;

	public NodeWorker(Node node) {
		super();
		// Both consumer threads start here and block on their empty queues until processDataEvent
		// adds messages.
		addMessageConsumer("priority", new LinkedBlockingQueue<MessageEvent>(), Thread.MAX_PRIORITY);
		addMessageConsumer("memcaches", new LinkedBlockingQueue<MessageEvent>(), Thread.MIN_PRIORITY);
		this.node = node;
		this.logger = node.getLogger();
	}

	/**
	 * Calls processDataEvent to process DataEvent
	 */
	public void run() {
		while (!stop) {

			NodeDataEvent dataEvent = null;
			// wait for data to become available
			synchronized (dataEventQueue) {
				// The condition is checked again after each wake-up, so a spurious wake or the
				// notify from stop() never removes from an empty list.
				while (dataEventQueue.isEmpty() && !stop) {
					try {
						dataEventQueue.wait();
					} catch (InterruptedException e) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop InterruptedException");
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
						return;
					}
				}
				// Reached when stop() woke the thread; the loop exits without taking the events
				// still queued.
				if (stop) {
					break;
				}
				dataEvent = dataEventQueue.remove(0);
			}
			try {
				// Decoding runs outside the lock so dataReceived can keep queuing while a packet
				// is processed.
				processDataEvent(dataEvent);
			} catch (Exception e) {
				// An exception ends only this event, and the loop goes on with the next one.
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
			}
		}
	}

	/**
	 *  
	 * @param socket
	 * @param data
	 * @param nioClient
	 * @return true
	 */
	protected boolean dataReceived(SocketChannel socket, ByteBuffer data, NioClient nioClient) {

		// Make a correct sized copy of the data before queuing it for the worker
		synchronized (dataEventQueue) {

			// remaining() sizes the copy to the unread bytes, so a buffer at position 0 with limit
			// 120 gives 120 bytes, and get then moves data's position past them.
			byte[] rspData = new byte[data.remaining()];			
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "dataReceived rspData.length=" + rspData.length);
			data.get(rspData);	         
			// A null nioClient marks bytes read by the node's server side; otherwise the bytes
			// came through that client connection.
			if (nioClient == null) {
				dataEventQueue.add(new NodeDataEvent(rspData, socket, true));
			} else {
				dataEventQueue.add(new NodeDataEvent(rspData, socket, false, nioClient));
			}
			dataEventQueue.notifyAll();	      
		}

		return true;
	}

	/**
	 * Processes DataEvent Received
	 * Stores Buffered Data
	 * Calls MessageEvent based on Request's Content Length
	 * @param dataEvent
	 * @throws Exception
	 */
	private void processDataEvent(NodeDataEvent dataEvent) throws Exception {
		// An entry left null after a stream was discarded counts as no buffered data, so the next
		// chunk starts a fresh buffer.
		boolean process = true;

		// Extract the data from the SocketChannel received
		byte[] buffer = bufferedData.get(dataEvent.socket);
		if (buffer == null) {
			bufferedData.put(dataEvent.socket, dataEvent.data);
		} else {
			bufferedData.put(dataEvent.socket, BytesArray.concatByteArrays(buffer, dataEvent.data));
		}

		buffer = bufferedData.get(dataEvent.socket);

		while (process) {    	 	      
			// No complete packet received yet
			if (buffer.length < 4) {
				process =false;
				continue;
			} 

			//Checks the Content length of the Response Received 
			int dataSize = ByteBuffer.wrap(new byte[] { buffer[0], buffer[1], buffer[2], buffer[3]  }).getInt();

			// a packet always holds at least its own length header
			if (dataSize < 4) {
				// The stream can no longer be framed, so everything buffered is dropped; the
				// emptied buffer stops the loop at the first length check, and the final put
				// stores that empty array.
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "processDataEvent invalid dataSize=" + dataSize);

				// discard everything buffered for this socket
				buffer = new byte[0];
				bufferedData.put(dataEvent.socket, null);

				continue;
			}

			// With dataSize 40 and 25 bytes buffered this waits; with 55 bytes the first 40 form a
			// packet and 15 stay for the next pass.
			if (buffer.length < dataSize) {
				process =false;
				continue;
			}

			KMessage kMessage;
			// check if AYT message

			if (dataSize == 17) {
				// A 17-byte packet is always built unencrypted from the bytes after the 4-byte
				// header, whatever the session state.
				kMessage = KMessage.build(Arrays.copyOfRange(buffer, 4, dataSize));	
				// Handle new data
				buffer = Arrays.copyOfRange(buffer, dataSize, buffer.length);
				// Only a first frame starting with 6 is answered; any other 17-byte packet is
				// consumed and discarded.
				if (kMessage.getFrame(0)[0] == 6)
					processAYT(dataEvent);

				continue;
			}

			try {			 	
				// Session state is per device: the server looks up the key and IV by the device id
				// bound to this socket, while the client side uses its own connection's key.
				String deviceId = node.getDeviceId(dataEvent.socket) ;			 				
				byte[] sessionKey;
				byte[] ivBytes;
				// Build Quateria Message
				// AES Decryption packet
				if (dataEvent.isReadByAServer){
					sessionKey = node.getNioServer().getSocketSessionKeyMap().get(deviceId);							
					ivBytes = node.getNioServer().getSocketIVMap().get(deviceId) ;							
				} else {									
					sessionKey =dataEvent.nioClient.getSessionKey();							
					ivBytes = dataEvent.nioClient.getIvBytes() ;	
				}
				// Server-side data is decrypted only once a session key exists for the device, and
				// client-side data only after the join has completed. decrypt receives the whole
				// packet with its header, while build skips the 4-byte header.
				if ((dataEvent.isReadByAServer && sessionKey != null) || 
						(!dataEvent.isReadByAServer && dataEvent.nioClient.isJoined())) {	 			 			
					kMessage =KMessage.decrypt(sessionKey,ivBytes, Arrays.copyOfRange(buffer, 0, dataSize),logger);
				} else {
					kMessage= KMessage.build(Arrays.copyOfRange(buffer, 4, dataSize));
				}

				// Handle new data
				buffer = Arrays.copyOfRange(buffer, dataSize, buffer.length);

				// a server takes nothing but a join from a device it has no session key for
				if (dataEvent.isReadByAServer && sessionKey == null && kMessage.getType() != 15) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.WARNING, "processDataEvent message dropped, deviceId not joined");
					// The dropped packet's bytes are already consumed, so the loop moves on to any
					// next packet.
					continue;
				}
				// On a version mismatch clientCallBack is told the versions and the message goes
				// no further.
				if ( !KMessage.sameVersion(kMessage.getFrame(1)[0])) {
					clientCallBack.onNewVersion(kMessage.getMajver(), kMessage.getMinver());
					continue;		
				}
				// Type 12 skips the consumer queues and goes straight to clientCallBack on the
				// worker thread.
				if (kMessage.getType() == 12) {
					clientCallBack.putRequestData(dataEvent.socket, kMessage);
					continue;			
				}  
				String channelId;
				// For these types frame 2 holds the channel id; all other types use the priority
				// channel.
				if (kMessage.getType() == 8 				
						|| kMessage.getType() == 14			
						|| kMessage.getType() == 13
						|| kMessage.getType() == 0
						|| kMessage.getType() == 1
						|| kMessage.getType() == 2
						|| kMessage.getType() == 3) {
					channelId = new String(kMessage.getFrame(2));
				} else {
					channelId = "priority";
				}

				MessageEvent messageEvent = new MessageEvent(channelId, dataEvent.socket, kMessage, dataEvent.isReadByAServer, dataEvent.nioClient);
				// All non-priority channels share the single memcaches queue served by the
				// minimum-priority thread, so their messages keep one common order.
				String queueId = channelId.equals("priority") ? "priority" : "memcaches";
				messageEventConsumers.get(queueId).getBlockingQueue().add(messageEvent);

			} catch(Exception e) { 	       
				// Any decoding failure drops all bytes buffered for this socket, as with a bad
				// length, because framing is lost.
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "processDataEvent Exception localAddr=" + dataEvent.socket.getLocalAddress() + " remoteAddr=" + dataEvent.socket.getRemoteAddress());
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);	       
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "dataSize=" + dataSize);

				// discard everything buffered for this socket
				buffer = new byte[0];
				bufferedData.put(dataEvent.socket, null);

				continue;	
			}    	 
		}
		// Stores what is left (a partial packet or an empty array) to be joined with the next
		// chunk from this socket.
		bufferedData.put(dataEvent.socket, buffer);
	}

	private void processAYT(NodeDataEvent dataEvent) {
		logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
		// The keep-alive reply is a single one-byte frame holding 7.
		byte[][] msg = new byte[1][1];     
		msg[0][0] = 7;

		// send back to the client a message of keep alive
		KMessage outKMsg = new KMessage(msg);
		if (dataEvent.isReadByAServer) {

			// The server replies only while it still holds this channel, so a closed channel gets
			// nothing.
			if ( node.getNioServer().hasChannel(dataEvent.socket)) {
				node.getNioServer().sendBuffer(dataEvent.socket, outKMsg.getBytes());
				return;

			}

		} else {		 
			// On the client side the reply goes back through the connection that read the probe.
			dataEvent.nioClient.sendBuffer(outKMsg.getBytes(), false);		 			
		}

	}

	public Node getNode() {
		return node;
	}

	/**
	 * Sets the callbacks
	 * @param callback 
	 */

	protected void setServerCallBack(ServerCallback callback) {
		this.serverCallBack = callback;    	 	 
	}
	protected void setClientCallBack(ClientCallback callback) {
		this.clientCallBack = callback;    	 	 
	}

	protected void setCloneCallback(CloneCallback cloneCallback) {
		this.cloneCallback = cloneCallback;
	}

	private void processNextMessage(MessageEvent messageEvent) {
		try {
			KMessage kMessage = messageEvent.getkMessage();
			// Every type except 15 is data: server-read messages go to serverCallBack when it is
			// set, else to cloneCallback when that is set, and with neither set the message is
			// dropped.
			if (kMessage.getType() != 15) {
				if (messageEvent.isReadByAServer() && serverCallBack != null) {
					serverCallBack.putData(messageEvent.getChannel(), messageEvent.getkMessage());
				} else {
					if (cloneCallback != null) 
						cloneCallback.putData(messageEvent.getChannel(), messageEvent.getkMessage());
				}

			} else { 				

				if (messageEvent.isReadByAServer()) {
					// Type 15 is the join handshake, with the step in frame 3: on the server side
					// step 0 is a join and step 2 a rejoin, each needing exactly 5 frames. The
					// device id is bound to the channel before replying so later packets from that
					// device find its session key.
					if (kMessage.getFrame(3)[0] == 0 && kMessage.getFrames().length == 5) {
				
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.INFO, "receive joinReq public key=" + kMessage.getBase64PublicKey() + " deviceId=" + kMessage.getDeviceId());	 
						node.getNioServer().getSocketDevIdMap().put(kMessage.getDeviceId(), messageEvent.getChannel());
						
						node.joinRes(messageEvent.getChannel(), kMessage.getBase64PublicKey(), new String(kMessage.getFrame(2)),kMessage.getDeviceId());
					} else if (kMessage.getFrame(3)[0] == 2  && kMessage.getFrames().length == 5) {					
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.INFO, "receive rejoin public key=" + kMessage.getBase64PublicKey() + " deviceId=" + kMessage.getDeviceId());
						node.getNioServer().getSocketDevIdMap().put(kMessage.getDeviceId(), messageEvent.getChannel());
						
						node.rejoinRes(messageEvent.getChannel(), kMessage.getBase64PublicKey(), new String(kMessage.getFrame(2)),kMessage.getDeviceId());
					}
				} else {
					if (messageEvent.isReadByAServer()) {
						
					} else {
						// On the client side step 1 is a join response carrying an RSA-encrypted
						// session key and IV in frames 4 and 5, step 3 marks the client joined
						// without changing its key, and step 4 is a rejection.
						NioClient nioClient = messageEvent.getNioClient();
						if (nioClient != null) {
							if (kMessage.getFrame(3)[0] == 1) {							
								logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.DEBUG, "receive joinRes public key=" + kMessage.getBase64PublicKey() + " deviceId=" + kMessage.getDeviceId());

								// decrypt session key and initialization vector 
								byte[]  sessionKey = RSAUtil.decrypt(kMessage.getFrame(4), node.getPrivateKey());
								byte[]  ivBytes = RSAUtil.decrypt(kMessage.getFrame(5), node.getPrivateKey());
								// Key and IV must be set before onJoined, since this client's
								// later packets are decrypted once it reports joined.
								nioClient.setSessionKey(sessionKey);
								nioClient.setIvBytes(ivBytes);								
								nioClient.setDestDeviceId(kMessage.getDeviceId());
								nioClient.onJoined();
								if (cloneCallback != null) {
									cloneCallback.onJoined(messageEvent.getChannel());
								}
							
							} else if (kMessage.getFrame(3)[0] == 3) {
								nioClient.setDestDeviceId(kMessage.getDeviceId());
								nioClient.onJoined();
								if (cloneCallback != null) {
									cloneCallback.onJoined(messageEvent.getChannel());	
								}																				
							} else if (kMessage.getFrame(3)[0] == 4) {
								if (clientCallBack != null) {
									clientCallBack.onReject(messageEvent.getChannel());
								}
							}	
						}				
					}
				}	    	
			}
		} catch(Exception e) { 	       
			// Failures are logged and the consumer goes on to its next message.
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);	       
		}    	


	}

	private class MessageEventConsumer implements Runnable {
		private BlockingQueue<MessageEvent> blockingQueue;
		/**
		 * Kept so stop() can interrupt a consumer blocked in take().
		 */
		private Thread thread;

		public MessageEventConsumer(BlockingQueue<MessageEvent> blockingQueue) {
			super();
			this.blockingQueue = blockingQueue;
		}


		@Override
		public void run() {
			while (!stop) {
				MessageEvent nextMessage = null;
				try {
					// take blocks until a message arrives, and the interrupt from stop() ends the
					// thread here; the flag alone is checked only between messages.
					nextMessage = blockingQueue.take();
					processNextMessage(nextMessage);
				} catch (InterruptedException e) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "MessageEventConsumer loop InterruptedException");
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
					return;
				}	    			    		    			
			}
		}

		public BlockingQueue<MessageEvent> getBlockingQueue() {
			return blockingQueue;
		}
	}

	private void addMessageConsumer(String key, BlockingQueue<MessageEvent> blockingQueue, int priority) {
		MessageEventConsumer messageEventConsumer = new MessageEventConsumer(blockingQueue);
		messageEventConsumers.put(key, messageEventConsumer);

		Thread messageEventConsumerThread = new Thread(messageEventConsumer);
		// The thread is stored before start so stop() always finds it to interrupt.
		messageEventConsumer.thread = messageEventConsumerThread;
		messageEventConsumerThread.setPriority(priority);

		messageEventConsumerThread.start();
	}

	public void stop() {
		// The flag is set before the notify so the woken worker sees it and exits; consumers wait
		// in take rather than on the list's monitor, so they need the interrupt.
		this.stop = true;
		synchronized (dataEventQueue) {
			dataEventQueue.notifyAll();
		}
		for (MessageEventConsumer messageEventConsumer : messageEventConsumers.values()) {
			messageEventConsumer.thread.interrupt();
		}
	}
}
