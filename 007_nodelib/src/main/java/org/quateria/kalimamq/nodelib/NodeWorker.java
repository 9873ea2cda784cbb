/*
 * Reassembles length-prefixed frames arriving on socket channels and routes the resulting messages
 * to callbacks. Network threads call enqueueData, which copies bytes into a shared inbox and wakes
 * the run loop. run appends the bytes to a per-channel carry-over buffer and cuts off every
 * complete frame. It answers heartbeats directly, decrypts or builds every other message, and
 * hands it to one of two consumer threads by topic. Each consumer takes events from its blocking
 * queue and calls dispatchEvent, which handles join handshakes and forwards everything else to the
 * server or clone callback, skipping whichever is unset.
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

final class NodeWorker implements Runnable {
	/**
	 * Pending chunks from network threads; its own monitor guards it and is what run waits on and
	 * enqueueData notifies.
	 */
	private List<InboundData> inbox = new LinkedList<>();
	/**
	 * Unconsumed bytes per channel, carried over between chunks; only the run thread reads or
	 * writes this map.
	 */
	private HashMap<SocketChannel, byte[]> buffers = new HashMap<SocketChannel, byte[]>();
	private Node node;
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;
	private CloneCallback cloneCallback;
	/**
	 * Holds exactly two consumers, keyed priority and memcaches, which run picks between when
	 * routing events.
	 */
	private ConcurrentHashMap<String, MessageEventConsumer> consumers = new ConcurrentHashMap<>();
	private boolean running = false;
	private Logger logger;

	public NodeWorker(Node node) {
		// Both consumer threads start here; priority gets the highest thread priority and
		// memcaches the lowest.
		startConsumer("priority", new LinkedBlockingQueue<>(), Thread.MAX_PRIORITY);
		startConsumer("memcaches", new LinkedBlockingQueue<>(), Thread.MIN_PRIORITY);
		this.node = node;
		this.logger = node.getLogger();
	}

	@Override
	public final void run() {
		InboundData dataEvent;
		while (true) {
			try {
				// Wait for data to become available
				synchronized (inbox) {
					// Emptiness is re-checked after each wake-up, since a wake-up does not
					// guarantee that an item is still waiting.
					while (inbox.isEmpty()) {
						try {
							inbox.wait();
						} catch (InterruptedException e) {
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop InterruptedException");
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
							// an interrupt ends the worker
							return;
						}
					}
					// Oldest chunk first, so each channel's bytes are appended in arrival order.
					dataEvent = inbox.remove(0);
				}

				int dataSize;
				// New bytes are appended to whatever partial frame this channel left behind last
				// time.
				byte[] buffer = buffers.get(dataEvent.channel);
				if (buffer == null) {
					buffers.put(dataEvent.channel, dataEvent.data);
				} else {
					buffers.put(dataEvent.channel, BytesArray.concatByteArrays(buffer, dataEvent.data));
				}

				buffer = buffers.get(dataEvent.channel);
				while (true) {
					if (buffer.length < 4) {
						break;
					}

					// The first four bytes are a big-endian int giving the total frame length
					// including the prefix. Example: a 25-byte buffer starting with 17 holds one
					// heartbeat frame and 8 leftover bytes; those loop again and stay buffered if
					// their own size exceeds 8.
					dataSize = ByteBuffer.wrap(new byte[] { buffer[0], buffer[1], buffer[2], buffer[3] })
							.getInt();
					// The size prefix counts itself, so a frame is never shorter than 4 bytes
					if (dataSize < 4) {
						logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "invalid dataSize=" + dataSize);
						// The buffer is dropped because, once a length is unreadable, no later
						// frame boundary can be found.
						buffer = new byte[0];
						break;
					}
					// Incomplete frame: keep the bytes and wait for the next chunk on this
					// channel.
					if (buffer.length < dataSize) {
						break;
					}

					// Heartbeat messages have a fixed size and are never encrypted
					if (dataSize == 17) {
						// The heartbeat payload is the 13 bytes after the prefix.
						KMessage hbMessage = KMessage.build(Arrays.copyOfRange(buffer, 4, dataSize));
						buffer = Arrays.copyOfRange(buffer, dataSize, buffer.length);
						// A 6 in frame 0 is answered with a one-byte 7 message on the same link; a
						// received 7 is recorded as a working heartbeat, on server channels only.
						if (hbMessage.getFrame(0)[0] == 6) {
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "AYT received");
							byte[][] body = new byte[1][1];
							body[0][0] = 7;
							KMessage ihyMessage = new KMessage(body);
							if (dataEvent.server) {
								// The reply is sent only while the server still knows the channel.
								if (this.node.getNioServer().hasChannel(dataEvent.channel)) {
									this.node.getNioServer().sendBuffer(dataEvent.channel, ihyMessage.getBytes());
								}
							} else {
								dataEvent.client.sendBuffer(ihyMessage.getBytes(), false);
							}
						} else if (hbMessage.getFrame(0)[0] == 7) {
							if (dataEvent.server) {
								this.node.getNioServer().addWorkingHeartbeat(dataEvent.channel);
							}
						}
					} else {
						try {
							KMessage message;
							// Session key and IV come from the server's per-device maps on server
							// links, or from the client object on client links.
							String devId = this.node.getDeviceId(dataEvent.channel);
							byte[] sessionKey = null;
							byte[] iv = null;
							if (dataEvent.server) {
								sessionKey = this.node.getNioServer().getSocketSessionKeyMap().get(devId);
								iv = this.node.getNioServer().getSocketIVMap().get(devId);
							} else {
								sessionKey = dataEvent.client.getSessionKey();
								iv = dataEvent.client.getIvBytes();
							}
							// Server links decrypt once a session key exists for the device,
							// client links once joined; until then frames are parsed as plain
							// messages.
							if ((dataEvent.server && null != sessionKey)
									|| (!dataEvent.server && dataEvent.client.isJoined())) {
								// decrypt receives the whole frame including its prefix, whereas
								// build receives only the bytes after it.
								message = KMessage.decrypt(sessionKey, iv,
										Arrays.copyOfRange(buffer, 0, dataSize), this.logger);
							} else {
								message = KMessage.build(Arrays.copyOfRange(buffer, 4, dataSize));
							}
							// The frame is consumed before the version check, so a rejected
							// message does not stall the bytes queued behind it.
							buffer = Arrays.copyOfRange(buffer, dataSize, buffer.length);
							if (!KMessage.sameVersion(message.getFrame(1)[0])) {
								clientCallback.onNewVersion(message.getMajver(), message.getMinver());
								// continue resumes parsing the remaining buffer instead of routing
								// this message.
								continue;
							}
							// Type 12 bypasses the consumer queues and goes straight to the client
							// callback on this thread.
							if (message.getType() == 12) {
								clientCallback.putRequestData(dataEvent.channel, message);
							} else {
								String topic;
								// These message types carry their topic in frame 2
								if ((message.getType() == 8) || (message.getType() == 14)
										|| (message.getType() == 13)
										|| (message.getType() == 0)
										|| (message.getType() == 1)
										|| (message.getType() == 2)
										|| (message.getType() == 3)) {
									topic = new String(message.getFrame(2));
								} else {
									topic = "priority";
								}
								MessageEvent event = new MessageEvent(topic, dataEvent.channel, message, dataEvent.server,
										dataEvent.client);
								// Untopical types and any topic reading exactly priority go to the
								// high-priority consumer; all other topics share the memcaches
								// consumer.
								consumers.get(topic.equals("priority") ? "priority" : "memcaches").getQueue().add(event);
							}
						} catch (Exception e2) {
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "processDataEvent Exception localAddr="
									+ dataEvent.channel.getLocalAddress() + " remoteAddr=" + dataEvent.channel.getRemoteAddress());
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e2);
							logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "dataSize=" + dataSize);
							// On any parse or decrypt failure the channel's pending bytes are
							// discarded; the empty buffer then ends the inner loop and is stored
							// below.
							buffer = new byte[0];
							buffers.put(dataEvent.channel, null);
							continue;
						}
					}
				}
				// Stores the leftover bytes, possibly none, for the next chunk on this channel.
				buffers.put(dataEvent.channel, buffer);
			} catch (Exception e1) {
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "main loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e1);
			}
		}
	}

	/**
	 * A null client marks a server-side channel. Copying drains the ByteBuffer's remaining bytes,
	 * advancing its position, and the method always returns true.
	 */
	protected final boolean enqueueData(SocketChannel socket, ByteBuffer data, NioClient client) {
		synchronized (inbox) {
			byte[] rspData = new byte[data.remaining()];
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.VERB, "dataReceived rspData.length=" + rspData.length);
			data.get(rspData);
			if (null == client) {
				inbox.add(new InboundData(rspData, socket, true));
			} else {
				inbox.add(new InboundData(rspData, socket, false, client));
			}
			// Wakes the run loop if it is blocked waiting on the inbox.
			inbox.notifyAll();
		}
		return true;
	}

	protected final void setServerCallback(ServerCallback serverCallback) {
		this.serverCallback = serverCallback;
	}

	protected final void setClientCallback(ClientCallback clientCallback) {
		this.clientCallback = clientCallback;
	}

	protected final void setCloneCallback(CloneCallback cloneCallback) {
		this.cloneCallback = cloneCallback;
	}

	/**
	 * Drains one blocking queue on its own thread, so dispatching memcaches events runs separately
	 * from priority events.
	 */
	final class MessageEventConsumer implements Runnable {
		private BlockingQueue<MessageEvent> queue;

		public MessageEventConsumer(BlockingQueue<MessageEvent> q) {
			this.queue = q;
		}

		@Override
		public final void run() {
			while (true) {
				try {
					// take blocks until an event is queued; dispatchEvent catches its own
					// exceptions, so only an interrupt leaves this loop.
					dispatchEvent(queue.take());
				} catch (InterruptedException e) {
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, "MessageEventConsumer loop InterruptedException");
					logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
					// an interrupt ends the consumer
					return;
				}
			}
		}

		public final BlockingQueue<MessageEvent> getQueue() {
			return queue;
		}
	}

	private void dispatchEvent(MessageEvent event) {
		KMessage message;
		try {
			message = event.getMessage();
			// Type 15 carries join / rejoin handshakes, with the action code in frame 3
			if (message.getType() == 15) {
				if (event.isServer()) {
					// Server side: action 0 is a join request and 2 a rejoin, each needing exactly
					// five frames; the device id is mapped to this channel before the node
					// replies.
					if ((message.getFrame(3)[0] == 0)
							&& (message.getFrames().length == 5)) {
						this.logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.INFO,
								"receive joinReq public key=" + message.getBase64PublicKey() + " deviceId=" + message.getDeviceId());
						this.node.getNioServer().getSocketDevIdMap().put(message.getDeviceId(), event.getChannel());
						this.node.joinRes(event.getChannel(), message.getBase64PublicKey(),
								new String(message.getFrame(2)), message.getDeviceId());
					} else if ((message.getFrame(3)[0] == 2)
							&& (message.getFrames().length == 5)) {
						this.logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.INFO,
								"receive rejoin public key=" + message.getBase64PublicKey() + " deviceId=" + message.getDeviceId());
						this.node.getNioServer().getSocketDevIdMap().put(message.getDeviceId(), event.getChannel());
						this.node.rejoinRes(event.getChannel(), message.getBase64PublicKey(),
								new String(message.getFrame(2)), message.getDeviceId());
					}
				} else if (event.isServer()) {
				} else {
					NioClient client = event.getClient();
					if (null == client) {
					} else if (message.getFrame(3)[0] == 1) {
						this.logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.DEBUG,
								"receive joinRes public key=" + message.getBase64PublicKey() + " deviceId=" + message.getDeviceId());
						// Action 1 carries the session key in frame 4 and the IV in frame 5, both
						// RSA-encrypted for this node's private key; setting them before onJoined
						// lets run decrypt later frames from this link.
						byte[] sessionKey = RSAUtil.decrypt(message.getFrame(4), this.node.getPrivateKey());
						byte[] iv = RSAUtil.decrypt(message.getFrame(5), this.node.getPrivateKey());
						client.setSessionKey(sessionKey);
						client.setIvBytes(iv);
						client.setDestDeviceId(message.getDeviceId());
						client.onJoined();
						if (null != this.cloneCallback) {
							this.cloneCallback.onJoined(event.getChannel());
						}
					} else if (message.getFrame(3)[0] == 3) {
						// Action 3 marks the client joined without changing its session key or IV.
						client.setDestDeviceId(message.getDeviceId());
						client.onJoined();
						if (null != this.cloneCallback) {
							this.cloneCallback.onJoined(event.getChannel());
						}
					} else if ((message.getFrame(3)[0] == 4)
							&& (clientCallback != null)) {
						clientCallback.onReject(event.getChannel());
					}
				}
			} else {
				// Server events go to serverCallback when it is set; all other events, including
				// server events without one, go to cloneCallback if present and are dropped
				// otherwise.
				if (event.isServer() && (serverCallback != null)) {
					serverCallback.putData(event.getChannel(), event.getMessage());
				} else if (cloneCallback != null) {
					cloneCallback.putData(event.getChannel(), event.getMessage());
				}
			}
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "NodeWorker", Logger.ERR, e);
		}
	}

	private void startConsumer(String name, BlockingQueue<MessageEvent> queue, int priority) {
		MessageEventConsumer consumer = new MessageEventConsumer(queue);
		// The consumer is registered before its thread starts, so run can look it up by name.
		consumers.put(name, consumer);
		Thread thread = new Thread(consumer);
		thread.setPriority(priority);
		thread.start();
	}
}
