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
import org.quateria.util.Logger;

public class NodeWorker implements Runnable {

	private List<NodeDataEvent> events = new LinkedList<NodeDataEvent>();
	private HashMap<SocketChannel, byte[]> pendingData = new HashMap<SocketChannel, byte[]>();
	private byte[] devId;
	private Node node;

	// both clientCallback and serverCallback can be used
	// TODO : check we don't have both clients and servers on the same machine (restriction on consumers)
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	
	// by default, a large consumer for all messages is present
	// client can create dedicated consumers for dedicated sets of messages
	private ConcurrentHashMap<String,MessageEventConsumer> consumers = new ConcurrentHashMap<String,MessageEventConsumer>();
	private Logger logger;

	public NodeWorker(byte[] devId, Node node) {
		BlockingQueue<MessageEvent> queue = new LinkedBlockingQueue<MessageEvent>();
		addMessageConsumer("default",queue);
		setNode(node);
		setDevID(devId);
		logger = node.getLogger();
	}

	public void run() {
		NodeDataEvent dataEvent;

		while (true) {
			// Wait for data to become available
			synchronized (this.events) {
				while (events.isEmpty()) {
					try {
						events.wait();
					} catch (InterruptedException e) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
					}
				}
				dataEvent = (NodeDataEvent) events.remove(0);
			}

			try {
				// UPDATE PENDING DATA
				// get current already received data 
				byte[] pendingBuffer = pendingData.get(dataEvent.socket);
				if (pendingBuffer == null) {
					// none means we're starting to receive data so add to the map
					pendingData.put(dataEvent.socket, dataEvent.data);
				} else {
					// add current received data to the existing ones, waiting to be decrypted
					pendingData.put(dataEvent.socket, BytesArray.concatByteArrays(pendingBuffer, dataEvent.data));
				}
				// get with new data reset in the map
				pendingBuffer = pendingData.get(dataEvent.socket);
				
				// PROCESS PENDING DATA AND DECRYPT
				boolean remainingMessage = true;
				while (remainingMessage) {
					if (pendingBuffer.length >= 4) {
						// get expected size
						byte[] receivedSize = new byte[4];
						receivedSize[0] = pendingBuffer[0];
						receivedSize[1] = pendingBuffer[1];
						receivedSize[2] = pendingBuffer[2];
						receivedSize[3] = pendingBuffer[3];
						int expectedLength = ByteBuffer.wrap(receivedSize).getInt();
						// a frame always carries its own 4 bytes size header, anything smaller
						// means the stream can't be resynchronised so drop what is pending
						if (expectedLength < 4) {
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "invalid frame size " + expectedLength + ", pending data dropped");
							pendingBuffer = new byte[0];
							remainingMessage = false;
							continue;
						}
						
						// do we have a full message here
						if (pendingBuffer.length >= expectedLength) {
							
							// TODO : find a way to find message type before decrypting
							if (expectedLength == 17 ) {
								// AYE or AYT so decrypted message do not have a type or version
								KMessage kFake = KMessage.build(Arrays.copyOfRange(pendingBuffer, 4, expectedLength));
								// recalculate remaining pendingDatas
								pendingBuffer = Arrays.copyOfRange(pendingBuffer, expectedLength, pendingBuffer.length);
								// when AYT (Are You There, 6) is received, we send back AYE (answer, 7)
								if(kFake.getFrame(0)[0]==6) {
									logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
									byte[][] kMessageBytes = new byte[1][1];
									kMessageBytes[0][0] = 7;
									KMessage kAyeMessage = new KMessage(kMessageBytes);									
									// send only if possible
									if (dataEvent.isReadByAServer) {
										if(node.getNioServer().hasChannel(dataEvent.socket)) {
											node.getNioServer().sendBuffer(dataEvent.socket, kAyeMessage.getBytes());
										}
									}else {
										node.findConnection(dataEvent.socket).sendBuffer(kAyeMessage.getBytes(),true);
									}
									// keep on processing following messages
									continue;
								}
							}
							else {
								// messages type and version are already in decrypted data, so we're fine
								// decrypt in way to find message type and version
								KMessage kDecrypted = KMessage.decrypt(node.getAdvancedEncryptionStandard(), Arrays.copyOfRange(pendingBuffer, 0, expectedLength));
								// recalculate remaining pendingDatas
								pendingBuffer = Arrays.copyOfRange(pendingBuffer, expectedLength, pendingBuffer.length);
								
								// Does this received kMessage.version is compatible
								// with what we are running
								// Just ask the delegate to implement it as we don't know a server and a client to be compatible...
								// TODO : but between clients all should be the same...
								// TODO : Generic part to implement in that library
								byte vn = kDecrypted.getFrame(1)[0];
								if (!KMessage.sameVersion(vn)) {
									clientCallback.onNewVersion(kDecrypted.getMajver(), kDecrypted.getMinver());
								} else {
									// is this message a snaphsot (type 12)
									if (kDecrypted.getType() == 12) {
										// put in a specific Map to prevent queuing them while not needed
										// as it would heavily slow systems to process thousands of them 
										// ... if noone want to keep up with old records
										clientCallback.putRequestData(dataEvent.socket, kDecrypted);
									}else {
									
										// message will be queued with dedicated consumer if existing
										// need to check message type if that's an answer to a query (types 8 and 14)
										String messageType;
										
										if (kDecrypted.getType() == 8 || kDecrypted.getType() == 14) {
											messageType = new String(kDecrypted.getFrame(2)); 
										}else {
											messageType = "default";
										}
										// TODO : search for the same key in the past in the consumers to understand if the 
										// TODO : consumer should be deleted as it has been created with bad key maybe ...
										if (messageType.equals("quateria_IdStr")) messageType = "default";
										MessageEvent msgEvt = new MessageEvent(messageType,dataEvent.socket,kDecrypted,dataEvent.isReadByAServer);
										if (consumers.containsKey(messageType)) {
											consumers.get(messageType).getBlockingQueue().put(msgEvt);
										}
									}
								}
							}
							
						} else {
							// we reached pending and this is a condition to leave the worker
							// until more pendingData are coming
							remainingMessage = false;
						}
					} else {
						// we reached pending and this is a condition to leave the worker
						// until more pendingData are coming
						remainingMessage = false;
					}
				}
				if (dataEvent.isReadByAServer) {
					node.getNioServer().setAwaitingIhy(dataEvent.socket, false);
				}else {
					Connection c = node.findConnection(dataEvent.socket);
					c.setAwaitingIhy(false);
				}
				// update remaining database array before leaving
				pendingData.put(dataEvent.socket, pendingBuffer);
			
			} catch (Exception e) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
				// drop what is buffered for this socket, so that nothing is delivered or failed twice
				pendingData.remove(dataEvent.socket);
			}
		}
	}

	public boolean dataReceived(SocketChannel socket, ByteBuffer rspBuffer, int count, boolean isReadByAServer) {
		// Make a correctly sized copy of the data before handing
		// it to the worker thread
		synchronized (this.events) {
			byte[] rspData = new byte[rspBuffer.remaining()];
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "dataReceived rspData.length="+rspData.length);
			
			rspBuffer.get(rspData);
			// Add the new data event to the queue
			this.events.add(new NodeDataEvent(socket, isReadByAServer, rspData));
			// Finally, wake up our worker thread
			
			// schedule the decipher process
			this.events.notify();
		}
		// now the rspBuffer is released for next message... 
		// decipher processed can be out of sync for the same destination, decipher is called on various NodeWorkers concurrently...
		return true;
	}

	public byte[] getDevID() {
		return devId;
	}

	public void setDevID(byte[] devId) {
		this.devId = devId;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setServerCallBack(ServerCallback callback) {
		this.serverCallback = callback;
	}
	
	public void setClientCallBack(ClientCallback callback) {
		this.clientCallback = callback;
	}

	public void processNextMessage(MessageEvent msgEvt) {
		if (msgEvt.isReadByAServer()) {
			serverCallback.putData(msgEvt.getChannel(), msgEvt.getkMessage());
		}else {
			clientCallback.putData(msgEvt.getChannel(), msgEvt.getkMessage());
		}
	}

	public void addMessageConsumer(String type, BlockingQueue<MessageEvent> queue) {
		MessageEventConsumer eventConsumer = new MessageEventConsumer(queue);
		consumers.put(type, eventConsumer);
		Thread thread = new Thread(eventConsumer);
		// the default consumer gets the highest priority, dedicated ones a normal priority
		// TODO: need to have more generic code for messages supposed to go into callbacks
		if (type.equals("default")) {
			thread.setPriority(Thread.MAX_PRIORITY);
		} else {
			thread.setPriority(Thread.NORM_PRIORITY);
		}
		thread.start();
	}
	
	public class MessageEventConsumer implements Runnable{
		
		private BlockingQueue<MessageEvent> queue;
		
	    // Constructor
	    public MessageEventConsumer(BlockingQueue<MessageEvent> q)
	    {
	        queue = q;
	    }

	    // Consuming messages until exit 
	    public void run()
	    {
	        
	            while (true) {
					try {
						MessageEvent e = queue.take();
						processNextMessage(e);
					} catch (InterruptedException e1) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e1);
					}
	            }
	    }
	    
	    public BlockingQueue<MessageEvent> getBlockingQueue(){
	    	return queue;
	    }
	}

}
