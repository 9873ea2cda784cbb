package org.quateria.kalimamq.nodelib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.crypto.rsa.RSAUtil;
import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.util.Logger;

/**
 * A worker thread who processes received data from the server & client issued by a NodeDataEvent
 */
public class NodeWorker implements Runnable {
	
	/** List of data events that need processing from incoming server & client messages*/
	private List<NodeDataEvent> dataEventQueue = new LinkedList<NodeDataEvent>();
	/** Keeps track of partial recieved messages from server & client */
	private HashMap<SocketChannel,byte[]> bufferedData = new HashMap<SocketChannel,byte[]>();
	/** Node instance which starts the NodeWorker*/
	private Node node;
	/** A reference to a callback listener class of method , invoked on server*/
	private ServerCallback serverCallBack;
	/** A reference to a callback listener class of method, invoked on client*/
	private ClientCallback clientCallBack;
	
	private ConcurrentHashMap<String, MessageEventConsumer> messageEventConsumers = new ConcurrentHashMap<String, MessageEventConsumer>(); 
	private volatile boolean stop = false;
	
	private Logger logger;

	public NodeWorker(Node node) {
		// we set default
		this.addMessageConsumer("priority", new LinkedBlockingQueue<MessageEvent>(), Thread.MAX_PRIORITY);
		this.addMessageConsumer("memcaches", new LinkedBlockingQueue<MessageEvent>(), Thread.MIN_PRIORITY);
		this.setNode(node);
		this.logger = node.getLogger();
	}

	/**
	 * Main NodeWorker loop which processes data events in the queue from client/server messages received
	 */
	public void run() {
		while(!stop) {
			NodeDataEvent dataEvent;
			// right now these is only one thread reading from the queue...let's see how threads go
			synchronized(dataEventQueue) {
				while(dataEventQueue.isEmpty() && !stop) {
					try {
						dataEventQueue.wait();
					} catch (InterruptedException e) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop InterruptedException");
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
						return;
					}
				}
				if(stop) {
					break;
				}
				dataEvent = (NodeDataEvent) dataEventQueue.remove(0);
			}
			
			try {
				processDataEvent(dataEvent);
			} catch (Exception e) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
			}
		}
	}

	/**
	 * Retrieves the KMessage contents from either the Client or the Quateria Node Server
	 * and appends it to the queue for processing by the NodeWorker
	 * @param socket Socket Channel of the incoming message from the client or node server
	 * @param data reference to the KMessage content
	 * @param count number of bytes received
	 * @param isReadByAServer tells if the data/message is received by a server
	 * @return true
	 */
	public boolean dataReceived(SocketChannel socket, ByteBuffer data,  int count, boolean isReadByAServer) {
		// Make a correctly sized copy of the data before handing it
		// to the worker thread.
		synchronized(dataEventQueue) {
			byte[] rspData = new byte[data.remaining()];
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "dataReceived rspData.length=" + rspData.length);
			data.get(rspData);
			dataEventQueue.add(new NodeDataEvent(socket, isReadByAServer, rspData));
			dataEventQueue.notifyAll();
		}
		return true;
	}

	/**
	 * Extracts the KMessage content from the client & server messages(if encrypted). Creates a dataEvent for further processing
	 * @param dataEvent Respresents data to be processed by a connected server/client . Information such as retrieved data from message is stored here
	 * @throws Exception
	 */
	private void processDataEvent(NodeDataEvent dataEvent) throws Exception {
		byte[] bufData = null;
		byte[] tmpData = null;
		if((bufData = bufferedData.get(dataEvent.socket)) == null) {
			bufferedData.put(dataEvent.socket, dataEvent.data);
		} else {
			tmpData = bufData;
			bufData = BytesArray.concatByteArrays(tmpData, dataEvent.data);
			bufferedData.put(dataEvent.socket, bufData);
		}
		bufData = bufferedData.get(dataEvent.socket);
		
		boolean canDecode = true;
		while(canDecode) {
			if(bufData.length >= 4) {
				byte[] bytesCount = new byte[]{bufData[0],bufData[1],bufData[2],bufData[3]};
				int dataSize = ByteBuffer.wrap(bytesCount).getInt();
				if(dataSize < 4) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "processDataEvent invalid dataSize=" + dataSize);
					// clean old buffer
					bufData = new byte[0];
					canDecode = false;
				} else if(bufData.length >= dataSize) {
					KMessage kMsg;
					if(dataSize == 17) {
						byte[] frameData = Arrays.copyOfRange(bufData, 4, dataSize);
						// the frame leaves the buffer before it is built, so a malformed one is not read again
						bufData = Arrays.copyOfRange(bufData, dataSize, bufData.length);
						bufferedData.put(dataEvent.socket, bufData);
						if((kMsg = KMessage.build(frameData)).getFrame(0)[0] == (byte)0x06) {
							processAYT(dataEvent);
						}
						continue;
					}
					try {
						if(node.socketSessionKeyMap.containsKey(dataEvent.socket.getRemoteAddress().toString())) {
							kMsg = KMessage.decrypt(node.socketSessionKeyMap.get(dataEvent.socket.getRemoteAddress().toString()), node.socketIVMap.get(dataEvent.socket.getRemoteAddress().toString()), Arrays.copyOfRange(bufData, 0, dataSize), logger);
						} else {
							kMsg = KMessage.build(Arrays.copyOfRange(bufData, 4, dataSize));
						}
						bufData = Arrays.copyOfRange(bufData, dataSize, bufData.length);
						if(!KMessage.sameVersion(kMsg.getFrame(1)[0])) {
							clientCallBack.onNewVersion(kMsg.getMajver(), kMsg.getMinver());
						} else {
							String eventSightChannel = "priority";
							// message types 0x08, 0x0E and 0x0D carry their event sight in frame 2
							if(kMsg.getType() != (byte)0x08 && kMsg.getType() != (byte)0x0E && kMsg.getType() != (byte)0x0D) {
								eventSightChannel = "priority";
							} else {
								// let's use the queue name as the event sight
								eventSightChannel = new String(kMsg.getFrame(2));
							}
							MessageEvent msgEvent = new MessageEvent(eventSightChannel, dataEvent.socket, kMsg, dataEvent.isReadByAServer);
							if(kMsg.getType() == (byte)0x0C){
								// not queued: handed to the client callback right away
								clientCallBack.putRequestData(dataEvent.socket, kMsg);
							} else {
							messageEventConsumers.get(eventSightChannel.equals("priority") ? "priority" : "memcaches").getBlockingQueue().add(msgEvent);
							}
						}
					} catch(Exception ex) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "processDataEvent Exception localAddr=" + dataEvent.socket.getLocalAddress() + " remoteAddr=" + dataEvent.socket.getRemoteAddress());
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, ex);
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR,"dataSize=" + dataSize);
						// clean old buffer
						bufData = new byte[0];
						bufferedData.put(dataEvent.socket, null);
					}
				} else {
					canDecode = false;
				}
			} else {
				canDecode = false;
			}
		}
		if(dataEvent.isReadByAServer) {
			node.getNioServer().setAwaitingIhy(dataEvent.socket, false);
		} else {
			node.findConnection(dataEvent.socket).setAwaitingIhy(false);
		}
		bufferedData.put(dataEvent.socket, bufData);
	}
	
	/**
	 * Function sends an ACK otherwise the socket connection will time out
	 * @param dataEvent Respresents data to be processed by a connected server/client . Information such as retrieved data from message is stored here
	 */
	private void processAYT(final NodeDataEvent dataEvent) {
		logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
		byte[][] kMessageIHY = new byte[1][1];
		
		kMessageIHY[0][0] = (byte)0x07; // ACK 
		final KMessage rsp = new KMessage(kMessageIHY);
		if(dataEvent.isReadByAServer) {
			if(node.getNioServer().hasChannel(dataEvent.socket))
				node.getNioServer().sendBuffer(dataEvent.socket, rsp.getBytes());
		} else {
			node.findConnection(dataEvent.socket).sendBuffer(rsp.getBytes());
		}
	}
	
	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	/**
	 * Sets a callback function for the server to respond to when an incoming message is received
	 * @param serverCallBack reference to the callback function created
	 */
	public void setServerCallBack(ServerCallback serverCallBack) {
		this.serverCallBack = serverCallBack;
	}
	
	/**
	 * Sets a callback function for the client to respond to when an incoming message is received
	 * @param clientCallBack reference to the callback function created
	 */
	public void setClientCallBack(ClientCallback clientCallBack) {
		this.clientCallBack = clientCallBack;
	}
	
	/**
	 * Processes a message inside the queue, assuming that the message has been decoded correctly.
	 * @param msg a MessageEvent representing the message retrieved
	 */
	public void processNextMessage(MessageEvent msg) {
		if(msg.getkMessage().getType() == (byte)0x0F) {
			if(msg.isReadByAServer() && msg.getkMessage().getFrame(2)[0] == 0x00) {
				node.joinRes(msg.getChannel(), msg.getkMessage().getFrame(0));
			} else if(!msg.isReadByAServer() && msg.getkMessage().getFrame(2)[0] == 0x01) {
				try {
					byte[] key;
					byte[] iv;
					if(node.productionMode) {
						key = RSAUtil.decrypt(msg.getkMessage().getFrame(3),node.privateKey);
						iv = RSAUtil.decrypt(msg.getkMessage().getFrame(4),node.privateKey);
					} else {
						key = node.loadConfig.getAesDevelopementModeKey();
						iv = node.loadConfig.getAesDevelopementModeIV();
					}
					node.socketSessionKeyMap.put(msg.getChannel().getRemoteAddress().toString(),key);
					node.socketIVMap.put(msg.getChannel().getRemoteAddress().toString(),iv);
					// posting the data to client
					if(clientCallBack != null) {
						clientCallBack.onJoined(msg.getChannel(), msg.getkMessage());
					}
				} catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException | IllegalBlockSizeException | IOException e) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "save AES Key error " + e.getLocalizedMessage());
				}
			}
		} else {
			if(msg.isReadByAServer() && serverCallBack != null) {
				serverCallBack.putData(msg.getChannel(), msg.getkMessage());
			} else if(clientCallBack != null) {
				// posting the data to client
				clientCallBack.putData(msg.getChannel(), msg.getkMessage());
			}
		}
	}
	
	/**
	 * Registers a consumer for the given queue and starts it in its own thread
	 * @param name key under which the consumer is registered
	 * @param queue BlockingQueue which preferably will allow multiple thread queue access
	 * @param priority priority of the consumer thread
	 */
	public void addMessageConsumer( String name, BlockingQueue<MessageEvent> queue, int priority ) {
		MessageEventConsumer consumer = new MessageEventConsumer(queue);
		messageEventConsumers.put(name, consumer);
	    Thread queueThread = new Thread(consumer);
	    consumer.thread = queueThread;
	    queueThread.setPriority(priority);
	    queueThread.start();
	}
	
	/**
	 * A class which consumes the message events of a blocking queue
	 */
	public class MessageEventConsumer implements  Runnable {

	    private BlockingQueue<MessageEvent> blockingQueue;
	    private Thread thread;

	    public MessageEventConsumer(BlockingQueue<MessageEvent> blockingQueue) {
	        this.blockingQueue = blockingQueue;
	    }

	    /**
	     * Assuming that the thread is running, this will automatically handle
	     * concurrent message queue requests. processNextMessage is invoked based on the 
	     * first arriving message inside the queue
	     */
	    public void run() {
	        while (!stop) {
	          try {
	            processNextMessage(blockingQueue.take());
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

	/**
	 * Function which stops this thread and tries to stop the workers
	 */
	public void stop() {
		this.stop = true;
		synchronized(dataEventQueue) {
			dataEventQueue.notifyAll();
		}
		for (MessageEventConsumer consumer : messageEventConsumers.values()) {
			consumer.thread.interrupt();
		}
	}

}
