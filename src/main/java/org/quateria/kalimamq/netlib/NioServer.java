package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Only the selector thread registers channels and changes interest ops. Other threads queue a
 * ChangeRequest and data, then wake the selector.
 */
public class NioServer implements Runnable {

	/**
	 * After this many buffers are written in one processWrite, a read runs on the same key, so
	 * incoming data is still drained while a long queue is sent.
	 */
	private final int MAX_WRITE = 100;
	
	private int MAX_BLOCK_SIZE = 8192;

	// The port to listen on
	private int port;

	// The selector we'll be monitoring
	private Selector selector;

	private ServerSocketChannel serverChannel;

	private Node node;
	private boolean stop;
	private AtomicBoolean isAlive;

	/**
	 * true means a heartbeat was sent and no data has been read since. timeSinceLastAytMap holds
	 * the time it was sent.
	 */
	private ConcurrentHashMap<SocketChannel, Boolean> awaitingIhyMap;
	private ConcurrentHashMap<SocketChannel, Date> timeSinceLastAytMap;

	private ConcurrentHashMap<String, byte[]> socketSessionKeyMap; 		// Map socket DeviceId with session key
	private ConcurrentHashMap<String, byte[]> socketIVMap; 							// Map socket DeviceId with initialization Vector
	private ConcurrentHashMap<String, SocketChannel> socketDevIdMap; 		// Map socket Address with DeviceId

	private Logger logger;

	// A list of PendingChange instances
	private final List<ChangeRequest> pendingChanges = new LinkedList<ChangeRequest>();

	// Maps a SocketChannel to a list of ByteBuffer instances
	private final Map<SocketChannel, List<ByteBuffer>> pendingData = new HashMap<SocketChannel, List<ByteBuffer>>();

	public NioServer(int port, Node node) {
		awaitingIhyMap = new ConcurrentHashMap<SocketChannel, Boolean>();
		timeSinceLastAytMap = new ConcurrentHashMap<SocketChannel, Date>();
		stop = false;
		isAlive = new AtomicBoolean(false);

		this.port = port;
		this.logger = node.getLogger();
		this.selector = this.initSelector();
		this.node = node;
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,"NEW SERVER port ServerSocketChannel:" + port);
		if(node.isNotaryNode()) {
			// 65536 / 4 = 16384 bytes for notary nodes instead of the default 8192.
			MAX_BLOCK_SIZE = 65536 / 4; //16KB
		}
		logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,"isNotaryNode " + node.isNotaryNode());
		socketSessionKeyMap = new ConcurrentHashMap<String, byte[]>();
		socketIVMap = new ConcurrentHashMap<String, byte[]>();
		socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();
	}

	private Selector initSelector() {
		// Create a new selector
		Selector socketSelector = null;
		try {
			socketSelector = SelectorProvider.provider().openSelector();

			// Create a new non-blocking server socket channel
			this.serverChannel = ServerSocketChannel.open();
			serverChannel.configureBlocking(false);

			// Bind the server socket to the specified address and port
			InetSocketAddress isa = new InetSocketAddress(port);
			serverChannel.socket().bind(isa);

			// Register the server socket channel, indicating an interest in
			// accepting new connections
			serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"initSelector IOException");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
			if (socketSelector != null) {
				try {
					socketSelector.close();
				} catch (IOException e2) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"initSelector IOException during s.close");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e2);
				}
			}
			throw new UncheckedIOException(e);
		}
		return socketSelector;
	}

	private void configureChannel(SocketChannel socketChannel) throws IOException {
		socketChannel.configureBlocking(false);
		Socket socket = socketChannel.socket();
		// Setting the server — 1 MB
		socket.setSendBufferSize(1024 * 1024);
		// Setting the server — 1 MB
		socket.setReceiveBufferSize(1024 * 1024);
		socket.setKeepAlive(false);
		socket.setReuseAddress(true);
		socket.setSoLinger(false, 0);
		socket.setSoTimeout(0);
		socket.setTcpNoDelay(true);
	}

	public boolean hasChannel(SocketChannel ch) {
		if (ch == null) {
			return false;
		}
		
		SelectionKey key = ch.keyFor(selector);
		return key != null;
	}
	
	public void run() {
		while (!stop) {
			// Apply pending changes, for example switching interest ops
			synchronized (this.pendingChanges) {
				// Changes are applied before select, so a queued OP_WRITE takes effect on this
				// pass. Closed channels are skipped, and the list is cleared either way.
				for(ChangeRequest change : pendingChanges) {
					if (!change.socket.isOpen()) {
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,"Server : Connection isn't established");
						continue;
					}
					switch (change.type) {

					case 2: // change interest ops
						SelectionKey key = change.socket.keyFor(this.selector);
						if (key.isValid())
							key.interestOps(change.ops);
						break;
					default:
					}
				}
				this.pendingChanges.clear();
			}
			try {
				// Wait for an event one of the registered channels
				selector.select();
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"selector loop IOException");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
			} catch (Exception e) {
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"selector loop Exception");
				logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
			}

			// Iterate over the set of keys for which events are available
			Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
			while (selectedKeys.hasNext()) {
				SelectionKey key = selectedKeys.next();
				try {
					// The selector never clears its selected set itself, so without this removal
					// the key would be handled again after the next select.
					selectedKeys.remove();

					if (!key.isValid()) {
						continue;
					}

					// Check what event is available and deal with it
					if (key.isAcceptable()) {
						accept(key);
					} else if (key.isReadable()) {
						processRead(key);
					} else if (key.isWritable()) {
						processWrite(key);
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"main loop Exception");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
					if (key.channel() instanceof SocketChannel) {
						close((SocketChannel) key.channel());
					}
				}

			}

		}
	}

	/**
	 * Every 60 s the watchdog checks isAlive, which only processRead sets. If no read happened
	 * during that minute the process exits with -1, otherwise the flag is reset for the next
	 * minute.
	 */
	public void runWatchdog() {
		Thread healthThread = new Thread(new Runnable() {
			public void run() {
				while (true)
					try {
						// Test if server is alive
						Thread.sleep(1000 * 60);

						if (!isAlive.get()) {
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"server is dead, reboot process");
							System.exit(-1);
						} else {
							isAlive.set(false);
						}
					} catch (InterruptedException e) {
						logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"watchdog loop error " + e.getLocalizedMessage());
						Thread.currentThread().interrupt();
					}
			}
		});

		healthThread.start();
	}

	public void accept(SelectionKey key) throws IOException {
		// For an accept to be pending the channel must be a server socket
		// channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
				.channel();

		// Accept the connection and make it non-blocking
		SocketChannel socketChannel = serverSocketChannel.accept();
		configureChannel(socketChannel);

		// Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read
		socketChannel.register(this.selector, SelectionKey.OP_READ);
		if (node.getServerCallBack() != null) {
			node.getServerCallBack().nodeConnected(new Node("nodeName", socketChannel, logger));
		}
		// Started after registration, so hasChannel is already true for the first heartbeat.
		startHeartbeat(socketChannel);
	}

	private void processRead(SelectionKey key) throws IOException {
		isAlive.set(true);

		// Get the socket channel hte data was accepted on
		SocketChannel socketChannel = (SocketChannel) key.channel();

		// Each read gets a fresh 1 MB buffer. Anything beyond that stays in the socket for the
		// next select.
		ByteBuffer readBuffer = ByteBuffer.allocate(1024 * 1024);

		// Attempt to read off the channel
		int numRead = 0;

		numRead = socketChannel.read(readBuffer);

		// Any received bytes clear the heartbeat wait, whatever the message is.
		if (numRead > 0) { // client responded with data : heartbeat or data
			setAwaitingIhy(socketChannel, false);
		}

		// The flip sets the limit to the bytes read and the position to 0 before the node parses
		// the buffer.
		readBuffer.flip();

		// -1 means the peer closed the connection. handleRead returning false also closes the
		// channel.
		if (numRead == -1 || (node != null && !node.handleRead(socketChannel, readBuffer))) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,"Read error, close channel numRead=" + numRead);
			close(socketChannel);
		}
	}

	/**
	 * Dumps the whole backing array in hex, ignoring position and limit.
	 */
	public String toString(ByteBuffer buffer) {
		String str = "";
		for (byte b : buffer.array()) {
			str += String.format("%02X", b) + " ";
		}
		return str;
	}

	private void processWrite(SelectionKey key) throws Exception {
		SocketChannel socketChannel = (SocketChannel) key.channel();

		synchronized (this.pendingData) {
			List<ByteBuffer> queue = this.pendingData.get(socketChannel);
			// Write until there's not more data ...

			if (queue == null)
				return;
			int nbWrite = 0;
			// A partial write leaves the head buffer in place with its position advanced, and the
			// next OP_WRITE resumes from there.
			while (!queue.isEmpty()) {
				ByteBuffer buf = queue.get(0);
				socketChannel.write(buf);
				if (buf.remaining() > 0) {
					// ... or the socket's buffer fills up
					break;
				}
				queue.remove(0);
				nbWrite++;
				if (nbWrite == MAX_WRITE) {
					// If socket caches is too full processRead
					nbWrite = 0;
					processRead(key);
				}

			}

			// Interest returns to OP_READ only once the queue is empty. Otherwise OP_WRITE stays
			// set and writing resumes on the next select.
			if (key.isValid() && queue.isEmpty()) {
				// We wrote away all data, so we're no longer interested
				// in writing on this socket. Switch back to waiting for
				// data.
				key.interestOps(SelectionKey.OP_READ);
			}

		}
	}

	/**
	 * Data longer than MAX_BLOCK_SIZE is logged and dropped, and nothing is queued. The lock on
	 * pendingChanges is taken before the one on pendingData.
	 */
	public void sendBuffer(SocketChannel socket, byte[] data) {
		if (data.length > MAX_BLOCK_SIZE) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING,"sendBuffer messages size can't exceed 16Ko data.length=" + data.length);
			return;
		}

		synchronized (this.pendingChanges) {
			// Indicate we want the interest ops set changed (2: change interest ops)
			this.pendingChanges.add(new ChangeRequest(socket,
					2, SelectionKey.OP_WRITE));

			// And queue the data we want written
			synchronized (this.pendingData) {
				List<ByteBuffer> queue = this.pendingData.get(socket);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					this.pendingData.put(socket, queue);
				}
				// wrap does not copy, so later changes to data alter what is sent.
				queue.add(ByteBuffer.wrap(data));
			}
		}

		// Finally, wake up our selecting thread so it can make the required
		// changes
		this.selector.wakeup();
	}
	
	public void sendBuffer(SocketChannel socket, ByteBuffer data) {
		
		// The position is reset to 0, so the whole buffer is measured and sent from its start. The
		// buffer itself is queued and its position moves as it is written.
		data.position(0);
		if (data.remaining() > MAX_BLOCK_SIZE) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.WARNING,"sendBuffer messages size can't exceed 16Ko data.remaining=" + data.remaining());
			return;
		}

		synchronized (this.pendingChanges) {
			// Indicate we want the interest ops set changed (2: change interest ops)
			this.pendingChanges.add(new ChangeRequest(socket,
					2, SelectionKey.OP_WRITE));

			// And queue the data we want written
			synchronized (this.pendingData) {
				List<ByteBuffer> queue = this.pendingData.get(socket);
				if (queue == null) {
					queue = new ArrayList<ByteBuffer>();
					this.pendingData.put(socket, queue);
				}
				queue.add(data);
			}
		}

		// Finally, wake up our selecting thread so it can make the required
		// changes
		this.selector.wakeup();
	}

	/**
	 * Pending data is dropped and the node and callback are notified before the key is cancelled
	 * and the channel closed. Then only the first queued change for this channel is removed.
	 */
	public void close(SocketChannel socketChannel) {
		if (socketChannel == null) {
			return;
		}

		try {
			synchronized (pendingData) {
				pendingData.remove(socketChannel);
			}
			node.handleConnectionClose(socketChannel);

			if (node.getServerCallBack() != null) {
				node.getServerCallBack().nodeDisconnected(new Node("nodeName", socketChannel, logger));
			}

			awaitingIhyMap.remove(socketChannel);
			timeSinceLastAytMap.remove(socketChannel);
			if (socketChannel.keyFor(selector) != null) {
				socketChannel.keyFor(selector).cancel();
			}
			socketChannel.close();
			
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,"Channel Closed");
			synchronized (pendingChanges) {
				for (ChangeRequest change : pendingChanges) {
					if (change.socket == socketChannel) {
						pendingChanges.remove(change);
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"close Exception");
			logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
		}
	}

	/**
	 * One thread per connection sends a heartbeat (type 6) at once and then every 3 s. If the
	 * previous heartbeat is still unanswered when the loop comes round, the channel is closed, so
	 * a peer must send some data within about 3 s of each heartbeat. The loop ends once the
	 * channel is no longer connected.
	 */
	private void startHeartbeat(final SocketChannel ch) {
		awaitingIhyMap.put(ch, false);
		Thread heartbeatThread = new Thread() {
			public void run() {
				byte[][] body = new byte[1][1];
				body[0][0] = 6; // heartbeat message type
				KMessage ayt = new KMessage(body);
				if(hasChannel(ch)) {
					sendBuffer(ch, ayt.getBytes());
				}
				try {
					Thread.sleep(Node.KEEPALIVE_INTERVAL);
					while (ch.isConnected()) {

						Date date = timeSinceLastAytMap.get(ch);
						boolean awaitingIhy = awaitingIhyMap.get(ch);

						if (Boolean.TRUE.equals(awaitingIhy) && date != null
								&& new Date().after(date)) {
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,"No heartbit response, close channel");
							if(hasChannel(ch)) {
								close(ch);
							}
							break;
						} else {

							awaitingIhyMap.put(ch, true);
							timeSinceLastAytMap.put(ch, new Date());
							if(hasChannel(ch)) {
							sendBuffer(ch, ayt.getBytes());
							}
							logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.VERB,"Sending AYT to " + node.getServerPort());
							try {
							  Thread.sleep(Node.KEEPALIVE_INTERVAL);
							} catch (Exception e2) {
						    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"startHeartbeat Exception during sleep");
						    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e2);
							}
						}
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"startHeartbeat Exception");
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,e);
					logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR,"try date " + new Date() + " timeSinceLastAytMap.get(ch)="+ timeSinceLastAytMap.get(ch));
				}
			}
		};
		heartbeatThread.start();
	}

	public void setAwaitingIhy(SocketChannel socketChannel, Boolean awaitingIhy) {
		awaitingIhyMap.put(socketChannel, awaitingIhy);
	}

	public void stop() {
		stop = true;
	}
	
	public ConcurrentHashMap<String, byte[]> getSocketSessionKeyMap() {
		return socketSessionKeyMap;
	}

	public ConcurrentHashMap<String, byte[]> getSocketIVMap() {
		return socketIVMap;
	}

	public ConcurrentHashMap<String, SocketChannel> getSocketDevIdMap() {
		return socketDevIdMap;
	}

}
