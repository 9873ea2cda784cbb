/*
 * Cuts length-prefixed messages out of raw socket reads and sends each one to a callback or a
 * consumer thread. Network code calls dataReceived, which copies the bytes into a shared event
 * list and wakes the thread running run. That thread adds each chunk to a per-socket buffer and
 * cuts off whole messages. Each message is either answered directly, handed to the client
 * callback, or put on a consumer's blocking queue. Each MessageEventConsumer thread takes events
 * from its queue and passes them to processNextMessage, which picks the server or client callback
 * by the event's read side.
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
import org.quateria.util.Logger;

/**
 * Both callbacks must be set before traffic arrives, because processDataEvent and
 * processNextMessage call them with no null check.
 */
public class NodeWorker implements Runnable {
	private List<NodeDataEvent> dataEventQueue = new LinkedList<NodeDataEvent>();
	/**
	 * Holds, per socket, the bytes left after the last whole message; this is an empty array when
	 * everything was consumed.
	 */
	private HashMap<SocketChannel, byte[]> bufferedData = new HashMap<SocketChannel, byte[]>();
	private byte[] devID;
	private Node node;
	private ServerCallback serverCallBack;
	private ClientCallback clientCallBack;
	/**
	 * Written by addMessageConsumer and read by the worker thread when it routes messages, so it
	 * is a concurrent map.
	 */
	private ConcurrentHashMap<String, MessageEventConsumer> messageEventConsumers = new ConcurrentHashMap<String, MessageEventConsumer>();
	private Logger logger;

	public NodeWorker(byte[] devID, Node node) {
		// The default consumer's thread starts here, so it is already waiting on its queue before
		// any event can be routed to it.
		addMessageConsumer("default",new LinkedBlockingQueue<>());
		setNode(node);
		setDevID(devID);
		logger = node.getLogger();

	}

	public void run() {
		NodeDataEvent dataEvent;

		while (true) {
			// Wait for data to become available
			synchronized (this.dataEventQueue) {
				// Waiting in a loop re-checks the list after every wakeup, so remove(0) never runs
				// on an empty list.
				while (this.dataEventQueue.isEmpty()) {
					try {
						this.dataEventQueue.wait();
					} catch (InterruptedException e) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
					}
				}
				dataEvent = this.dataEventQueue.remove(0);
			}
			try {
				this.processDataEvent(dataEvent);
			} catch (Exception e) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
				// drop what is buffered for this socket, so that nothing is delivered or failed twice
				bufferedData.remove(dataEvent.socket);
			}
		}
	}

	public boolean dataReceived(SocketChannel socket, ByteBuffer data, int count, boolean isReadBAServer) {

		// Make a correctly sized copy of the data before handing it off to the worker
		// thread for processing
		byte[] dataCopy;
		// Locking the same list that run waits on makes the add and the notify atomic with respect
		// to the worker's check-and-wait, so a wakeup cannot be lost.
		synchronized (this.dataEventQueue) {
			dataCopy = new byte[data.remaining()];
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "dataReceived rspData.length=" + dataCopy.length);
			data.get(dataCopy);

			// Queue the data event for the worker thread
			this.dataEventQueue.add(new NodeDataEvent(socket, isReadBAServer, dataCopy));

			// Indicate the data is available
			this.dataEventQueue.notify();
		}
		return true;
	}

	private void processDataEvent(NodeDataEvent dataEvent) throws Exception {

		boolean moreToProcess = true;
		byte mbyte;
		// check if there is something in the buffer already
		byte[] buffer;
		byte[] rspData;
		KMessage kMessage;

		// The first chunk for a socket is stored as it is; later chunks are appended to the
		// leftover bytes.
		if ((buffer = this.bufferedData.get(dataEvent.socket)) == null) {
			this.bufferedData.put(dataEvent.socket, dataEvent.data);
		} else {
			this.bufferedData.put(dataEvent.socket, BytesArray.concatByteArrays(buffer, dataEvent.data));
		}
		buffer = this.bufferedData.get(dataEvent.socket);
		while (moreToProcess) {
			// we need at least 4 bytes to see the length of the message
			if (buffer.length >= 4) {
				mbyte = buffer[0];
				byte mbyte1 = buffer[1];
				byte mbyte2 = buffer[2];
				byte mbyte3 = buffer[3];
				byte[] msglen = { mbyte, mbyte1, mbyte2, mbyte3 };
				// ByteBuffer reads big-endian, and the length counts its own 4-byte header; for
				// example, header 00 00 00 11 gives 17, so a 20-byte buffer yields one message and
				// keeps 3 bytes.
				int len = ByteBuffer.wrap(msglen).getInt();
				if (len < 4) {
					// a message can never be shorter than its length header
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "invalid message length=" + len);
					buffer = new byte[0];
					moreToProcess = false;
				} else if (buffer.length >= len) {
					// 17-byte messages are parsed unencrypted from byte 4 on, and only frame 0's
					// first byte decides whether a reply goes out; continue re-checks the rest of
					// the buffer.
					if (len == 17) {
						// AYT
						kMessage = KMessage.build(Arrays.copyOfRange(buffer, 4, len));
						buffer = Arrays.copyOfRange(buffer, len, buffer.length);
						byte type = kMessage.getFrame(0)[0];
						if (type == 6) {
							processAYT(dataEvent);
						}
						// No more processing required for this type of message
						continue;
					}
					// All other lengths are decrypted whole, header included, with the node's key.
					rspData = Arrays.copyOfRange(buffer, 0, len);
					buffer = Arrays.copyOfRange(buffer, len, buffer.length);
					kMessage = KMessage.decrypt(this.node.getAdvancedEncryptionStandard(), rspData);
					if (!KMessage.sameVersion(kMessage.getFrame(1)[0])) {
						// Version mismatch, return to the callback to handle.
						this.clientCallBack.onNewVersion(kMessage.getMajver(), kMessage.getMinver());
					} else if (kMessage.getType() == 12) {
						// return to the callback to process as request data
						this.clientCallBack.putRequestData(dataEvent.socket, kMessage);
					} else {
						String consumerId;

						// determine which blockingQueue to use
						if (kMessage.getType()==8 || kMessage.getType()==14)
							consumerId= new String(kMessage.getFrame(2));
						else
							consumerId="default";

						if(consumerId.equals("quateria_IdStr"))
							consumerId="default";

						// create message event
						MessageEvent messageEvent =
								new MessageEvent(consumerId,
										dataEvent.socket, kMessage,
										dataEvent.isReadByAServer);
						// pass message event to consumer
						if (this.messageEventConsumers.containsKey(consumerId)) {
							// Ids with no registered consumer are dropped. On a bounded, full
							// queue, put blocks the worker thread and every socket it serves.
							this.messageEventConsumers.get(consumerId).
									getBlockingQueue().put(messageEvent);
						}
					}
				} else {
					// An incomplete message stays buffered until later reads supply the rest of
					// its bytes.
					moreToProcess = false;
				}
			} else {
				moreToProcess = false;
			}
		}
		// The socket's awaiting flag is cleared after every event, even one that held only part of
		// a message.
		if (dataEvent.isReadByAServer)
			this.node.getNioServer().setAwaitingIhy(dataEvent.socket, false);
		else
			this.node.findConnection(dataEvent.socket).setAwaitingIhy(false);
		this.bufferedData.put(dataEvent.socket, buffer);
	}

	private void processAYT(NodeDataEvent dataEvent) {
		logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
		// The reply is a single frame holding byte 7, sent back on the socket it came from.
		KMessage kMessage = new KMessage(new byte[][]{ new byte[] { 7 } });
		// return the data only to the client that requested the processing
		if (dataEvent.isReadByAServer) {
			if (this.node.getNioServer().hasChannel(dataEvent.socket))
				this.node.getNioServer().sendBuffer(dataEvent.socket, kMessage.getBytes());	
		} else {//send to the client connection
			this.node.findConnection(dataEvent.socket).sendBuffer(kMessage.getBytes(), true);
		}
	}

	public byte[] getDevID() {
		return this.devID;
	}

	public void setDevID(byte[] devID) {
		this.devID = devID;
	}

	public Node getNode() {
		return this.node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public void setServerCallBack(ServerCallback serverCallBack) {
		this.serverCallBack = serverCallBack;
	}

	public void setClientCallBack(ClientCallback clientCallBack) {
		this.clientCallBack = clientCallBack;
	}

	/**
	 * Runs on consumer threads, so with several consumers the callbacks can be entered
	 * concurrently.
	 */
	public void processNextMessage(MessageEvent rspEvent) {
		if (rspEvent.isReadByAServer()) {
			this.serverCallBack.putData(rspEvent.getChannel(), rspEvent.getkMessage());
		} else {
			this.clientCallBack.putData(rspEvent.getChannel(), rspEvent.getkMessage());
		}
	}

	/**
	 * Each consumer gets its own thread; the default one runs at maximum priority and all others
	 * at normal priority.
	 */
	public void addMessageConsumer(String consumerId, BlockingQueue<MessageEvent> blockingQueue){
		MessageEventConsumer messageEventConsumer = new MessageEventConsumer(blockingQueue);
		this.messageEventConsumers.put(consumerId,messageEventConsumer);
		Thread thread = new Thread(messageEventConsumer);
		if(consumerId.equals("default"))
			thread.setPriority(Thread.MAX_PRIORITY);
		else
			thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}


	public class MessageEventConsumer implements Runnable {


		private BlockingQueue<MessageEvent> blockingQueue;
		public MessageEventConsumer(BlockingQueue<MessageEvent> blockingQueue) {
			this.blockingQueue=blockingQueue;
		}


		public void run() {
			// The loop never ends; an interrupt is logged and take is called again.
			while(true) {
				try {
					processNextMessage(blockingQueue.take());
				} catch (InterruptedException e) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
				}
			}
		}

		public BlockingQueue<MessageEvent> getBlockingQueue() {
			return this.blockingQueue;
		}

	}
}
