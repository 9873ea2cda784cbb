/*
 * Represents one messaging node: its identity, an NioServer that accepts channels, and NioClient
 * connections to notary nodes. The notary connections are kept in clientsOfNotary, where a flag
 * marks each one as usable. The config constructors build the maps, the NodeWorker and the server
 * but start nothing; connect(callbacks) must come next to start the server and worker threads and
 * dial each notary. Incoming reads go to the NodeWorker. Outgoing KMessages are encrypted with one
 * shared AdvancedEncryptionStandard and sent either to every usable notary client or to a single
 * server channel. The socket and string constructors build a lightweight peer description that
 * leaves the maps, worker and server unset.
 */
package org.quateria.kalimamq.nodelib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;

public class Node
		{

	/**
	 * Holds the accepted channels; sendBuffer(channel, bytes) writes through it only while it
	 * still holds that channel.
	 */
	private NioServer nioServer;

	/**
	 * The config constructors open this unconnected; the socket constructor stores the peer's
	 * channel instead.
	 */
	private SocketChannel socketChannel;

	private String nodeName;

	// clients connected to notary nodes, with whether each one is currently usable
	private ConcurrentHashMap<NioClient, Boolean> clientsOfNotary;

	/**
	 * Together with serverPort this is the node's whole identity for equals and hashCode. It is
	 * set to the local address in connect, to the remote address in the socket constructor, or
	 * parsed from a string.
	 */
	public String hostName;

	public int serverPort;

	/**
	 * Sent as the first field of every message built here. toGson turns it back into a String with
	 * the platform default charset.
	 */
	private byte[] devID;

	private NodeWorker nodeWorker;

	private DataStore dataStore;

	private String siteName;

	private String zoneName;

	/**
	 * These status codes are passed to ClientCallback.onConnectionChanged; this class itself
	 * reports only DISCONNECTED, from disconnectFrom.
	 */
	public static final int CLIENT_STATUS_DISCONNECTED = 100;

	public static final int CLIENT_STATUS_CONNECTING = 101;

	public static final int CLIENT_STATUS_AUTHENTICATING = 102;

	public static final int CLIENT_STATUS_CONNECTED = 103;

	public static final int CLIENT_STATUS_CONN_FAILED = 104;

	public static final int CLIENT_STATUS_AUTH_FAILED = 105;

	// subscriber channels per queue name
	public ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> subscribersMap;

	public ConcurrentHashMap<String, SocketChannel> socketDevIdMap;

	// devids allowed to subscribe, per exchange name
	public ConcurrentHashMap<String, List<String>> subscribersAllowedMap;

	// devids allowed to publish, per exchange name
	public ConcurrentHashMap<String, List<String>> publishersAllowedMap;

	private ServerCallback serverCallBack;

	private ClientCallback clientCallBack;

	// comma separated list of notaries as host:port
	private String notariesList;

	private String notaries[];

	private Logger logger;

	private boolean notaryNode;

	// sync state of each cache; all must be true once the node is synced
	private ConcurrentHashMap<String, Boolean> syncingKCaches;

	private String serialId;

	private AdvancedEncryptionStandard advancedEncryptionStandard;

	public static int KEEPALIVE_INTERVAL = 3000;

	/**
	 * Reads every setting from the config, opens an unconnected channel and creates the worker and
	 * server without starting them. Any failure is logged and rethrown as IllegalStateException.
	 */
	public Node(LoadConfig loadConfig)
	{
		try {

			notaryNode = false;

			socketChannel = SocketChannel.open();

			this.serverPort = loadConfig.getServerPort();

			nodeName = loadConfig.getNodeName();
			notariesList = loadConfig.getNotariesList();

			clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();

			subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();

			subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
			socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();

			// serialId stays null when the config gives none, and subscribe then sends an empty
			// serial field.
			if (loadConfig.getSerialId() != null) {
				this.serialId = loadConfig.getSerialId();
			}

			this.siteName = loadConfig.getSiteName();
			this.zoneName = loadConfig.getZone();

			logger = loadConfig.getLogger();

			syncingKCaches = new ConcurrentHashMap<String, Boolean>();

			// Both objects are only created here; their threads start in connect, so nothing is
			// served or processed before that call.
			nodeWorker = new NodeWorker(devID, this);
			nioServer = new NioServer(serverPort, this);

			advancedEncryptionStandard = new AdvancedEncryptionStandard(KMessage.secretKey, logger);
		} catch (Exception e)
		{
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}

	/**
	 * Works like the config-only constructor but takes the notary flag. It never copies serialId,
	 * so subscribe messages from such a node carry an empty serial field.
	 */
	public Node(LoadConfig loadConfig, boolean isNotaryNode)
		{
			try {

			notaryNode = isNotaryNode;

			socketChannel = SocketChannel.open();

			this.serverPort = loadConfig.getServerPort();

			nodeName = loadConfig.getNodeName();
			notariesList = loadConfig.getNotariesList();

			clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();

			subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();

			subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
			socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();

			this.siteName = loadConfig.getSiteName();
			this.zoneName = loadConfig.getZone();

			logger = loadConfig.getLogger();

			syncingKCaches = new ConcurrentHashMap<String, Boolean>();

			nodeWorker = new NodeWorker(devID, this);
			nioServer = new NioServer(serverPort, this);

			advancedEncryptionStandard = new AdvancedEncryptionStandard(KMessage.secretKey, logger);
			} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
			}
		}

		/**
		 * 
		 * @param nodeName
		 *            - the node name
		 * @param socketChannel
		 *            - the socket channel to be used for all transfers
		 * @param logger
		 *            - the log class
		 * @throws IOException
		 */
		public Node(String nodeName, SocketChannel socketChannel, Logger logger) throws IOException {
			this.notaryNode = false;
			this.nodeName = nodeName;
			// Host and port come from the remote end of the channel, so equals identifies this
			// peer by its address and remote port.
			this.hostName = socketChannel.socket().getInetAddress().getHostAddress();
			this.serverPort = socketChannel.socket().getPort();
			this.socketChannel = socketChannel;

			this.logger = logger;
			advancedEncryptionStandard = new AdvancedEncryptionStandard(KMessage.secretKey, logger);
		}

		/**
		 * 
		 * @param nodeInfoFromGson the Gson string used from a file or server cmd
		 */
		public Node(String nodeInfoFromGson) {
			// Parses the flat format written by toGson. It drops the first and last characters
			// (the braces), strips every quote, then splits on commas and on colons. Example:
			// {"nodeName":"n1","serverPort":"8080"} becomes nodeName:n1,serverPort:8080, giving
			// nodeName n1 and port 8080. A value that holds a comma or colon is cut at that
			// character, and unknown keys are ignored.
			String gson = nodeInfoFromGson.substring(1, nodeInfoFromGson.length()-1).replaceAll("\"","");

			String[] pairs = gson.split(",");
			for (String pair : pairs) {
				String[] keys = pair.split(":");
				switch (keys[0]) {
					case "siteName":
						this.siteName = keys[1];
						break;
					case "zoneName":
						this.zoneName = keys[1];
						break;
					case "nodeName":
						this.nodeName = keys[1];
						break;
					case "hostName":
						this.hostName = keys[1];
						break;
					case "serverPort":
						// A port that is not a number throws NumberFormatException out of the
						// constructor.
						this.serverPort = Integer.parseInt(keys[1]);
						break;
					case "devId":
						this.devID = keys[1].getBytes();
						break;
					case "isNotary":
						// Any value other than "true", in any case, leaves the node marked as not
						// a notary.
						if (keys[1].equalsIgnoreCase("true"))
							this.notaryNode = true;
						else {
							this.notaryNode = false;
						}
						break;
					default:
						break;
				}
			}
		}

		/**
		 * The callbacks are set on the worker before its thread starts, so it sees them from its
		 * first message. hostName becomes the local address, the server and worker threads start,
		 * and then each configured notary is dialled.
		 */
		public void connect(ServerCallback serverCallBack, ClientCallback clientCallBack) throws IOException
		{
		this.serverCallBack = serverCallBack;
		this.clientCallBack = clientCallBack;

		nodeWorker.setClientCallBack(clientCallBack);
		nodeWorker.setServerCallBack(serverCallBack);

		hostName = InetAddress.getLocalHost().getHostAddress();

		Thread nioServerThread = new Thread(nioServer);
		nioServerThread.start();
		Thread nodeWorkerThread = new Thread(nodeWorker);
		nodeWorkerThread.start();

		// A null list means this node dials no notaries.
		if (notariesList == null) {
			notaries = new String[0];
		} else {
			notaries = notariesList.split(",");
		}

		//noinspection ForLoopReplaceableByForEach
		for (int i = 0; i < notaries.length; i++) {
			String[] addr = notaries[i].split(":");
			try {
				connect(addr[0], Integer.parseInt(addr[1]));
			} catch (NumberFormatException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			}
		}
	}

	/**
	 * The client is registered as not usable (FALSE) until addNotary marks it. It connects on its
	 * own thread, so this returns without waiting.
	 */
	public void connect(String hostAddress, int port) throws IOException {
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[connect new NioClient] "+hostAddress+":"+port);
		NioClient client = new NioClient(InetAddress.getByName(hostAddress), port, this);
		this.clientsOfNotary.put(client, Boolean.FALSE);
		// try the connection in a separate thread
		Thread tread = new Thread(client);
		tread.start();
	}

	/** @noinspection Duplicates*/
	public boolean disconnectFrom(String hostAddress, int port) {
		// Compares against getHostName of the remote address, which may do a reverse lookup, so
		// hostAddress must be in that form. Only the first match is disconnected, and its map
		// entry is kept. Returns false when no client matches.
		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient client = e.nextElement();
			Socket socket = client.getChannel().socket();
			String remoteHostName = socket.getInetAddress().getHostName();
			int remotePort = socket.getPort();
			if (remoteHostName.equals(hostAddress) && remotePort == port) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[disconnect from NioClient] " + client.getHostAddress() + ":" + client.getPort());
				client.disconnect();
				if (this.clientCallBack != null) {
					this.clientCallBack.onConnectionChanged(CLIENT_STATUS_DISCONNECTED, client);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * put copies each source from its position to its limit, while the size is the sum of the
	 * limits, so the result fits exactly only when both positions are zero. Example: limits 3 and
	 * 5 give capacity 8, with the position left at 8; flip before reading.
	 */
	public ByteBuffer concatByteBuffer(ByteBuffer b1, ByteBuffer b2) {
		ByteBuffer buffer = ByteBuffer.allocate(b1.limit() + b2.limit());
		buffer.put(b1);
		buffer.put(b2);
		return buffer;
	}

	/**
	 * Only clients flagged TRUE receive the bytes; clients still connecting or removed through
	 * removeNotary are skipped.
	 */
	private void sendBuffer(byte[] b, boolean sendKeepAlive) {
		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient client = e.nextElement();
			if (clientsOfNotary.get(client)) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Send message to " + client.getHostAddress() + ":" + client.getPort());

				client.sendBuffer(b, sendKeepAlive);
			}
		}
	}

	/**
	 * When the server no longer holds the channel, the message is dropped and the channel is
	 * closed.
	 */
	private void sendBuffer(SocketChannel socketChannel, byte[] b) {
		if (nioServer.hasChannel(socketChannel)) {
			nioServer.sendBuffer(socketChannel, b);
		} else {
			try {
				if (socketChannel != null) {
					socketChannel.close();
				}
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			}
		}
	}

	/**
	 * Matches by reference, not equals. When nothing matches it logs a warning with both addresses
	 * and returns null.
	 */
	public NioClient findConnection(SocketChannel channel) {

		Enumeration<NioClient> e = clientsOfNotary.keys();
		while (e.hasMoreElements()) {
			NioClient client = e.nextElement();
			if (client.getChannel() == channel) {
				return client;
			}
		}

		try {
				logger.log_srvMsg("QuateriaMQ","Node", Logger.WARNING,"findConnection null clientsOfNotary size="+clientsOfNotary.size()+
				" local="+channel.getLocalAddress()+" remote="+channel.getRemoteAddress());
			} catch (IOException e1) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e1);
			}

		return null;
	}

	/** @noinspection UnusedReturnValue, SameReturnValue*/
	public boolean handleRead(SocketChannel channel, ByteBuffer data, int count, boolean key) {
		// Invoke the Node Worker thread to handle messages that have been delivered to it
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "handleRead count=" + count);
		nodeWorker.dataReceived(channel, data, count, key);
		return true;
	}

	// removes the closed channel from every subscriber queue
	public void handleConnectionClose(SocketChannel channel)
	{
		// Each queue is rebuilt without the channel and its map entry replaced, rather than
		// removed from in place. Queue names stay in the map even when their queue becomes empty.
		Iterator<Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>>> it = subscribersMap.entrySet().iterator();
		ConcurrentLinkedQueue<SocketChannel> newConcurrentLinkedQueue;
		while (it.hasNext()) {
			Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> pairs = it.next();
			newConcurrentLinkedQueue = new ConcurrentLinkedQueue<SocketChannel>();
			for (SocketChannel subscriberChannel : pairs.getValue()) {
				try {
					if (!subscriberChannel.equals(channel)) {
						newConcurrentLinkedQueue.add(subscriberChannel);
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
				}
			}
			subscribersMap.put(pairs.getKey(), newConcurrentLinkedQueue);
		}
	}

	public byte[] getDevID() {
		return this.devID;
	}

	public void setDevID(byte[] devID) {
		this.devID = devID;
	}

	/**
	 * 
	 * @param kMessage
	 * @throws InterruptedException
	 */
	public void sendToNotaryNodes(KMessage kMessage) throws InterruptedException {
		// these message types are sent with keep-alive
		boolean sendKeepAlive = (kMessage.getType() == 2
								|| kMessage.getType() == 3
								|| kMessage.getType() == 0
								|| kMessage.getType() == 4
								|| kMessage.getType() == 1);

		byte[] o = kMessage.getEncryptedBytes(advancedEncryptionStandard);
		sendBuffer(o, sendKeepAlive);
	}

	public void sendMessage(SocketChannel socketChannel, KMessage message) {
		byte[] o = message.getEncryptedBytes(advancedEncryptionStandard);
		sendBuffer(socketChannel, o);
	}

	/**
	 * Builds a type 9 message with the fields devId, type, empty subject and serialId. It sends
	 * directly to one client, whatever its usable flag, and always with keep-alive.
	 */
	public void subscribe(NioClient client) throws InterruptedException {

		// fields: devId, type, subject, serialId
		byte[] newSubscribe[] = new byte[4][];
		newSubscribe[0] = devID;
		newSubscribe[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array();
		newSubscribe[2] = "".getBytes();
		if (serialId != null) {
			newSubscribe[3] = serialId.getBytes();
		} else {
			newSubscribe[3] = "".getBytes();
		}

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
		byte[] o = (new KMessage(newSubscribe)).getEncryptedBytes(advancedEncryptionStandard);
		client.sendBuffer(o, true);
	}

	/**
	 * The same type 9 message as subscribe, but sent to all usable notaries; type 9 is outside 0
	 * to 4, so it goes without keep-alive.
	 */
	public void subscribeToNotaryNodes() throws InterruptedException {

		// fields: devId, type, subject, serialId
		byte[] newSubscribe[] = new byte[4][];
		newSubscribe[0] = devID;
		newSubscribe[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array();
		newSubscribe[2] = "".getBytes();
		if (serialId != null) {
			newSubscribe[3] = serialId.getBytes();
		} else {
			newSubscribe[3] = "".getBytes();
		}

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
		sendToNotaryNodes(new KMessage(newSubscribe));
	}

	/**
	 * Builds a type 10 request for the cache path sequence, with a one-byte flag field as its
	 * fourth element.
	 */
	public void getSnapshotFromNotaryNodes(String cachePathSeq, boolean snapshotForAllCaches, boolean kCacheOnly) throws InterruptedException {

		byte[] getSnapshot[] = new byte[4][];
		getSnapshot[0] = devID;
		getSnapshot[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(10)).array();
		getSnapshot[2] = cachePathSeq.getBytes();

		byte[] payloadConfig = new byte[1];

		// bit 1: kCacheOnly, bit 0: snapshotForAllCaches
		payloadConfig[0] = (byte) ((((kCacheOnly) ? 1:0) << 1) | ((snapshotForAllCaches) ? 1:0));

		getSnapshot[3] = payloadConfig;

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node getSnapshotFromNotaryNodes snapshotForAllCaches="+snapshotForAllCaches);
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Node getSnapshotFromNotaryNodes cachePathSeq="+cachePathSeq);
		sendToNotaryNodes(new KMessage(getSnapshot));
	}

	/**
	 * A type 11 request whose fourth field names the host that should receive the response.
	 */
	public void sendNodeActionRequest(String request, String responseHost) throws InterruptedException {

		byte[] nodeActionRequest[] = new byte[4][];
		nodeActionRequest[0] = devID;
		nodeActionRequest[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(11)).array();
		nodeActionRequest[2] = request.getBytes();
		nodeActionRequest[3] = responseHost.getBytes();

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node sendNodeActionRequest request="+request);

		sendToNotaryNodes(new KMessage(nodeActionRequest));
	}

  /**
   * Also type 11, but it has only three fields: a fixed request string and no response host.
   */
  public void getNotaryNodesGson() throws InterruptedException {

			byte[] nodeActionRequest[] = new byte[3][];
			nodeActionRequest[0] = devID;
			nodeActionRequest[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(11)).array();
			nodeActionRequest[2] = "/?nodeAction=getNotaryNodesGson".getBytes();

			logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node send getNotaryNodesGson request");

			sendToNotaryNodes(new KMessage(nodeActionRequest));
		}

	public DataStore getDataStore() {
		return dataStore;
	}

	public void setDataStore(DataStore dataStore) {
		this.dataStore = dataStore;
	}

	public String getNotariesList() {
		return notariesList;
	}

	public void setNotariesList(String notariesList) {
		this.notariesList = notariesList;
	}

	public NioServer getNioServer() {
		return nioServer;
	}

	public ClientCallback getClientCallBack() {
		return clientCallBack;
	}

	public ServerCallback getServerCallBack() {
		return serverCallBack;
	}

	public Logger getLogger() {
		return logger;
	}

	public NodeWorker getNodeWorker() {
		return nodeWorker;
	}

	public SocketChannel getSocketChannel() {
		return this.socketChannel;
	}

	public String getNodeName() {
		return this.nodeName;
	}

	public boolean isNotaryNode() {
		return notaryNode;
	}

	public String getSiteName() {
		return this.siteName;
	}

	public String getZoneName() {
		return this.zoneName;
	}

	/**
	 * Builds the text by hand with no escaping and quotes every value, including the port and
	 * flag. The string constructor strips those quotes again when it reads this format back.
	 */
	public String toGson() {

		String gson = "{";
		gson = gson + "\"siteName\":\"" + siteName + "\",";
		gson = gson + "\"zoneName\":\"" + zoneName + "\",";
		gson = gson + "\"nodeName\":\"" + nodeName + "\",";
		gson = gson + "\"hostName\":\"" + hostName + "\",";
		gson = gson + "\"serverPort\":\"" + serverPort + "\",";
		gson = gson + "\"devId\":\"" + new String(this.getDevID()) + "\",";
		gson = gson + "\"isNotary\":\"" + this.notaryNode + "\"}";

		return gson;
	}

	/**
	 * Uses only hostName and serverPort, matching equals, so nodes with the same host and port
	 * compare equal whatever their name or devID.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
		result = prime * result + serverPort;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Node other = (Node) obj;
		if (hostName == null) {
			if (other.hostName != null)
				return false;
		} else if (!hostName.equals(other.hostName))
			return false;
		if (serverPort != other.serverPort)
			return false;
		return true;
	}

	/**
	 * Marks the client usable for sendBuffer, and inserts it if it is not already present.
	 */
	public void addNotary(NioClient notary) {
		this.clientsOfNotary.put(notary, Boolean.TRUE);
	}

	/**
	 * Keeps the client in the map but flagged unusable, so setNetworkAvailable still reaches it.
	 */
	public void removeNotary(NioClient notary) {
		this.clientsOfNotary.put(notary, Boolean.FALSE);
	}

	public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
		return syncingKCaches;
	}

	public void setSyncingKCaches(ConcurrentHashMap<String, Boolean> syncingKCaches) {
		this.syncingKCaches = syncingKCaches;
	}

	/**
	 * Returns true for an empty map and false as soon as any cache is still flagged false.
	 */
	public boolean isNotSyncing() {
		for (Boolean syncing : syncingKCaches.values()) {
			if (!syncing) {
				return false;
			}
		}
		return true;
	}

	public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary() {
		return clientsOfNotary;
	}

	public AdvancedEncryptionStandard getAdvancedEncryptionStandard() {
		return advancedEncryptionStandard;
	}

	/**
	 * Scans every entry for the queue name and sends the message to each subscriber channel.
	 * Channels the server no longer holds are closed by sendBuffer.
	 */
	public void pubToSubscribers(String queue, KMessage kMessage)
	{
		Iterator<Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>>> iterator = subscribersMap.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry = iterator.next();
			if (queue.equals(entry.getKey())) {
				ConcurrentLinkedQueue<SocketChannel> keys;
				keys = subscribersMap.get(entry.getKey());
				for (SocketChannel key : keys) {
					sendMessage(key, kMessage);
				}
			}
		}
	}

	/**
	 * Reaches every notary client, whether it is flagged usable or not.
	 */
	public void setNetworkAvailable(boolean available) {
		for (Map.Entry<NioClient, Boolean> entry : clientsOfNotary.entrySet()) {
			entry.getKey().setNetworkAvailable(available);
		}
	}
}
