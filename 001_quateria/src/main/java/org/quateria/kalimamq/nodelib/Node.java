/*
 * Runs one messaging peer. It combines a NioServer for inbound peers, one NioClient per configured
 * notary, and a NodeWorker that receives every read through handleRead. A node built from a
 * LoadConfig must have connect(callbacks) called to start the server and worker threads and to
 * dial each notary. Before encrypted traffic can flow, joinReq and joinRes exchange a
 * per-connection AES key and IV. These are stored in socketSessionKeyMap and socketIVMap under the
 * remote-address string, and each encrypted send looks them up there. The other two constructors
 * only build peer descriptors, which compare equal by host and port.
 */
package org.quateria.kalimamq.nodelib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.quateria.kalimamq.crypto.KKeyStore;
import org.quateria.kalimamq.crypto.aes.AESKeyGenerator;
import org.quateria.kalimamq.crypto.rsa.RSAUtil;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.netlib.NioServer;
import org.quateria.util.Logger;

//////////////////////////////////
/** 
 * Quateria IoT Messaging Queue
 *
 * Node - Quateria Tree Core
 *
 * Worker functions used by server and client
 *
 */
//////////////////////////////////
public class Node  {

    /**
     * Built in both config constructors and started on its own thread by connect;
     * sendBuffer(SocketChannel, byte[]) writes through it only while it still tracks the channel.
     */
    private NioServer nioServer;

    /**
     * The config constructors open this channel without connecting it; the channel constructor
     * stores the peer channel it describes.
     */
    private SocketChannel socketChannel;

    private String nodeName;

    /**
     * Each outbound notary client is mapped to whether it is connected: connect(host, port)
     * inserts false, clientConnected sets true, clientDisconnected sets false. Only true entries
     * receive broadcasts from sendBuffer(byte[]) and sendToNotaryNodes.
     */
    private ConcurrentHashMap<NioClient, Boolean> clientsOfNotary;

    /**
     * Set from the local host address in connect, from the peer socket in the channel constructor,
     * or parsed by the string constructor; together with serverPort it is the whole identity used
     * by equals and hashCode.
     */
    public String hostName;

    public int serverPort;

    private NodeWorker nodeWorker;

    private DataStore dataStore;

    private String siteName, zoneName;

    /**
     * Status codes handed to ClientCallback.onConnectionChanged; within this class only
     * CLIENT_STATUS_DISCONNECTED is reported, from disconnectFrom.
     */
    public static final int
        CLIENT_STATUS_DISCONNECTED = 100,// when a client is disconnected
        CLIENT_STATUS_CONNECTING = 101,// when a client is trying to connect to server 
        CLIENT_STATUS_AUTHENTICATING = 102,// when a client is trying to authenticate to server
        CLIENT_STATUS_CONNECTED = 103,// when a client is connected to server
        CLIENT_STATUS_CONN_FAILED = 104,// when a client could not be able to connect to server
        CLIENT_STATUS_AUTH_FAILED = 105;// when a client could not be able to authenticate to server
        
    /**
     * When false, the RSA key strings are empty, joinReq sends an empty key, and joinRes uses the
     * AES key and IV from the config instead of generating and RSA-encrypting fresh ones.
     */
    public boolean productionMode;

    // Map a key to the queue of its subscriber channels
    public ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>> subscribersMap;
    
    // Map a deviceId to its socketChannel
    public ConcurrentHashMap<String, SocketChannel> socketDevIdMap;
    
    // Map a socketChannel remote address to session AES Key
    public ConcurrentHashMap<String, byte[]> socketSessionKeyMap;
    
    // Map a socketChannel remote address to session AES IV
    public ConcurrentHashMap<String, byte[]> socketIVMap;
    
    // Map a deviceId to allowed topics for subcribing
    public ConcurrentHashMap<String, List<String>> subscribersAllowedMap;
    
    // Map a deviceId to allowed topics for publishing
    public ConcurrentHashMap<String, List<String>> publishersAllowedMap;

    /**
     * Assigned in connect; in production mode joinRes rejects a join unless this callback exists
     * and recognises the peer's public key.
     */
    private ServerCallback serverCallBack;

    private ClientCallback clientCallBack;

    /**
     * Comma-separated list of host:port entries; connect splits it into notaries each time it
     * runs, so "a:9999,b:9998" gives two entries and two clients.
     */
    private String notariesList;

    private String[] notaries;

    private Logger logger;

    private boolean notaryNode;

    /**
     * Maps a cache path to its syncing flag; isNotSyncing scans these values.
     */
    private ConcurrentHashMap<String, Boolean> syncingKCaches;

    /**
     * Only the single-argument config constructor overwrites this from the config, so a node built
     * with the notary constructor sends "-1" as the watchdog text in subscribe messages.
     */
    private int watchdog = -1;

    public static int KEEPALIVE_INTERVAL = 3000;
    
    /**
     * Passed to KKeyStore.setDevId by both config constructors; the bytes returned become
     * deviceId.
     */
    private final byte[] key = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    
    /**
     * Placed as the first element of the subscribe, snapshot and action messages and of joinRes.
     */
    public String deviceId;
    
    private String serialId;
    
    public String publicKey;
    
    public String privateKey;

    public LoadConfig loadConfig;
    
    /**
     * Creates a new node.
     *
     * @param loadConfig
     */
    public Node(LoadConfig loadConfig) {
        // Both config constructors build the same state except for notaryNode and watchdog. Any
        // exception thrown during setup is logged and rethrown as IllegalStateException, so
        // callers get an exception rather than a half-initialised node.
        try {
            this.logger = loadConfig.getLogger();
            this.loadConfig = loadConfig;
            this.productionMode = loadConfig.isProdMode();
            this.deviceId = new String(KKeyStore.setDevId(loadConfig, key));
            this.watchdog = loadConfig.getWatchdog();
            this.notaryNode = false;
            // Opened here but never connected by this class.
            this.socketChannel = SocketChannel.open();
            this.serverPort = loadConfig.getServerPort();
            this.nodeName = loadConfig.getNodeName();
            this.serialId = loadConfig.getSerialId();
            this.notariesList = loadConfig.getNotariesList();
            this.clientsOfNotary = new ConcurrentHashMap();
            this.subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
            this.publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
            this.subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
            this.socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();
            this.socketSessionKeyMap = new ConcurrentHashMap<String, byte[]>();
            this.socketIVMap = new ConcurrentHashMap<String, byte[]>();
            this.siteName = loadConfig.getSiteName();
            this.zoneName = loadConfig.getZone();
            this.syncingKCaches = new ConcurrentHashMap<>();
            // Worker and server receive this node before publicKey and privateKey are assigned
            // below, but their threads only start in connect, after construction has finished.
            this.nodeWorker = new NodeWorker(this);
            this.nioServer = new NioServer(this.serverPort, this);
            // Production mode loads the RSA key pair from the files named in the config; otherwise
            // both keys stay empty strings.
            if (productionMode) {
                this.publicKey = RSAUtil.readPublicKeyFromFile(loadConfig.getPublicKeyFile());
                this.privateKey = RSAUtil.readPrivateKeyFromFile(loadConfig.getPrivateKeyFile());
            } else {
                this.publicKey = "";
                this.privateKey = "";
            }
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "init Exception");
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            throw new IllegalStateException("Node init failed", e);
        }
    }

    /**
     *
     * @param loadConfig
     * @param notaryNode must be true to create a notary node
     */
    public Node(LoadConfig loadConfig, boolean notaryNode) {
        try {
            this.logger = loadConfig.getLogger();
            this.loadConfig = loadConfig;
            this.productionMode = loadConfig.isProdMode();
            this.deviceId = new String(KKeyStore.setDevId(loadConfig, key));
            this.notaryNode = notaryNode;
            this.socketChannel = SocketChannel.open();
            this.serverPort = loadConfig.getServerPort();
            this.nodeName = loadConfig.getNodeName();
            this.notariesList = loadConfig.getNotariesList();
            this.clientsOfNotary = new ConcurrentHashMap();
            this.serialId = loadConfig.getSerialId();
            this.subscribersAllowedMap = new ConcurrentHashMap<String, List<String>>();
            this.publishersAllowedMap = new ConcurrentHashMap<String, List<String>>();
            this.subscribersMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<SocketChannel>>();
            this.socketDevIdMap = new ConcurrentHashMap<String, SocketChannel>();
            this.socketSessionKeyMap = new ConcurrentHashMap<String, byte[]>();
            this.socketIVMap = new ConcurrentHashMap<String, byte[]>();
            this.siteName = loadConfig.getSiteName();
            this.zoneName = loadConfig.getZone();
            this.syncingKCaches = new ConcurrentHashMap<>();
            this.nodeWorker = new NodeWorker(this);
            this.nioServer = new NioServer(this.serverPort, this);
            if (productionMode) {
                this.publicKey = RSAUtil.readPublicKeyFromFile(loadConfig.getPublicKeyFile());
                this.privateKey = RSAUtil.readPrivateKeyFromFile(loadConfig.getPrivateKeyFile());
            } else {
                this.publicKey = "";
                this.privateKey = "";
            }
        } catch (Exception e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "init Exception notaryNode=" + notaryNode);
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            throw new IllegalStateException("Node init failed notaryNode=" + notaryNode, e);
        }
    }

    /**
     *
     * @param nodeName
     * @param socketChannel
     * @param logger
     * @throws IOException
     */
    public Node(String nodeName, SocketChannel socketChannel, Logger logger) throws IOException {
        // Describes a remote peer from an already connected channel: the host and the port are the
        // socket's remote address and remote port. No maps, worker, server or logger-dependent
        // setup beyond the given logger are created.
        this.notaryNode = false;
        this.nodeName = nodeName;
        this.hostName = socketChannel.socket().getInetAddress().getHostAddress();
        this.serverPort = socketChannel.socket().getPort();
        this.socketChannel = socketChannel;
        this.logger = logger;
    }

    /**
     *
     * @param config must be in the format :
     * {hostName:"server4",nodeName:"sensor4",serverPort:"9999"}
     */
    public Node(String config) {
        // Strips the first and last characters (the braces), removes every double quote, splits on
        // commas and then on colons. For example,
        // {hostName:"server4",nodeName:"sensor4",serverPort:"9999"} gives hostName server4,
        // nodeName sensor4 and serverPort 9999. A value containing a colon keeps only the part
        // before it.
        String[] fields;
        config = config.substring(1, config.length() - 1);
        String configLess = config.replaceAll("\"", "");
        fields = configLess.split(",");
        for (String field : fields) {
            String[] pair = field.split(":");
            // Unknown keys fall to the default branch and are ignored, so fields not listed keep
            // their Java defaults.
            switch (pair[0]) {
                case "siteName":
                    this.siteName = pair[1];
                    break;
                case "zoneName":
                    this.zoneName = pair[1];
                    break;
                case "nodeName":
                    this.nodeName = pair[1];
                    break;
                case "hostName":
                    this.hostName = pair[1];
                    break;
                case "serverPort":
                    this.serverPort = Integer.parseInt(pair[1]);
                    break;
                // Any value other than true, in any letter case, leaves notaryNode false.
                case "isNotary":
                    if (pair[1].equalsIgnoreCase("true")) {
                        this.notaryNode = true;
                    } else {
                        this.notaryNode = false;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     *
     * @param serverCallBack callBack object to be registered on NioServer
     * @param clientCallBack
     * @throws IOException
     */
    public void connect(ServerCallback serverCallBack, ClientCallback clientCallBack) throws IOException {
        // Callbacks are stored and handed to the worker before the worker and server threads
        // start, so the first received data already sees them.
        this.serverCallBack = serverCallBack;
        this.clientCallBack = clientCallBack;
        nodeWorker.setClientCallBack(clientCallBack);
        nodeWorker.setServerCallBack(serverCallBack);
        // Overwrites hostName with this machine's address, which changes what equals and hashCode
        // compare for this node.
        this.hostName = InetAddress.getLocalHost().getHostAddress();
        new Thread(nioServer).start();
        new Thread(nodeWorker).start();
        // With no notaries configured the loop below does nothing and the node runs only its
        // server.
        if (notariesList == null) {
            notaries = new String[]{};
        } else {
            notaries = notariesList.split(",");
        }
        // Each entry is split at its colon. A bad port or an IOException for one entry is logged
        // and the loop moves on to the next notary.
        for (int i = 0; i < notaries.length; i++) {
            String[] res = notaries[i].split(":");
            try {
                connect(res[0], Integer.parseInt(res[1]));
            } catch (NumberFormatException e) {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "connect NumberFormatException host=" + Arrays.toString(res));
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "connect IOException host=" + Arrays.toString(res));
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            }
        }
    }

    /**
     *
     * @param host
     * @param port
     * @throws IOException
     */
    public void connect(String host, int port) throws IOException {
        // The client is registered as not yet connected before its thread starts; it only joins
        // broadcasts once clientConnected flips its flag to true.
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[connect new NioClient] " + host + ":" + port);
        NioClient nioClient = new NioClient(InetAddress.getByName(host), port, this);
        clientsOfNotary.put(nioClient, false);
        new Thread(nioClient).start();
    }

    /**
     *
     * @param host
     * @param port
     * @return
     * @throws UnknownHostException
     */
    public NioClient findNioClient(String host, int port) throws UnknownHostException {
        // The requested host is resolved on every iteration and compared with the client socket's
        // remote address and remote port. The first match is returned, or null if no client
        // matches.
        Enumeration enumeration = clientsOfNotary.keys();
        while (enumeration.hasMoreElements()) {
            NioClient nioClient = (NioClient) enumeration.nextElement();
            Socket socket;
            socket = nioClient.getChannel().socket();
            String tempHost = socket.getInetAddress().getHostAddress();
            int tempPort = socket.getPort();
            if (tempHost.equals(InetAddress.getByName(host).getHostAddress()) && tempPort == port) {
                return nioClient;
            }
        }
        return null;
    }

    /**
     *
     * @param socketChannel
     * @return
     */
    public NioClient findNioClient(SocketChannel socketChannel) {
        // Matches on the string form of the remote addresses, so a different channel object to the
        // same peer address still finds the client. An IOException on one client is logged and the
        // scan continues.
        Enumeration enumeration = clientsOfNotary.keys();
        while (enumeration.hasMoreElements()) {
            NioClient nioClient = (NioClient) enumeration.nextElement();
            try {
                if (nioClient.getChannel().getRemoteAddress().toString().equals(socketChannel.getRemoteAddress().toString())) {
                    return nioClient;
                }
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "findNioClient IOException");
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            }
        }
        return null;
    }

    /**
     *
     * @param host
     * @param port
     * @return true if disconnection succeed
     * @throws UnknownHostException
     */
    public boolean disconnectFrom(String host, int port) throws UnknownHostException {
        // Looks up the client by resolved remote address and port. It then disconnects and stops
        // the client, removes it, and reports DISCONNECTED to the client callback. It returns true
        // after the first match; removing during iteration is permitted by ConcurrentHashMap's
        // weakly consistent iterators.
        for (Map.Entry<NioClient, Boolean> entry : clientsOfNotary.entrySet()) {
            Socket socket;
            socket = entry.getKey().getChannel().socket();
            String tempHost = socket.getInetAddress().getHostAddress();
            int tempPort = socket.getPort();
            if (tempHost.equals(InetAddress.getByName(host).getHostAddress()) && tempPort == port) {
                // Close the connection when its finished;
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "[disconnect from NioClient] " + entry.getKey().getHostAddress() + ":" + entry.getKey().getPort());
                entry.getKey().disconnect();
                entry.getKey().stop();
                clientsOfNotary.remove(entry.getKey());
                if (clientCallBack != null) {
                    clientCallBack.onConnectionChanged(CLIENT_STATUS_DISCONNECTED, entry.getKey());
                }
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param buffer1
     * @param buffer2
     * @return the concatenation of buffer1 and buffer2
     */
    public ByteBuffer concatByteBuffer(ByteBuffer buffer1, ByteBuffer buffer2) {
        // Capacity is the sum of the two limits, but each put copies only from the buffer's
        // current position to its limit. Inputs must be at position 0 to be copied whole. With
        // limits 3 and 4 the result holds 7 bytes and its position is left at 7, so the caller
        // must flip it before reading.
        ByteBuffer buffer3 = ByteBuffer.allocate(buffer1.limit() + buffer2.limit());
        buffer3.put(buffer1);
        return buffer3.put(buffer2);
    }

    /**
     *
     * @param data
     */
    private void sendBuffer(byte[] data) {
        // Sends the raw bytes without encryption to every notary client whose flag is true.
        Enumeration enumeration = clientsOfNotary.keys();
        while (enumeration.hasMoreElements()) {
            NioClient nioClient = (NioClient) enumeration.nextElement();
            if (clientsOfNotary.get(nioClient)) {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Send message to " + nioClient.getHostAddress() + ":" + nioClient.getPort());
                nioClient.sendBuffer(data);
            }
        }
    }

    /**
     *
     * @param scSource
     * @param data
     */
    private void sendBuffer(SocketChannel scSource, byte[] data) {
        // If the server no longer tracks the channel, the data is dropped and the channel is
        // closed instead of written.
        if (nioServer.hasChannel(scSource)) {
            nioServer.sendBuffer(scSource, data);
        } else {
            // socket disconnected but channel key still there as trash
            if (scSource != null) {
                try {
                    scSource.close();
                } catch (IOException e) {
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendBuffer IOException");
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
                }
            }
        }
    }

    /**
     *
     * @param socketChannel
     * @return
     */
    public NioClient findConnection(SocketChannel socketChannel) {
        // Unlike findNioClient(SocketChannel), this compares channel identity, and it logs a
        // warning with both addresses when nothing matches.
        Enumeration enumeration = clientsOfNotary.keys();
        while (enumeration.hasMoreElements()) {
            NioClient nioClient = (NioClient) enumeration.nextElement();
            if (nioClient.getChannel() == socketChannel) {
                return nioClient;
            }
        }
        try {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "findConnection null clientsOfNotary size=" + clientsOfNotary.size() + " local=" + socketChannel.getLocalAddress() + " remote=" + socketChannel.getRemoteAddress());
        } catch (IOException e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "findConnection IOException");
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
        }
        return null;
    }

    /**
     *
     * @param socketChannel socketChannel origin of data
     * @param byteBuffer
     * @param buffSize
     * @param server
     * @return
     */
    public boolean handleRead(SocketChannel socketChannel, ByteBuffer byteBuffer, int buffSize, boolean server) {
        // All inbound bytes, from the server side or from client connections as flagged by server,
        // go to the worker; the method always returns true.
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "handleRead count=" + buffSize);
        nodeWorker.dataReceived(socketChannel, byteBuffer, buffSize, server);
        return true;
    }

    /**
     *
     * @param socketChannel
     */
    public void handleConnectionClose(SocketChannel socketChannel) {
        // The session key and IV are dropped first, so any later send to this address warns that
        // the peer is not joined. Each subscriber queue is then rebuilt without the closed channel
        // and put back under the same key. Topics therefore remain in the map even when their
        // queue becomes empty.
        try {
            this.socketSessionKeyMap.remove(socketChannel.getRemoteAddress().toString());
            this.socketIVMap.remove(socketChannel.getRemoteAddress().toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Map.Entry<String, ConcurrentLinkedQueue<SocketChannel>> entry : subscribersMap.entrySet()) {
            ConcurrentLinkedQueue<SocketChannel> tempQueue = new ConcurrentLinkedQueue<>();
            for (SocketChannel channel : entry.getValue()) {
                try {
                    if (!channel.equals(socketChannel)) {
                        tempQueue.add(channel);
                    }
                } catch (Exception e) {
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "handleConnectionClose Exception");
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
                }
            }
            subscribersMap.put(entry.getKey(), tempQueue);
        }
    }

    /**
     *
     * @param kMessage
     */
    public void sendToNotaryNodes(KMessage kMessage) {
        // Each connected notary gets the message encrypted separately with its own session key and
        // IV. A connected notary without a session key is skipped with a warning.
        Enumeration enumeration = clientsOfNotary.keys();
        while (enumeration.hasMoreElements()) {
            NioClient nioClient = (NioClient) enumeration.nextElement();
            if (clientsOfNotary.get(nioClient)) {
                try {
                    if (socketSessionKeyMap.containsKey(nioClient.getChannel().getRemoteAddress().toString())) {
                        nioClient.sendBuffer(kMessage.getEncryptedBytes(socketSessionKeyMap.get(nioClient.getChannel().getRemoteAddress().toString()), socketIVMap.get(nioClient.getChannel().getRemoteAddress().toString()), logger));
                    } else {
                        logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNotaryNodes you are not joined with " + nioClient.getChannel().getLocalAddress());
                    }
                } catch (IOException e) {
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendToNotaryNodes IOException");
                    logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
                }
            }
        }
        // A message of type 8 is also handed to the client callback after the notaries have been
        // served.
        if(kMessage.getType() == 8){
            clientCallBack.send(kMessage);
        }
    }

    /**
     *
     * @param host
     * @param port
     * @param kMessage
     * @throws UnknownHostException
     */
    public void sendToNotaryNode(String host, int port, KMessage kMessage) throws UnknownHostException {
        // Resolves the client by host and port and then delegates; an unknown target is only
        // logged.
        NioClient nioClient = findNioClient(host, port);
        if (nioClient == null) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendToNotaryNode nioClient not found host=" + host + " port=" + port);
        } else {
            sendToNotaryNode(nioClient, kMessage);
        }
    }

    /**
     *
     * @param nioClient
     * @param kMessage
     */
    public void sendToNotaryNode(NioClient nioClient, KMessage kMessage) {
        // Same key lookup as the broadcast path, but for a single client, whether or not its
        // connected flag is set.
        try {
            if (socketSessionKeyMap.containsKey(nioClient.getChannel().getRemoteAddress().toString())) {
                nioClient.sendBuffer(kMessage.getEncryptedBytes(socketSessionKeyMap.get(nioClient.getChannel().getRemoteAddress().toString()), socketIVMap.get(nioClient.getChannel().getRemoteAddress().toString()), logger));
            } else {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNotaryNode you are not joined with " + nioClient.getChannel().getRemoteAddress());
            }
        } catch (IOException e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendToNotaryNode IOException");
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
        }
    }

    /**
     *
     * @param channel destination of kMessage
     * @param kMessage
     */
    public void sendToNode(SocketChannel channel, KMessage kMessage) {
        // Used for inbound peers: encrypts with the session key stored under the channel's remote
        // address and writes through sendBuffer, which closes channels the server no longer
        // tracks.
        try {
            if (socketSessionKeyMap.containsKey(channel.getRemoteAddress().toString())) {
                this.sendBuffer(channel, kMessage.getEncryptedBytes(socketSessionKeyMap.get(channel.getRemoteAddress().toString()), socketIVMap.get(channel.getRemoteAddress().toString()), logger));
            } else {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "sendToNode you are not joined with " + channel.getRemoteAddress());
            }
        } catch (IOException ex) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "sendToNode IOException");
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, ex);
        }
    }

    /**
     *
     * @param host
     * @param port
     * @throws UnknownHostException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public void joinReq(String host, int port) throws UnknownHostException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        NioClient nioClient = findNioClient(host, port);
        if (nioClient == null) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "joinReq nioClient not found host=" + host + " port=" + port);
        } else {
            joinReq(nioClient);
        }
    }

    /**
     *
     * @param nioClient
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public void joinReq(NioClient nioClient) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
        // Builds a three-element message: this node's public key bytes (empty outside production),
        // type 15, and a byte from encodeType(0). It is sent unencrypted because no session key
        // exists for this connection yet.
        byte[][] elements = new byte[3][];
        elements[0] = productionMode? Base64.getDecoder().decode(publicKey):"".getBytes();
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 15)).array();
        elements[2] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 0)).array();
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node joinReq");
        nioClient.sendBuffer(new KMessage(elements).getBytes());
    }

    /**
     *
     * @param socketChannel source of joinReq
     * @param publicKeyBytes public key of the joining node
     */
    public void joinRes(SocketChannel socketChannel, byte[] publicKeyBytes) {
        // The received key bytes are re-encoded to Base64 so the server callback can look up the
        // same text form that publicKey uses.
        String publicKey = Base64.getEncoder().encodeToString(publicKeyBytes);
        if (productionMode) {
            if(serverCallBack == null || !serverCallBack.publicKeyExist(publicKey)){
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.WARNING, "public key "+publicKey+" not found in /Quateria_Keys");
                return;
            }
        }
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node send joinRes");
        // The reply also carries type 15, but its third element is a raw byte 1 rather than an
        // encodeType result. It is followed by the AES key and IV, which are RSA-encrypted with
        // the peer's public key in production and left empty otherwise.
        byte[][] elements = new byte[5][];
        elements[0] = deviceId.getBytes();
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 15)).array();
        elements[2] = ByteBuffer.allocate(1).put((byte) 1).array();
        byte[] aesKey;
        byte[] iv;
        try {
            if (productionMode) {
                aesKey = AESKeyGenerator.getAESKey();
                iv = AESKeyGenerator.getIV();
                elements[3] = RSAUtil.encrypt(aesKey, publicKey);
                elements[4] = RSAUtil.encrypt(iv, publicKey);
            } else {
                aesKey = loadConfig.getAesDevelopementModeKey();
                iv = loadConfig.getAesDevelopementModeIV();
                elements[3] = "".getBytes();
                elements[4] = "".getBytes();
            }
            // The reply itself is sent as plain KMessage bytes. The key and IV are stored only
            // afterwards, under the peer's remote address, which is where sendToNode and
            // pubToSubscribers look them up. If reading that address fails, the error is logged
            // and nothing is stored.
            this.sendBuffer(socketChannel, new KMessage(elements).getBytes());
            // Exchanged AES Key and IV for the current session
            this.socketSessionKeyMap.put(socketChannel.getRemoteAddress().toString(), aesKey);
            this.socketIVMap.put(socketChannel.getRemoteAddress().toString(), iv);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | IOException e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "joinRes generate AES Key error " + e.getLocalizedMessage());
        }
    }

    /**
     *
     * @param channel node to join
     */
    public void subscribe(SocketChannel channel) {
        // Builds a type 9 message with deviceId, serialId and the watchdog value as decimal text.
        // It is sent encrypted to the one client whose remote address matches channel; with no
        // match, the failure is only logged.
        NioClient nioClient = findNioClient(channel);
        if (nioClient == null) {
            try {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "subscribe nioClient not found " + channel.getRemoteAddress().toString());
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, "subscribe IOException");
                logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
            }
        } else {
            byte[][] elements = new byte[4][];
            elements[0] = deviceId.getBytes();
            elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 9)).array();
            elements[2] = serialId.getBytes();
            elements[3] = String.valueOf(watchdog).getBytes();
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
            sendToNotaryNode(nioClient, new KMessage(elements));
        }
    }

    /**
     * Subscribes to all notary nodes
     *
     * @throws InterruptedException
     */
    public void subscribeToNotaryNodes() throws InterruptedException {
        // Same message as subscribe, but it goes through sendToNotaryNodes to every connected and
        // joined notary.
        byte[][] elements = new byte[4][];
        elements[0] = deviceId.getBytes();
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 9)).array();
        elements[2] = serialId.getBytes();
        elements[3] = String.valueOf(watchdog).getBytes();
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node subscribe");
        sendToNotaryNodes(new KMessage(elements));
    }

    /**
     * Sends a request to notary nodes in order to get a snapshot on KCaches
     *
     * @param cachePathSeq list of path for KCaches
     * @param snapshotForAllCaches if true means that snapshotForAllCaches.
     * @param isSyncCall if true notary node will subscribe the dataPath on all
     * notary nodes.
     * @throws InterruptedException
     */
    public void getSnapshotFromNotaryNodes(String cachePathSeq, boolean snapshotForAllCaches, boolean isSyncCall) throws InterruptedException {
        byte[][] elements = new byte[4][];
        elements[0] = deviceId.getBytes();
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 10)).array();
        elements[2] = cachePathSeq.getBytes();
        elements[3] = new byte[1];
        // Packs both options into one byte: bit 1 is isSyncCall and bit 0 is snapshotForAllCaches.
        // Both true gives 3, sync only gives 2, all caches only gives 1.
        elements[3][0] = (byte) ((isSyncCall ? 1 << 1 : 0) | (snapshotForAllCaches ? 1 : 0));
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.INFO, "Node getSnapshotFromNotaryNodes snapshotForAllCaches=" + snapshotForAllCaches);
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.VERB, "Node getSnapshotFromNotaryNodes cachePathSeq=" + cachePathSeq);
        this.sendToNotaryNodes(new KMessage(elements));
    }

    /**
     * Sends to all notary nodes a request to be performed on current node
     *
     * @param request
     * @param data
     * @throws InterruptedException
     */
    public void sendNodeActionRequest(String request, String data) throws InterruptedException {
        // Type 11 message of deviceId, request text and data text, broadcast encrypted to the
        // notaries.
        byte[][] elements = new byte[4][];
        elements[0] = deviceId.getBytes();
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 11)).array();
        elements[2] = request.getBytes();
        elements[3] = data.getBytes();
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node sendNodeActionRequest request=" + request);
        this.sendToNotaryNodes(new KMessage(elements));
    }

    /**
     * Also type 11, but the first element is the Base64-decoded public key instead of deviceId,
     * and there is only a fixed request string with no data element.
     */
    public void getNotaryNodesGson() throws InterruptedException {
        byte[][] elements = new byte[3][];
        elements[0] = Base64.getDecoder().decode(publicKey);
        elements[1] = ByteBuffer.allocate(1).put(KMessage.encodeType((byte) 11)).array();
        elements[2] = "/?nodeAction=getNotaryNodesGson".getBytes();
        logger.log_srvMsg("QuateriaMQ", "Node", Logger.DEBUG, "Node send getNotaryNodesGson request");
        this.sendToNotaryNodes(new KMessage(elements));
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
        return socketChannel;
    }

    public String getNodeName() {
        return nodeName;
    }

    public boolean isNotaryNode() {
        return notaryNode;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getZoneName() {
        return zoneName;
    }
    
    /**
     * Builds the text by string concatenation. The keys differ from those the string constructor
     * reads: hostname is lower case, and devId is filled from publicKey.
     */
    public String toJSON() {
        String json = "{";
        json += "\"siteName\":\"" + siteName + "\",";
        json += "\"zoneName\":\"" + zoneName + "\",";
        json += "\"nodeName\":\"" + nodeName + "\",";
        json += "\"hostname\":\"" + hostName + "\",";
        json += "\"serverPort\":\"" + serverPort + "\",";
        json += "\"devId\":\"" + publicKey + "\",";
        json += "\"isNotary\":\"" + notaryNode + "\"}";
        return json;
    }

    @Override
    public int hashCode() {
        // Uses only hostName and serverPort, matching equals, so equal nodes always share a hash
        // code.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        result = prime * result + serverPort;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two nodes are equal when they are of the same class and have the same hostName (both may
        // be null) and the same serverPort. Names, site, zone and notary flag are ignored, so
        // descriptors parsed with different nodeName values but the same host and port are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Node other = (Node) obj;
        if (hostName == null) {
            if (other.hostName != null) {
                return false;
            }
        } else if (!hostName.equals(other.hostName)) {
            return false;
        }
        if (serverPort != other.serverPort) {
            return false;
        }
        return true;
    }

    /**
     *
     * @param nioClient
     */
    public void clientConnected(NioClient nioClient) {
        // Marks the client as connected, adding it if it was not yet tracked, which lets it
        // receive broadcasts.
        clientsOfNotary.put(nioClient, true);
    }

    /**
     * On disconnecting from a client node
     *
     * @param nioClient client node
     */
    public void clientDisconnected(NioClient nioClient) {
        // Forgets the session key and IV, so encrypted sends to this notary warn until a new join
        // completes. The flag is cleared only for a client already in the map, so an unknown
        // client is not added.
        try {
            socketSessionKeyMap.remove(nioClient.getChannel().getRemoteAddress().toString());
            socketIVMap.remove(nioClient.getChannel().getRemoteAddress().toString());
        } catch (IOException e) {
            logger.log_srvMsg("QuateriaMQ", "Node", Logger.ERR, e);
        }
        if (clientsOfNotary.containsKey(nioClient)) {
            clientsOfNotary.put(nioClient, false);
        }
    }

    /**
     * @return the syncing state of each KCache
     */
    public ConcurrentHashMap<String, Boolean> getSyncingKCaches() {
        return syncingKCaches;
    }

    public void setSyncingKCaches(ConcurrentHashMap<String, Boolean> syncingKCaches) {
        this.syncingKCaches = syncingKCaches;
    }

    /**
     * Returns false as soon as any cache flag is false. It returns true when every flag is true,
     * including when the map is empty.
     */
    public boolean isNotSyncing() {
        for (Boolean value : syncingKCaches.values()) {
            if (!value) {
                return false;
            }
        }
        return true;
    }

    public ConcurrentHashMap<NioClient, Boolean> getClientsOfNotary() {
        return clientsOfNotary;
    }

    /**
     * Looks up the queue registered under data. Without subscribers it returns quietly; otherwise
     * each channel gets its own encrypted copy through sendToNode.
     */
    public void pubToSubscribers(String data, KMessage kMessage) {
        ConcurrentLinkedQueue<SocketChannel> queue;
        queue = this.subscribersMap.get(data);
        if (queue == null) {
            return;
        }
        for (SocketChannel sc : queue) {
            sendToNode(sc, kMessage);
        }
    }

    /**
     * Passes the network state to every notary client, whether or not its connected flag is set.
     */
    public void setNetworkAvailable(boolean isUp) {
        for (Map.Entry<NioClient, Boolean> entry : clientsOfNotary.entrySet()) {
            entry.getKey().setNetworkAvailable(isUp);
        }
    }

}
