/*
 * Runs one message-queue node that accepts peer connections through an NioServer and opens
 * NioClient connections to the notary nodes listed in the configuration. Bytes read on either side
 * go to handleRead, which passes them to a NodeWorker thread. Outgoing messages are KMessage field
 * arrays: field 0 is the sender device id, field 1 the encoded type, and the rest is payload. A
 * join exchange must come first. joinReq sends the RSA public key, and joinRes answers with an AES
 * session key and IV encrypted under it. Later sends are encrypted with that key, and a peer with
 * no session key is disconnected instead. The intended order is construct, then connect with
 * callbacks, then join, then subscribe or request snapshots.
 */
package org.quateria.kalimamq.nodelib;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;
import org.quateria.kalimamq.crypto.KKeyStore;
import org.quateria.util.crypto.aes.AESKeyGenerator;
import org.quateria.util.crypto.rsa.RSAUtil;

public class Node {

	/**
	 * Status codes passed to CloneCallback.onConnectionChanged; disconnectFrom reports the
	 * disconnected one.
	 */
	public static final int CLIENT_STATUS_DISCONNECTED = 100;
	public static final int CLIENT_STATUS_CONNECTED    = 103;
	
	public static final int KEEPALIVE_INTERVAL = 3000;
	private NioServer nioServer;
	private SocketChannel socketChannel;
	private String nodeName;
	/**
	 * Notary connections opened by connect(host, port), each mapped to true while connected and
	 * false otherwise.
	 */
	private ConcurrentHashMap<NioClient, Boolean> clientsOfNotary;
	private String hostName;
	private int serverPort;
	private NodeWorker nodeWorker;

	/*
	 *  subscribersMap Map containing all subscribers::<branchPath::ListOfSubscribers> 
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> subscribersMap;
	/**
	 * Created empty here; this class only hands this map and the publishers map out through their
	 * getters.
	 */
	private ConcurrentHashMap<String, List<String>> subscribersAllowedMap;
	private ConcurrentHashMap<String, List<String>> publishersAllowedMap;
	
	/**
	 * The three callbacks are stored both here and on the NodeWorker by connect; a null
	 * serverCallBack makes joinRes and rejoinRes reject every peer.
	 */
	private ServerCallback serverCallBack;
	private ClientCallback clientCallBack;
	private CloneCallback  cloneCallback;
	private String notariesList;
	/**
	 * Parsed from notariesList by connect, one "host:port" entry per element.
	 */
	private String[] notaries;
	private Logger logger;
	private boolean notaryNode;
	
	/**
	 * Created empty and only handed out through its getter.
	 */
	private ConcurrentHashMap<String, Boolean> syncingKCaches;	/* quateriaCach paths synchronising from notary nodes */

	/**
	 * Stays -1 unless a constructor copies a value from the configuration; subscribe messages send
	 * it as decimal text.
	 */
	private int watchdog = -1;

	private String deviceId;
	private String serialId;
	
	//KEYS
	private String publicKey;
	private String privateKey;
	
	/** KeyStore **/
	/* the 16 bytes key of the deviceID key store */
	private final byte[] key = new byte[] 
			                           {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, 
					                    (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};


	
	/**
	 * Full node whose device id comes from the encrypted key store and whose RSA key pair is
	 * generated into the configured files path and read back as strings. Any failure is logged and
	 * rethrown as IllegalStateException, so no half-built Node is returned.
	 */
	public Node(LoadConfig loadConfig){
		try {
			this.logger = loadConfig.getLogger();
			this.deviceId = new String (setDevId(loadConfig, key));
			this.watchdog = loadConfig.getWatchdog();
			this.notaryNode = false;
			// Opened but not connected here; only getSocketChannel exposes it.
			this.socketChannel = SocketChannel.open();
			this.serverPort = loadConfig.getServerPort();
			this.nodeName = loadConfig.getNodeName();
			this.serialId = loadConfig.getSerialId();
			this.notariesList = loadConfig.getNotariesList();
			this.clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
	
			this.subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			this.publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			
			this.subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> ();
			this.syncingKCaches = new ConcurrentHashMap<>();
			// The worker and the server both get this Node, so they must be created after the maps
			// they reach through its getters.
			this.nodeWorker = new NodeWorker(this);
	
			this.nioServer = new NioServer(this.serverPort, this);
			
			/* generate RSA KeyPair */
			RSAUtil.generateKeyPairFiles(loadConfig.getFilesPath());
			/* read publicKey and privateKey */
			this.publicKey  = RSAUtil.readPublicKeyFromFile(loadConfig.getFilesPath());
			this.privateKey = RSAUtil.readPrivateKeyFromFile(loadConfig.getFilesPath());
			
		} catch (Exception e) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "init Exception");
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			throw new IllegalStateException("Node init failed", e);
		}
	}

	/**
	 * Same as the first constructor, except the device id and key strings are supplied by the
	 * caller, so the key store and key files are not touched. publicKey must be Base64 text,
	 * because joinReq decodes it.
	 */
	public Node(LoadConfig loadConfig, String devId, String publicKey, String privateKey){
		try {
			this.logger = loadConfig.getLogger();
			this.deviceId = devId;
			this.watchdog = loadConfig.getWatchdog();
			this.notaryNode = false;
			this.socketChannel = SocketChannel.open();
			this.serverPort = loadConfig.getServerPort();
			this.nodeName = loadConfig.getNodeName();
			this.serialId = loadConfig.getSerialId();
			this.notariesList = loadConfig.getNotariesList();
			this.clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
	
			this.subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			this.publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			
			this.subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> ();
			this.syncingKCaches = new ConcurrentHashMap<>();
			this.nodeWorker = new NodeWorker(this);
	
			this.nioServer = new NioServer(this.serverPort, this);
			
			/*set Keys */
			this.publicKey  = publicKey;
			this.privateKey = privateKey;
			
		} catch (Exception e) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "init Exception");
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			throw new IllegalStateException("Node init failed", e);
		}
	}
	
	/**
	 * Like the first constructor, but it sets the notary flag, which makes connect start the
	 * server watchdog; this constructor does not copy the watchdog value, so it stays -1.
	 */
	public Node(LoadConfig loadConfig, boolean notaryNode){
		try {
			this.logger = loadConfig.getLogger();
			this.deviceId = new String (setDevId(loadConfig, key));
			this.notaryNode = notaryNode;
			this.socketChannel = SocketChannel.open();
			this.serverPort = loadConfig.getServerPort();
			this.nodeName = loadConfig.getNodeName();
			this.notariesList = loadConfig.getNotariesList();
			this.clientsOfNotary = new ConcurrentHashMap<NioClient, Boolean>();
			this.serialId = loadConfig.getSerialId();
	
			this.subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			this.publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
			
			this.subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> ();
			this.syncingKCaches = new ConcurrentHashMap<>();
			this.nodeWorker = new NodeWorker(this);
	
			this.nioServer = new NioServer(this.serverPort, this);
			
			/* generate RSA KeyPair */
			RSAUtil.generateKeyPairFiles(loadConfig.getFilesPath());
			/* read publicKey and privateKey */
			this.publicKey  = RSAUtil.readPublicKeyFromFile(loadConfig.getFilesPath());
			this.privateKey = RSAUtil.readPrivateKeyFromFile(loadConfig.getFilesPath());
		} catch (Exception e) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "init Exception notaryNode="+notaryNode);
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			throw new IllegalStateException("Node init failed notaryNode="+notaryNode, e);
		}
	}
	
	/**
	 * Describes a remote peer over an existing channel. It sets only the fields that equals and
	 * hashCode read, plus the channel and logger; the server, the worker and the maps are not
	 * created.
	 */
	public Node(String nodeId, SocketChannel socketChannel, Logger logger){
		this.notaryNode = false;
		this.nodeName = nodeId;
		this.hostName = socketChannel.socket().getInetAddress().getHostAddress();
		this.serverPort = socketChannel.socket().getPort();
		this.socketChannel = socketChannel;
		this.logger = logger;
	}
	
	/**
	 * Starts the node. Callbacks are set on the worker before its thread starts so that incoming
	 * data is handled with them. Then a client connection is opened to each configured notary.
	 */
	public void connect(ServerCallback serverCallBack, ClientCallback clientCallBack, CloneCallback cloneCallback) throws IOException {
		
		this.serverCallBack = serverCallBack;
		this.clientCallBack = clientCallBack;
		this.cloneCallback = cloneCallback;
			
		nodeWorker.setClientCallBack(clientCallBack);
		nodeWorker.setCloneCallback(cloneCallback);
		nodeWorker.setServerCallBack(serverCallBack);

		// hostName feeds equals and hashCode, so two started Nodes on the same machine differ only
		// by serverPort.
		this.hostName = InetAddress.getLocalHost().getHostAddress();		
		new Thread(nioServer).start();
		new Thread(nodeWorker).start();
		// The server watchdog runs only on notary nodes.
		if (isNotaryNode())
			nioServer.runWatchdog();

		
		// A null list gives an empty array, so a node with no notaries starts just its server and
		// worker.
		if (this.notariesList == null) 
			this.notaries = new String[0];
		else 
			this.notaries = this.notariesList.split(",");
		
		
		String[] hostAndPort;
		for (int i=0; i < this.notaries.length; i++){
			hostAndPort = this.notaries[i].split(":");
			// A failing entry is logged and skipped, so the remaining notaries are still tried.
			try {
				/* try to connect to Notary Servers */
				connect(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
			} catch (NumberFormatException e) {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "connect NumberFormatException host="+Arrays.toString(hostAndPort));
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			} catch (IOException e) {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "connect IOException host="+Arrays.toString(hostAndPort));
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
			}
		}		
	}

	/**
	 * a Quateria Leaf or client Node cant have a ServerCallBack
	 * @param clientCallBack
	 * @param cloneCallback 
	 * @throws IOException
	 */
	public void connect(ClientCallback clientCallBack, CloneCallback  cloneCallback) throws IOException{		
		// Passes a null ServerCallback, so this node refuses every join it receives, because
		// joinRes requires that callback.
		connect(null, clientCallBack, cloneCallback);
	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	public void connect(String host, int port) throws IOException {
		
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[connect new NioClient] "+host+":"+port);
		
		/* connect to notary */
		NioClient nioClient = new NioClient(InetAddress.getByName(host), port, this);
		
		// Registered as false before its thread starts; onClientConnected later marks it true, and
		// onClientDisconnected updates only clients still present here.
		this.clientsOfNotary.put(nioClient, false);
		
		/* start NioClient */
		new Thread(nioClient).start();		
	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 * @return
	 * @throws UnknownHostException 
	 */
	private NioClient findNioClient(String host, int port) throws UnknownHostException{
		
		// Linear scan that returns the first client whose remote address and port match, or null
		// when none does.
		Iterator<NioClient> iterator = this.clientsOfNotary.keySet().iterator();
		while (iterator.hasNext()) {				
			NioClient nioClient = iterator.next();
			String clientHost = nioClient.getChannel().socket().getInetAddress().getHostAddress();
			int clientPort = nioClient.getChannel().socket().getPort();
			
			// The host is resolved and compared as a textual address, so a host name matches a
			// channel opened to its IP. Resolution happens inside the loop, so
			// UnknownHostException can arise only when at least one client exists.
			if (clientHost.equals(InetAddress.getByName(host).getHostAddress()) && clientPort == port) {
				return nioClient;
			}					
		}
		return null;
	}
	
	/**
	 * Finds the notary client that owns the given channel by channel equality; returns null if the
	 * channel is not a notary connection.
	 */
	private NioClient findNioClient(SocketChannel socketChannel){
		
		Iterator<NioClient> iterator = this.clientsOfNotary.keySet().iterator();
		while (iterator.hasNext()) {				
			NioClient nioClient = iterator.next();			
			if (nioClient.getChannel().equals(socketChannel)) {
				return nioClient;
			}					
		}
		return null;
	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 * @return
	 * @throws UnknownHostException 
	 */
	public boolean disconnectFrom(String host, int port) throws UnknownHostException {
		
		// Only the first matching notary is handled, and the result is true. It is disconnected,
		// its thread is stopped, it is removed from clientsOfNotary, and then the clone callback
		// is told. Returns false when nothing matches.
		Iterator<Entry<NioClient, Boolean>> it = clientsOfNotary.entrySet().iterator();
		
		Entry<NioClient, Boolean> notary;
		while (it.hasNext()) {				
			notary = it.next();
			String clientHost = notary.getKey().getChannel().socket().getInetAddress().getHostAddress();
			int clientPort = notary.getKey().getChannel().socket().getPort();
			
			if (clientHost.equals(InetAddress.getByName(host).getHostAddress()) && clientPort == port) {
				
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[disconnect from NioClient] "
						+notary.getKey().getHostAddress()+":"+notary.getKey().getPort());
				
				notary.getKey().disconnect();
				/* stop thread */
				notary.getKey().stop();
				this.clientsOfNotary.remove(notary.getKey());
				if (cloneCallback != null)
					cloneCallback.onConnectionChanged(CLIENT_STATUS_DISCONNECTED, notary.getKey());
								
				return true;
			}					
		}
		return false;
		
	}
	
	
	/**
	 * 
	 * @param socketChannel
	 * @param data
	 */
	private void sendBuffer(SocketChannel socketChannel, byte[] data){	

		// Only channels registered with the server are written. Any other non-null channel is
		// closed so that the peer drops it.
		if (nioServer.hasChannel(socketChannel)) {
			nioServer.sendBuffer(socketChannel, data);
		}
		else {
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e) {
					this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendBuffer IOException");
					this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
				}
			}
		}
	}
	
	/**
	 * 
	 * @param socketChannel
	 * @param data
	 * @return
	 */
	public boolean handleRead(SocketChannel socketChannel, ByteBuffer data){
		// Data that arrived on the server side; the null client tells the worker it is not from a
		// notary connection.
		nodeWorker.dataReceived(socketChannel, data, null);
		return true;
	}
	
	/**
	 * 	 
	 * @param socketChannel
	 * @param data
	 * @param nioClient
	 * @return
	 */
	public boolean handleRead(SocketChannel socketChannel, ByteBuffer data, NioClient nioClient){
		// Data that arrived on a notary connection, passed along with the client it came from.
		nodeWorker.dataReceived(socketChannel, data, nioClient);
		return true;
	}
	
	/**
	 * 	 
	 * @param socketChannel
	 */
	public void handleConnectionClose(SocketChannel socketChannel) {
		// Removes a closed channel from every topic. Each topic's queue is rebuilt without it and
		// put back under the same key, which a ConcurrentHashMap iterator tolerates. For example,
		// [A, B, C] with B closed becomes [A, C]. A topic left with no channels keeps its key and
		// an empty queue.
		try {
			Iterator<Entry<String, ConcurrentLinkedQueue<SocketChannel>>> it = this.subscribersMap.entrySet().iterator();
			Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry;
			while (it.hasNext()) {			
				ConcurrentLinkedQueue<SocketChannel> tempQueue = new ConcurrentLinkedQueue<>();
				entry = it.next();
				for (SocketChannel item : entry.getValue()){
					if (!item.equals(socketChannel))					
						tempQueue.add(item);
				}
				/* replace by tempQueue */
				this.subscribersMap.put(entry.getKey(), tempQueue);
			}
			
		} catch (Exception e) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "handleConnectionClose Exception");
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
		}
		
	}
	
	/**
	 * 
	 * @param quateriaMessage
	 */
	public void sendToNotaryNodes(KMessage quateriaMessage, boolean isSendNow) {		
		
		// Each notary gets the message encrypted with its own session key and IV, so the bytes
		// differ per notary. A notary without a session key has not joined; it is disconnected but
		// stays in clientsOfNotary.
		Iterator<NioClient> it = clientsOfNotary.keySet().iterator();
		NioClient nioClient;
		
		while (it.hasNext()) {				
			nioClient = it.next();
			if (nioClient.getSessionKey() != null) {				
				nioClient.sendBuffer(quateriaMessage.getEncryptedBytes(nioClient.getSessionKey(), nioClient.getIvBytes(), this.logger), isSendNow);
			}
			else {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNotaryNodes you are not joined with "+nioClient.getDestDeviceId());
				nioClient.disconnect();
			}
		}		
	}
	
	/**
	 * 
	 * @param host
	 * @param port
	 * @param message
	 * @throws UnknownHostException 
	 */
	public void sendToNotaryNode(String host, int port, KMessage message, boolean isSendNow) throws UnknownHostException{
		
		NioClient nioClient = findNioClient(host, port);
		if (nioClient == null) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendToNotaryNode nioClient not found host="+host+" port="+port);
			return;
		}
		
		sendToNotaryNode(nioClient, message, isSendNow);
	}
	
	/**
	 * 
	 * @param nioClient
	 * @param message
	 */
	public void sendToNotaryNode(NioClient nioClient, KMessage message, boolean isSendNow) {
				
		// The device id is looked up in the server's map and is used only in the warning text.
		String deviceId = getDeviceId(nioClient.getChannel());
		if (nioClient.getSessionKey() != null) {
			nioClient.sendBuffer(message.getEncryptedBytes(nioClient.getSessionKey(), nioClient.getIvBytes(), this.logger), isSendNow);
		}
		else {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNotaryNode you are not joined with "+deviceId);
			nioClient.disconnect();
		}
	}
	
	/**
	 * 
	 * @param socketChannel
	 * @param quateriaMessage
	 */
	public void sendToNode(SocketChannel socketChannel, KMessage quateriaMessage) {
		
		// Session key and IV are looked up by the peer's device id, which joinRes stored. A peer
		// that never joined has its channel closed by the server instead.
		String deviceId = getDeviceId(socketChannel);
		
		if (nioServer.getSocketSessionKeyMap().containsKey(deviceId))
		{
			sendBuffer(socketChannel, quateriaMessage.getEncryptedBytes(
							nioServer.getSocketSessionKeyMap().get(deviceId), 
							nioServer.getSocketIVMap().get(deviceId), this.logger));	
		}
		else
		{
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNode you are not joined with "+deviceId);
			nioServer.close(socketChannel);
		}
	}
	
	/**
	 * join request
	 * @param host
	 * @param port
	 */
	public void joinReq(String host, int port) throws UnknownHostException{
		
		NioClient nioClient = findNioClient(host, port);
		if (nioClient == null) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "joinReq nioClient not found host="+host+" port="+port);
			return;
		}
		joinReq(nioClient);
	}
	
	/**
	 * 
	 * @param nioClient
	 */
	public void joinReq(NioClient nioClient){
		byte[][] data;
		// Flag 0 asks for a first join; flag 2 is sent when this client already holds a session
		// key.
		byte relogin = (nioClient.getSessionKey() == null)?(byte)0:(byte)2;
		// Fields: own device id, type 15, serial id, the flag, and the raw public key bytes
		// decoded from Base64. The message is sent unencrypted because no session key may exist
		// yet.
		data = new byte[][]{deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(15)).array(),
				serialId.getBytes(), ByteBuffer.allocate(1).put(relogin).array(), 
				Base64.getDecoder().decode(publicKey)};
		
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node joinReq");
		nioClient.sendBuffer(new KMessage(data).getBytes(), true);
	}
	
	/**
	 * join response
	 * @param socketChannel
	 * @param publicKey
	 * @param serialId
	 * @param srcDeviceId
	 */
	public void joinRes(SocketChannel socketChannel, String publicKey, String serialId, String srcDeviceId){
		
		// Rejects when there is no ServerCallback, or when the callback does not match this device
		// id to this public key and serial.
		if (this.serverCallBack==null || !this.serverCallBack.publicKeyExist(srcDeviceId, publicKey, serialId)) {
			/* no server callback to check it, or publicKey does't exist or not corresponding with deviceId */
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "deviceId "+srcDeviceId+" not found in /Quateria_Keys or not corresponding with this public key");
			joinReject(socketChannel, srcDeviceId);
			return;
		}
		
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node send joinRes, save keys for deviceId="+srcDeviceId);
		byte[][] data;
		// Accept reply with flag 1; slots 4 and 5 are filled below with the RSA-encrypted AES key
		// and IV.
		data = new byte[][]{deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(15)).array(), 
				"".getBytes(), ByteBuffer.allocate(1).put((byte) 1).array(),null,null};
		
		// On any crypto exception nothing is sent and nothing is stored, so the requester gets no
		// reply.
		byte[] sessionKey;
		byte[] iv;
		try {
			/* Generate new Key/iv for AES */
			sessionKey = AESKeyGenerator.getAESKey();
			iv = AESKeyGenerator.getIV();
			/* encrypt Key/iv with RSA by the public key */
			data[4] = RSAUtil.encrypt(sessionKey, publicKey);
			// Key and IV are stored under the requester's device id only after they are sent;
			// sendToNode and pubToSubscribers use them from then on.
			data[5] = RSAUtil.encrypt(iv, publicKey);
			/* send Key/iv to the client */
			sendBuffer(socketChannel, new KMessage(data).getBytes());
			/* save Key */
			nioServer.getSocketSessionKeyMap().put(srcDeviceId, sessionKey);
			/* save IV */
			nioServer.getSocketIVMap().put(srcDeviceId, iv);
			
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
				| IllegalBlockSizeException | BadPaddingException e) {
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "joinRes generate AES Key error "+e.getLocalizedMessage());
		}
	}
	
	/**
	 * 
	 * @param socketChannel
	 * @param publicKey
	 * @param serialId
	 * @param srcDeviceId
	 */
	public void rejoinRes(SocketChannel socketChannel, String publicKey, String serialId, String srcDeviceId){
		//check if the sessionKey is already set or not
		if (nioServer.getSocketSessionKeyMap().get(srcDeviceId) == null) {
			// With no session key stored for this device, a rejoin is handled as a first join and
			// gets a new key.
			joinRes(socketChannel, publicKey, serialId, srcDeviceId);
			return;
		}
		
		// The public key is checked again even though a session key already exists.
		if (this.serverCallBack==null || !this.serverCallBack.publicKeyExist(srcDeviceId, publicKey, serialId)) {
			/* no server callback to check it, or publicKey does't exist or not corresponding with deviceId */
			this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "deviceId "+srcDeviceId+" not found in /Quateria_Keys or not corresponding with this public key");
			joinReject(socketChannel, srcDeviceId);
			return;
		}
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node send rejoinRes for deviceId="+srcDeviceId);
		byte[][] data;
		// Flag 3 with no key fields, so the key and IV already stored for this device stay in use.
		data = new byte[][]{deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(15)).array(), 
				"".getBytes(), ByteBuffer.allocate(1).put((byte) 3).array()};
		
		/* send message rejoinRes to the client */
		sendBuffer(socketChannel, new KMessage(data).getBytes());
	}
	
	/**
	 * 
	 * @param socketChannel
	 */
	private void joinReject(SocketChannel socketChannel, String deviceId){
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node send joinReject for deviceId="+deviceId);
		byte[][] data;
		// The parameter shadows the field: the sender field is this node's own id, and the
		// parameter only appears in the log.
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(15)).array(), 
				"".getBytes(), ByteBuffer.allocate(1).put((byte) 4).array()};
		/* send message joinReject to the client */
		sendBuffer(socketChannel, new KMessage(data).getBytes());
	}
	
	/**
	 * 
	 * @param socketChannel
	 */
	public void subscribe(SocketChannel socketChannel) {
		
		// The channel must belong to a notary client; otherwise the call only logs and sends
		// nothing.
		NioClient nioClient = findNioClient(socketChannel);
		if (nioClient == null) {
			try {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "subscribe nioClient not found "+socketChannel.getRemoteAddress().toString());
			} catch (IOException e) {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "subscribe IOException");
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			}
			return;
		}
		
		byte[][] data;
		// Type 9 carries the serial id and the watchdog as decimal text; for example, watchdog 30
		// is sent as the bytes of "30".
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array(), 
				this.serialId.getBytes(), String.valueOf(this.watchdog).getBytes()};

		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
		sendToNotaryNode(nioClient, new KMessage(data), true);
	}
	

	/**
	 * 
	 * @throws InterruptedException
	 */
	public void subscribeToNotaryNodes() throws InterruptedException {
				
		// Same subscribe message as above, sent to every notary through sendToNotaryNodes.
		byte[][] data;
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(9)).array(), 
									this.serialId.getBytes(), String.valueOf(this.watchdog).getBytes()};

		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
		sendToNotaryNodes(new KMessage(data), true);		
	}
	

	
	/**
	 * 
	 * @param cachePathsSeq
	 * @param allKCaches
	 * @param sendBuffer
	 * @throws InterruptedException 
	 */
	public void getSnapshotFromNotaryNodes(String cachePathsSeq, boolean allKCaches, boolean sendBuffer) throws InterruptedException {
				
		byte[][] data;
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(10)).array(), 
				cachePathsSeq.getBytes(), new byte[1]};
		// Bit 0 is allKCaches and bit 1 is sendBuffer. For example, allKCaches=false with
		// sendBuffer=true gives 0 | (1<<1) = 2, and both true give 3.
		byte flags = (byte) (allKCaches?1:0);
		byte sendBufferFlag = (byte) ((sendBuffer?1:0)<<1);
		flags = (byte)(flags | sendBufferFlag);
		data[3][0] = flags;
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node getSnapshotFromNotaryNodes snapshotForAllCaches="+allKCaches);
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Node getSnapshotFromNotaryNodes cachePathSeq="+cachePathsSeq);
		// Sent with isSendNow false, unlike the subscribe and action messages.
		sendToNotaryNodes(new KMessage(data), false);
	}
	
	/*
	 * 
	 * @param socketChannel
	 * @param cachePathsSeq
	 * @param sendBuffer
	 * @throws InterruptedException 
	 */
	public void getSnapshot(SocketChannel socketChannel, String cachePathsSeq, boolean allKCaches, boolean sendBuffer) throws InterruptedException {
				
		// Single-notary form of getSnapshotFromNotaryNodes, with the same type 10 and flag byte;
		// it is sent only when the channel belongs to a notary client.
		NioClient nioClient = findNioClient(socketChannel);
		if (nioClient == null) {
			try {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "getSnapshot nioClient not found "+socketChannel.getRemoteAddress().toString());
			} catch (IOException e) {
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "getSnapshot IOException");
				this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e); 
			}
			return;
		}
		
		byte[][] data;
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(10)).array(), 
				cachePathsSeq.getBytes(), new byte[1]};
		byte flags = (byte) (allKCaches?1:0);
		byte sendBufferFlag = (byte) ((sendBuffer?1:0)<<1);
		flags = (byte)(flags | sendBufferFlag);
		data[3][0] = flags;
		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node getSnapshot snapshotForAllCaches="+allKCaches+" cachePathsSeq="+cachePathsSeq);
		sendToNotaryNode(nioClient, new KMessage(data), false);
	}
	
	/**
	 * Sends an action request to all notary nodes.
	 */
	public void sendNodeActionRequest(String requestParameter, String fileRelativePath) {
				
		// Type 11 carries the request parameter and the file path as two text fields and goes to
		// all notaries.
		byte[][] data;
		data = new byte[][]{this.deviceId.getBytes(), ByteBuffer.allocate(1).put(KMessage.encodeType(11)).array(), 
							requestParameter.getBytes(), fileRelativePath.getBytes()};

		this.logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node sendNodeActionRequest request="+requestParameter);
		sendToNotaryNodes(new KMessage(data), true);
	}
	
	public String getNotariesList() {
		return notariesList;
	}

	public NioServer getNioServer() {
		return nioServer;
	}

	public ClientCallback getClientCallBack() {
		return clientCallBack;
	}

	public CloneCallback getCloneCallback() {
		return cloneCallback;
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
		return socketChannel;
	}
	
	public String getNodeName() {
		return nodeName;
	}

	public boolean isNotaryNode() {
		return notaryNode;
	}

	/**
	 * Identity depends only on hostName and serverPort. For example, hostName null and port 5000
	 * give 31 * (31 * 1 + 0) + 5000 = 5961.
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
		// Exact class match, so a subclass instance never equals a Node.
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
	 * Marks the client connected, adding it even if it was not registered before.
	 */
	public void onClientConnected(NioClient client) {
		this.clientsOfNotary.put(client, true);
	}

	public void onClientDisconnected(NioClient client) {
		// The check keeps a client removed by disconnectFrom from being added back when its late
		// disconnect event arrives.
		if (this.clientsOfNotary.containsKey(client)) {
			this.clientsOfNotary.put(client, false);
		}
	}

	public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
		return syncingKCaches;
	}

	public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary() {
		return clientsOfNotary;
	}

	/**
	 * A topic with no subscriber queue sends nothing. Each subscriber is encrypted separately
	 * through sendToNode, so a subscriber that has not joined has its channel closed.
	 */
	public void pubToSubscribers(String topic, KMessage kMessage) {

		ConcurrentLinkedQueue<SocketChannel> allSocketChannel = this.subscribersMap.get(topic);
		if (allSocketChannel == null) {
			return;
		}
		for (SocketChannel socketChannel : allSocketChannel) {
			sendToNode(socketChannel, kMessage);			
		}
	}

	/**
	 * Forwards the flag to every notary client.
	 */
	public void setNetworkAvailable(boolean available) {
		for (Entry<NioClient, Boolean> notary : this.clientsOfNotary.entrySet()) {
			notary.getKey().setNetworkAvailable(available);
		}
	}

	/**
	 * Reverse lookup in the server's device-id-to-channel map by linear scan. Returns an empty
	 * string when the channel is not mapped.
	 */
	public String getDeviceId(SocketChannel socketChannel) {
		
		for (Entry<String, SocketChannel> entry : nioServer.getSocketDevIdMap().entrySet()) {
			if (entry.getValue().equals(socketChannel)) {
				return entry.getKey();
			}
		}
		
		return "";
	}
	
	/**
	 * Reads the device id from the encrypted key store in the files path and creates it on first
	 * use. It loops only to retry after deleting an unreadable store file.
	 */
	private static byte[] setDevId(LoadConfig loadConfig, byte[] key){

		while (true) {
		Logger logger = loadConfig.getLogger();
		try {
			// read the deviceID from file if exist or create it
			// the file is crypted
			String path = loadConfig.getFilesPath();
			boolean gen = loadConfig.getGenerateMacAddr();
			// A new store object is opened on each retry, so it rereads the file after a deleted
			// one is recreated.
			KKeyStore keyStore = new KKeyStore(path, "deviceID", key, logger);
			
			if (keyStore.getKey("deviceID").equals("")) {
				// when no devId found in file
				// we will construct it from mac adr
				String deviceID = BytesArray.getDevID(gen) + "_" + loadConfig.getServerPort();
				keyStore.putKey("deviceID", deviceID);
				if (logger != null)
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "deviceID saved in a crypted file");
			}

			// Reads the key back from the store and returns it as the stored bytes.
			byte[] deviceIdByte = keyStore.getKey("deviceID").getBytes();
			if (logger != null)
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "setDevId deviceID=" + new String(deviceIdByte));
			
			return deviceIdByte;

		} catch (Exception e) {
			if (logger != null) {
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, "setDevId Exception");
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, e);
				// delete the unreadable key store file and retry
				File keyStoreFile = new File(loadConfig.getFilesPath(), "deviceID");
				if (keyStoreFile.exists()) {
					keyStoreFile.delete();
					continue;
				}
			}
			return null;
		}
	}
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * The live topic-to-channels map that handleConnectionClose prunes and pubToSubscribers reads.
	 */
	public ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> getSubscribersMap() {
		return subscribersMap;
	}

	
	public ConcurrentHashMap<String, List<String>> getSubscribersAllowedMap() {
		return subscribersAllowedMap;
	}

	public ConcurrentHashMap<String, List<String>> getPublishersAllowedMap() {
		return publishersAllowedMap;
	}

	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * Base64 text, as required by the decoding in joinReq; joinRes and rejoinRes instead receive
	 * the peer's key as a parameter.
	 */
	public String getPublicKey() {
		return publicKey;
	}

	public String getPrivateKey() {
		return privateKey;
	}	
}
