package org.quateria.kalimamq.nodelib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.quateria.kalimamq.crypto.AdvancedEncryptionStandard;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;


/**
 * The {@code Node} class represents a network node for communication and data
 * exchange in the Quateria Message Queue (MQ) system.
 * <p>
 * This class is responsible for managing the lifecycle of network connections,
 * encryption, and messaging between nodes in the Quateria MQ network. It provides
 * methods for connecting to other nodes, sending and receiving messages, and
 * managing encryption keys.
 * </p>
 * <p>
 * The {@code Node} class is also responsible for handling subscriptions,
 * publications, and various node-specific actions such as retrieving snapshots
 * and updating or retrieving node information from a Gson format.
 * </p>
 */
public class Node {

	private NioServer nioServer;
	private SocketChannel socketChannel;
	private String nodeName;
	/**
	 * Value FALSE means the client is registered but gets no broadcasts; only entries marked TRUE
	 * by addNotary receive sendToNotaryNodes traffic.
	 */
	private ConcurrentHashMap<NioClient, Boolean> clientsOfNotary;

	public String hostName;
	public int serverPort;
	private byte[] devId;

	private NodeWorker nodeWorker;
	private DataStore dataStore;
	private String siteName;
	private String zoneName;

	/**
	 * Status codes passed to ClientCallback.onConnectionChanged; disconnectFrom reports
	 * CLIENT_STATUS_DISCONNECTED.
	 */
	public static final int CLIENT_STATUS_DISCONNECTED = 100;
	public static final int CLIENT_STATUS_CONNECTING = 101;
	public static final int CLIENT_STATUS_AUTHENTICATING = 102;
	public static final int CLIENT_STATUS_CONNECTED = 103;
	public static final int CLIENT_STATUS_CONN_FAILED = 104;
	public static final int CLIENT_STATUS_AUTH_FAILED = 105;

	// subscribers for subscription mode
	// will hold the nodes that subscribed to a topic
	// will hold the topic and the subscribers as a key-value map
	public ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> subscribersMap;
	public ConcurrentHashMap<String, SocketChannel> socketDevIdMap;
	public ConcurrentHashMap<String, List<String>> subscribersAllowedMap;
	public ConcurrentHashMap<String, List<String>> publishersAllowedMap;

	// callback of network status changes
	private ServerCallback serverCallback;
	private ClientCallback clientCallback;

	// the list of notaries from the configuration file
	private String notariesList;
	private String[] notaries;
	private Logger logger;
	private boolean isNotary;
	
	/**
	 * isNotSyncing is true only when every value here is true, or the map is empty.
	 */
	private ConcurrentHashMap<String, Boolean> syncingKCaches;

	private String serialId;
	
	private AdvancedEncryptionStandard aes;
	

	/**
	 * The number of milliseconds between each keep-alive / ping control message
	 * that we exchange with our peers.
	 */
	public static int KEEPALIVE_INTERVAL = 3000;

	/**
	 * Node constructor.
	 * 
	 * @param configFile {@link org.quateria.kalimamq.nodelib.LoadConfig}
	 */
	public Node(LoadConfig configFile) {

		isNotary = false;

		// Failures are logged, not thrown, so every field after the failing step stays null.
		try {
			socketChannel = SocketChannel.open();

			serverPort = configFile.getServerPort();
			nodeName = configFile.getNodeName();
			notariesList = configFile.getNotariesList();

			clientsOfNotary = new ConcurrentHashMap<>();

			subscribersAllowedMap = new ConcurrentHashMap<>();
			publishersAllowedMap = new ConcurrentHashMap<>();
			subscribersMap = new ConcurrentHashMap<>();
			socketDevIdMap = new ConcurrentHashMap<>();
			
			// serialId stays null when the config has none, and the subscribe messages then send
			// empty bytes in its place.
			if (configFile.getSerialId()!= null) {
				serialId = configFile.getSerialId();
			}
			siteName = configFile.getSiteName();
			zoneName = configFile.getZone();
			logger = configFile.getLogger();
			
			syncingKCaches = new ConcurrentHashMap<>();

			// devId has not been assigned yet, so the worker is built with null.
			nodeWorker = new NodeWorker(devId, this);
			nioServer = new NioServer(serverPort, this);
			
			// Every node shares the key KMessage.secretKey, so peers can decrypt each other's
			// messages.
			aes = new AdvancedEncryptionStandard(KMessage.secretKey, logger);

		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}
	
	/**
	 * Node constructor with an explicit notary flag.
	 * The serial id of the configuration is not used.
	 * 
	 * @param configFile {@link org.quateria.kalimamq.nodelib.LoadConfig}
	 * @param isNotary whether the node is a notary node
	 */
	public Node(LoadConfig configFile, boolean isNotary) {

		// serialId is never read from the config here and stays null.
		this.isNotary = isNotary;

		try {
			socketChannel = SocketChannel.open();
			
			serverPort = configFile.getServerPort();
			nodeName = configFile.getNodeName();
			notariesList = configFile.getNotariesList();

			clientsOfNotary = new ConcurrentHashMap<>();

			subscribersAllowedMap = new ConcurrentHashMap<>();
			publishersAllowedMap = new ConcurrentHashMap<>();
			subscribersMap = new ConcurrentHashMap<>();
			socketDevIdMap = new ConcurrentHashMap<>();
			
			siteName = configFile.getSiteName();
			zoneName = configFile.getZone();
			logger = configFile.getLogger();

			syncingKCaches = new ConcurrentHashMap<>();
			
			nodeWorker = new NodeWorker(devId, this);
			nioServer = new NioServer(serverPort, this);
			
			aes = new AdvancedEncryptionStandard(KMessage.secretKey, logger);

		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			throw new IllegalStateException("Node init failed", e);
		}
	}
	
	/**
	 * Node constructor from an existing socket channel.
	 * 
	 * @param nodeName
	 * @param socketChannel
	 * @param logger
	 */
	public Node(String nodeName, SocketChannel socketChannel, Logger logger) throws IOException {

		isNotary = false;
		this.nodeName = nodeName;
		// Host and port are those of the remote peer. This node has no server, worker or maps, so
		// only the fields set here can be used.
		hostName = socketChannel.socket().getInetAddress().getHostAddress();
		serverPort = socketChannel.socket().getPort();
		this.socketChannel = socketChannel;
		this.logger = logger;
		
		aes = new AdvancedEncryptionStandard(KMessage.secretKey, logger);
	}

	/**
	 * Node constructor from Gson.
	 * 
	 * @param nodeGson the gson of a node
	 */
	public Node(String nodeGson) {

		// Strips the outer braces and every quote, then splits on ',' and ':'. Values must contain
		// neither character. For example {"nodeName":"n1","serverPort":"9090"} gives nodeName=n1
		// and serverPort=9090. Unknown keys are ignored.
		String gson = nodeGson;
		gson = gson.substring(1, gson.length() - 1);
		gson = gson.replaceAll("\"", "");

		String[] entries = gson.split(",");
		for (String entry : entries) {
			String[] keyValue = entry.split(":");
			switch (keyValue[0]) {
			case "siteName":
				siteName = keyValue[1];
				break;
			case "zoneName":
				zoneName = keyValue[1];
				break;
			case "nodeName":
				nodeName = keyValue[1];
				break;
			case "hostName":
				hostName = keyValue[1];
				break;
			case "serverPort":
				serverPort = Integer.parseInt(keyValue[1]);
				break;
			case "devId":
				devId = keyValue[1].getBytes();
				break;
			case "isNotary":
				// Any value other than "true", in any case, gives false.
				if(keyValue[1].equalsIgnoreCase("true")) isNotary = true;
				else isNotary = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * make connection node.
	 * 
	 * @param serverCallback {@link org.quateria.kalimamq.nodelib.ServerCallback}
	 * @param clientCallback {@link org.quateria.kalimamq.nodelib.ClientCallback}
	 * @throws IOException
	 */
	public void connect(ServerCallback serverCallback, ClientCallback clientCallback) throws IOException {

		this.serverCallback = serverCallback;
		this.clientCallback = clientCallback;

		nodeWorker.setClientCallBack(clientCallback);
		nodeWorker.setServerCallBack(serverCallback);
		// Replaces any host name with the local address.
		hostName = InetAddress.getLocalHost().getHostAddress();

		// The server and worker threads run before any notary client is created.
		new Thread(nioServer).start();
		new Thread(nodeWorker).start();
		// A null list means no notaries. Each entry must be "host:port"; a bad port is logged, and
		// the loop moves on to the next entry.
		if (notariesList == null) {
			notaries = new String[0];
		} else {
			notaries = notariesList.split(",");
		}
		for (int i = 0; i < notaries.length; i++) {
			String[] hostAndPort = notaries[i].split(":");
			try {
				connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
			} catch (NumberFormatException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			}
		}
	}

	/**
	 * make connection node.
	 * 
	 * @param hostName host to connect to
	 * @param port port to connect to
	 * @throws IOException
	 */
	public void connect(String hostName, int port) throws IOException {

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[connect new NioClient] " + hostName + ":" + port);
		NioClient nioClient = new NioClient(InetAddress.getByName(hostName), port, this);
		// Registered as FALSE before its thread starts, so no broadcast reaches it until addNotary
		// marks it TRUE.
		clientsOfNotary.put(nioClient, Boolean.FALSE);
		new Thread(nioClient).start();
	}

	/**
	 * disconnect node.
	 * 
	 * @param hostName host of the client to disconnect
	 * @param port port of the client to disconnect
	 * @return true if a matching client was disconnected
	 */
	public boolean disconnectFrom(String hostName, int port) {

		// Uses the resolved host name of each client. Only the first match is disconnected,
		// and it stays in clientsOfNotary.
		Enumeration<NioClient> keys = clientsOfNotary.keys();
		while (keys.hasMoreElements()) {
			NioClient nioClient = keys.nextElement();
			// the client's own host and port, which a client still connecting also has
			String ip = nioClient.getHostAddress().getHostName();
			int clientPort = nioClient.getPort();

			if (ip.equals(hostName) && clientPort == port) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[disconnect from NioClient] " + nioClient.getHostAddress() + ":" + nioClient.getPort());
				nioClient.disconnect();

				if (clientCallback != null)
					clientCallback.onConnectionChanged(CLIENT_STATUS_DISCONNECTED, nioClient);
				return true;
			}
		}

		return false;
	}

	/**
	 * concatenate byte buffer with byte buffer.
	 * 
	 * @param bBuff1 original buffer
	 * @param bBuff2 concatenated buffer
	 * @return
	 */
	public ByteBuffer concatByteBuffer(ByteBuffer bBuff1, ByteBuffer bBuff2) {

		ByteBuffer returnBuffer = null;
		// The result holds the remaining bytes of both buffers; with limits 3 and 5 and both
		// positions at 0, capacity is 8. Its position is left at the end, so callers must flip
		// before reading. Both inputs end up with position equal to limit.
		returnBuffer = ByteBuffer.allocate(bBuff1.limit() + bBuff2.limit());
		returnBuffer.put(bBuff1);
		returnBuffer.put(bBuff2);

		return returnBuffer;
	}

	/**
	 * Find connection function.
	 * 
	 * @param socket a socketChannel
	 * @return
	 */
	public NioClient findConnection(SocketChannel socket) {

		// find connection
		Enumeration<NioClient> keys = clientsOfNotary.keys();
		while (keys.hasMoreElements()) {
			NioClient nioClient = keys.nextElement();
			// Matches the channel by identity, not by equals.
			if (nioClient.getChannel() == socket) {
				return nioClient;
			}
		}

		try {

			logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "findConnection null clientsOfNotary size=" + clientsOfNotary.size() +
					" local="+socket.getLocalAddress() + " remote=" + socket.getRemoteAddress());
			
		} catch (IOException e) {
			logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
		}

		// connection not found
		return null;
	}

	/**
	 * Read event callback, hands the received data to the node worker.
	 * 
	 * @param socket
	 * @param bBuff
	 * @param numRead
	 * @param isReadByAServer
	 * @return
	 */
	public boolean handleRead(SocketChannel socket, ByteBuffer bBuff, int numRead, boolean isReadByAServer) {

		logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "handleRead count=" + numRead);

		// Always reports success; the worker handles the data.
		nodeWorker.dataReceived(socket, bBuff, numRead, isReadByAServer);
		return true;
	}

	/**
	 * Connection close event.
	 * 
	 * @param socket
	 */
	public void handleConnectionClose(SocketChannel socket) {
		// remove dead socketChannel from Map
		for (Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry : subscribersMap.entrySet()) {
			// deadSub collects every channel except the closed one and then replaces the topic's
			// queue. Topics left with no channels keep an empty queue.
			ConcurrentLinkedQueue<SocketChannel> deadSub = new ConcurrentLinkedQueue<SocketChannel>();
			for(SocketChannel sock : entry.getValue()) {
				try {
					if(!sock.equals(socket)) {
						deadSub.add(sock);
					}
				} catch (Exception e) {
					logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
				}
			}
			subscribersMap.put(entry.getKey(), deadSub);
		}
	}

	/**
	 * Get devId function.
	 * 
	 * @return
	 */
	public byte[] getDevID() {

		return devId;
	}

	/**
	 * Set devId function.
	 * 
	 * @param id device Id
	 */
	public void setDevID(byte[] id) {
		devId = id;
	}

	/**
	 * Write function for broadcast messages. Write a message to Notary-nodes.
	 * 
	 * @param msg the message to send
	 * @throws InterruptedException
	 */
	public void sendToNotaryNodes(KMessage msg) throws InterruptedException {

		// Types 0 to 4 are sent with sendBuffer's flag set; other types with it cleared.
		boolean removeDevIdAndId = msg.getType() == 2 || 
				msg.getType() == 3 || 
				msg.getType() == 0 || 
				msg.getType() == 4 ||
				msg.getType() == 1;

		// Encrypted once; the same bytes go to every active notary.
		byte[] encryptedMessage = msg.getEncryptedBytes(aes);

		Enumeration<NioClient> keys = clientsOfNotary.keys();
		while (keys.hasMoreElements()) {
			NioClient client = keys.nextElement();
			// Only clients marked TRUE receive the message.
			if (clientsOfNotary.get(client)) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Send message to " + client.getHostAddress() + ":" + client.getPort());
				client.sendBuffer(encryptedMessage, removeDevIdAndId);
			}
		}
	}
	
	/**
	 * Sends a message through the server; closes the channel if the server does not know it.
	 * 
	 * @param _socketChannel
	 * @param msg
	 */
	public void sendMessage(SocketChannel _socketChannel, KMessage msg) {

		byte[] encryptedMessage = msg.getEncryptedBytes(aes);
		// Only channels the server knows get the message; any other non-null channel is closed and
		// the message is dropped.
		if (nioServer.hasChannel(_socketChannel)) {
			nioServer.sendBuffer(_socketChannel, encryptedMessage);
		} else {
			try {
				if(_socketChannel != null)
					_socketChannel.close();
			} catch (IOException e) {
				logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			}
		}
	}

	/**
	 * Sends a subscribe message to the given client.
	 * 
	 * @param _socketChannel the client to subscribe to
	 * @throws InterruptedException
	 */
	public void subscribe(NioClient _socketChannel) throws InterruptedException {

		// Layout: devId, type 9, empty field, then serialId or empty bytes. Unlike
		// subscribeToNotaryNodes, the flag is always true.
		byte[][] info = new byte[4][];
		info[0] = devId;
		info[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array();
		info[2] = "".getBytes();
		if(serialId != null) {
			info[3] = serialId.getBytes();
		}else {
			info[3] = "".getBytes();
		}
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");

		byte[] encryptedMessage = new KMessage(info).getEncryptedBytes(aes);

		_socketChannel.sendBuffer(encryptedMessage, true);
	}

	/**
	 * Publication mode method. <br>
	 * Node subscribe to all notaries of this zone
	 * 
	 * @throws InterruptedException
	 */
	public void subscribeToNotaryNodes() throws InterruptedException {

		// Same payload as subscribe, broadcast to every active notary.
		byte[][] info = new byte[4][];
		info[0] = devId;
		info[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array();
		info[2] = "".getBytes();
		if(serialId != null) {
			info[3] = serialId.getBytes();
		}else {
			info[3] = "".getBytes();
		}
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");

		sendToNotaryNodes(new KMessage(info));
	}
	
	/**
	 * Get snapshot of caches from notary nodes
	 * 
	 * @param cachePathSeq Selected cache path seperated by <b>;</b>
	 * @param snapshotForAllCaches whether a snapshot of all caches is requested
	 * @param disconnectAfter
	 * @throws InterruptedException 
	 */
	public void getSnapshotFromNotaryNodes(String cachePathSeq, boolean snapshotForAllCaches, boolean disconnectAfter) throws InterruptedException {
		
		// Type 10; cachePathSeq must not be null.
		byte[][] info = new byte[4][];
		info[0] = devId;
		info[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(10)).array();
		info[2] = cachePathSeq.getBytes();
		info[3] = new byte[1];
		
		// bit 0: snapshotForAllCaches, bit 1: disconnectAfter
		byte infoByte = 0x00;
		if(snapshotForAllCaches) infoByte++;
		if(disconnectAfter) infoByte |= 0x02;
		info[3][0] = infoByte;
		
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node getSnapshotFromNotaryNodes snapshotForAllCaches=" + snapshotForAllCaches);
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Node getSnapshotFromNotaryNodes cachePathSeq=" + cachePathSeq);

		sendToNotaryNodes(new KMessage(info));
	}
	
	/**
	 * Send a node action request to notary nodes
	 * @param request the action string
	 * @throws InterruptedException 
	 */
	public void sendNodeActionRequest(String request, String data) throws InterruptedException {
		
		// Type 11; request and data must both be non-null.
		byte[][] info = new byte[4][];
		info[0] = devId;
		info[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(11)).array();
		info[2] = request.getBytes(); // nodeAction
		info[3] = data.getBytes();
		
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node sendNodeActionRequest request=" + request);

		sendToNotaryNodes(new KMessage(info));
	}
	
	
	/*
	 * Get the Notary nodes List in Gson format
	 */
	public void getNotaryNodesGson() throws InterruptedException {
		
		// Only three fields: there is no data part, unlike sendNodeActionRequest.
		byte[][] info = new byte[3][];
		info[0] = devId;
		info[1] = ByteBuffer.allocate(1).put(KMessage.encodeType(11)).array();
		info[2] = "/?nodeAction=getNotaryNodesGson".getBytes();
		
		logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node send getNotaryNodesGson request");

		sendToNotaryNodes(new KMessage(info));

	}
	
	/**
	 * get the data store.
	 * 
	 * @return
	 */
	public DataStore getDataStore() {

		return dataStore;
	}

	/**
	 * set the data store.
	 * 
	 * @param dataStore
	 */
	public void setDataStore(DataStore dataStore) {

		this.dataStore = dataStore;
	}

	/**
	 * get the list of notarie.
	 * 
	 * @return notarie list
	 */
	public String getNotariesList() {
		return notariesList;
	}

	/**
	 * set the notarie list.
	 * 
	 * @param nlist notarie list
	 */
	public void setNotariesList(String nlist) {
		notariesList = nlist;
	}

	/**
	 * return net worker.
	 * 
	 * @return nioServer of netWorker
	 */
	public NioServer getNioServer() {

		return nioServer;
	}

	/**
	 * return network changes callback function.
	 * 
	 * @return nioClient ClientCallback
	 */
	public ClientCallback getClientCallBack() {

		return clientCallback;
	}

	/**
	 * return network changes callback function.
	 * 
	 * @return nioServer ServerCallback
	 */
	public ServerCallback getServerCallBack() {

		return serverCallback;
	}

	/**
	 * get the logger of node.
	 * 
	 * @return Logger
	 */
	public Logger getLogger() {
		return logger;
	}
	
	/**
	 * get the node worker
	 * 
	 * @return NodeWorker object
	 */
	public NodeWorker getNodeWorker() {
		return nodeWorker;
	}
	
	/**
	 * get the Socket Channel.
	 * 
	 * @return
	 */
	public SocketChannel getSocketChannel() {
		return socketChannel;
	}
	
	/**
	 * Get the node name
	 * 
	 * @return the node name
	 */
	public String getNodeName() {
		return nodeName;
	}
	
	/**
	 * 
	 * @return Is this node a Notary node
	 */
	public boolean isNotaryNode() {
		return isNotary;
	}
	
	public String getSiteName() {
		return siteName;
	}
	
	public String getZoneName() {
		return zoneName;
	}

	/**
	 * Node to GSON
	 * 
	 * @return Gson string
	 */
	public String toGson() {

		// devId must be set, or new String throws. Values are written unescaped, and the port is
		// quoted like the other fields.
		String gsonStr = "{";
		gsonStr += "\"siteName\":\"" + siteName + "\",";
		gsonStr += "\"zoneName\":\"" + zoneName + "\",";
		gsonStr += "\"nodeName\":\"" + nodeName + "\",";
		gsonStr += "\"hostName\":\"" + hostName + "\",";
		gsonStr += "\"serverPort\":\"" + serverPort + "\",";
		gsonStr += "\"devId\":\"" + new String(this.getDevID()) + "\",";
		gsonStr += "\"isNotary\":\"" + isNotary + "\"";
		gsonStr += "}";

		return gsonStr;
	}

	@Override
	public int hashCode() {
		// Identity is host and port only, matching equals.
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

	public void addNotary(NioClient notary) {
		clientsOfNotary.put(notary, Boolean.TRUE);
	}
	
	/**
	 * The client stays in the map, so findConnection and setNetworkAvailable still reach it, but
	 * broadcasts skip it.
	 */
	public void removeNotary(NioClient notary) {
		clientsOfNotary.put(notary, Boolean.FALSE);
	}
	
	public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
		return syncingKCaches;
	}

	public void setSyncingKCaches(ConcurrentHashMap<String, Boolean> syncingKCaches) {
		this.syncingKCaches = syncingKCaches;
	}
	
	public boolean isNotSyncing() {
		// Stops at the first false value.
		boolean notSync = true;
		for(boolean b : syncingKCaches.values()) {
			notSync = notSync && b;
			if(!notSync) {
				return false;
			}
		}
		return notSync;
	}

	public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary(){
		return clientsOfNotary;
	}
	
	public AdvancedEncryptionStandard getAdvancedEncryptionStandard() {
		return aes;
	}
	
	/*
	 * Sends the message to every subscriber of the given key
	 */
	public void pubToSubscribers(String key, KMessage msg) {
		
		// At most one entry matches the key. A missing key sends nothing, and sendMessage closes
		// any subscriber channel the server does not know.
		for (Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry : this.subscribersMap.entrySet()) {
			if(key.equals(entry.getKey())) {
				ConcurrentLinkedQueue<SocketChannel> subscribers = this.subscribersMap.get(entry.getKey());
				for(SocketChannel subscriber : subscribers) {
					this.sendMessage(subscriber, msg);
				}
			}
		}
	}
	
	/*
	 * wrapper method of NioClient#setNetworkAvailable
	 */
	public void setNetworkAvailable(boolean available) {
		
		// Applies to every client, whether marked TRUE or FALSE.
		for (Map.Entry<NioClient, Boolean> entry : this.clientsOfNotary.entrySet()) {
			NioClient client = entry.getKey();
			client.setNetworkAvailable(available);
		}
	}
}
