package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * A single thread runs the selector, accepts connections, reads and writes. Other threads only
 * queue data through sendBuffer(), and one heartbeat thread runs per accepted connection.
 */
public class NioServer implements Runnable {

    private int port; // : the port server will listen
    private ServerSocketChannel serverChannel; // : the server socket channel associated with the
                                               // server
    private Selector selector; // : the selector associated with the server
    Node node;
    ConcurrentHashMap<SocketChannel, Boolean> awaitingResponse =
            new ConcurrentHashMap<SocketChannel, Boolean>();
    ConcurrentHashMap<SocketChannel, Date> deadlines = new ConcurrentHashMap<SocketChannel, Date>();

    Logger logger;
    private final List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>(); // the list
                                                                                       // of pending
                                                                                       // requests
                                                                                       // to
                                                                                       // change an
                                                                                       // interest
                                                                                       // operation
    private final Map<SocketChannel, List<ByteBuffer>> pendingWrites = new HashMap<SocketChannel, List<ByteBuffer>>(); // the
                                                                                                                       // write
                                                                                                                       // queue


    /**
     * @param port : the port server will listen
     * @throws IOException
     */

    public NioServer(int port, Node node) throws IOException {
        this.port = port;
        // The port is bound inside the constructor, so a port already in use makes construction
        // throw an IOException.
        initialize();
        this.node = node;
        logger = node.getLogger();

        logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.INFO,
                "NEW SERVER port ServerSocketChannel:" + port);
    }



    public boolean hasChannel(SocketChannel s) {

        // This is true only while the channel has a key registered with this server's selector.
        if (s == null || s.keyFor(selector) == null)
            return false;
        else
            return true;
    }



    /**
     * initializes the server socket
     * 
     * @throws IOException
     */
    private void initialize() throws IOException {
        Selector sel = SelectorProvider.provider().openSelector();
        // create a server socket channel and configure in non-blocking mode
        // listener's service will run on one thread, keep Selector.select() blocked and will accept
        // connection from clients
        serverChannel = ServerSocketChannel.open();
        serverChannel.configureBlocking(false);

        // bind the server to the provided port
        serverChannel.socket().bind(new InetSocketAddress(port));

        // register OP_ACCEPT interest to server socket channel so as to be capable of accepting
        // client connections; each client connection will have a corresponding
        // SelectionKey missioned to perform anything server desires to do
        serverChannel.register(sel, SelectionKey.OP_ACCEPT);

        this.selector = sel;
    }


    /**
     * the server will be running on this thread
     */
    public void run() {

        while (true) {

            // process pending requests to change interest operations or data
            synchronized (changeRequests) {

                for (ChangeRequest change : changeRequests) {

                    ChangeRequest request = change;

                    // Requests for closed channels are skipped. Setting interest ops on their
                    // cancelled keys would throw.
                    if (request.socket.isOpen()) {
                        switch (request.type) {

                            // change the interest operation for the associated socket channel
                            // created for a client
                            case 2:
                                SelectionKey key = request.socket.keyFor(selector);
                                key.interestOps(request.ops);
                                break;
                            default:
                                break;
                        }
                    } else {
                        logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,
                                "Server : Connection isn't established");
                    }
                }

                // All requests are dropped after one pass, including skipped ones, so a request is
                // never applied twice.
                changeRequests.clear();
            }

            // get number of keys that are ready for at least one operation associated with
            // selector;
            // this call is blocked until at least one selected key has its channel ready for an
            // operation
            try {
                // A failing select() is only logged, and the loop goes on with whatever keys are
                // selected.
                selector.select();
            } catch (IOException e) {
                logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
            }

            // obtain keys that have non-zero ready operations
            Set selectedKeys = selector.selectedKeys();

            // itearate keys to find out the ready operations
            // if there are more than one selected keys, this will be sequential,
            // which saves from concurrency issues
            Iterator it = selectedKeys.iterator();

            while (it.hasNext()) {

                SelectionKey key = (SelectionKey) it.next();

                try {
                    // The key must be removed from the selected set by hand; left there, it would
                    // be handed back again after the next select() even if its channel had no new
                    // readiness.
                    it.remove();

                    // continue if the key is not valid any more (connection might be closed)
                    if (!key.isValid())
                        continue;

                    // detect whether the connection acceptable
                    if (key.isAcceptable()) {
                        // accept the client connection and update the key accordingly
                        this.accept(key);
                    }
                    // detect whether the connection is readable
                    else if (key.isReadable()) {
                        // read incoming data from the underlying socket
                        SocketChannel s = (SocketChannel) key.channel();
                        // A fresh 1 MiB buffer is allocated on every read. numRead may be 0 when
                        // nothing arrived. -1 means the peer closed the stream.
                        ByteBuffer buffer = ByteBuffer.allocate(1024 * 1024);
                        int numRead = s.read(buffer);
                        buffer.flip();

                        // A false return from handleRead also closes the channel. With no node,
                        // only end of stream closes it.
                        if (numRead == -1 || (node != null && !node.handleRead(s, buffer, numRead, true))) {
                            logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,
                                    "Read error, close channel numRead=" + numRead);
                            // channel might be closed already
                            this.close(s);
                        }
                    }
                    // detect whether the connection is writable
                    else if (key.isWritable()) {
                        // write the data in the queue
                        this.write(key);
                    }
                }

                catch (IOException | CancelledKeyException e) {
                    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);
                    // Any IOException on a client key closes that key's channel.
                    if (key.channel() instanceof SocketChannel)
                        this.close((SocketChannel) key.channel());

                }
            }
        }
    }

    /**
     * accepts the client connection
     * 
     * @param key : SelectionKey associated with the client to be accepted
     * @throws IOException
     */
    public void accept(SelectionKey key) throws IOException {

        // for an accept to be pending the channel must be a server socket channel
        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();

        // socket channel for communication with the client
        final SocketChannel socketChannel = serverSocketChannel.accept();

        // accepted connection must be non-blocking
        socketChannel.configureBlocking(false);

        socketChannel.socket().setSendBufferSize(1 * 1024 * 1024);
        socketChannel.socket().setReceiveBufferSize(1 * 1024 * 1024);
        socketChannel.socket().setKeepAlive(false);
        socketChannel.socket().setReuseAddress(true);
        socketChannel.socket().setSoLinger(false, 0);
        socketChannel.socket().setSoTimeout(0);
        // Nagle is turned off so that small frames such as the one-byte heartbeat leave at once.
        socketChannel.socket().setTcpNoDelay(true);

        // register OP_READ interest for reading incoming data
        socketChannel.register(selector, SelectionKey.OP_READ);

        if (node.getServerCallBack() != null) {
            // Each accepted connection is reported as a new Node wrapping its channel.
            node.getServerCallBack().nodeConnected(new Node("nodeName", socketChannel, logger));
        }

        final SocketChannel channel = socketChannel;
        // The first heartbeat round starts with no unanswered AYT, so it cannot close the channel.
        awaitingResponse.put(channel, false);

        // heartbeat thread: sends an AYT message periodically and closes the channel
        // when the previous one was not answered in time
        Thread t = new Thread() {
            public final void run() {


                try {
                    // The first AYT is sent only after one full interval.
                    sleep(Node.KEEPALIVE_INTERVAL);
                } catch (Exception ex) {
                    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);

                }
                byte[][] bb = new byte[1][1];
                bb[0][0] = (byte) 6;

                while (channel.isConnected()) {
                    // setAwaitingIhy(channel, false) marks the last AYT as answered and keeps the
                    // channel alive.
                    if (awaitingResponse.get(channel)) {
                        if (deadlines.get(channel) != null) {
                            Date deadline = deadlines.get(channel);
                            if (new Date().after(deadline)) {
                                logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG,
                                        "No heartbit response, close channel");
                                if (hasChannel(channel))
                                    close(channel);

                                return;

                            }
                        }
                    }
                    awaitingResponse.put(channel, true);
                    // The deadline is the send time itself. An AYT still unanswered when the next
                    // interval ends therefore closes the channel.
                    deadlines.put(channel, new Date());
                    KMessage message = new KMessage(bb);
                    if (hasChannel(channel))
                        sendBuffer(channel, message.getBytes());
                    logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.VERB,
                            "Sending AYT to " + node.serverPort);
                    try {
                        sleep(Node.KEEPALIVE_INTERVAL);
                    } catch (Exception ex) {
                        logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, ex);

                    }
                }

            }
        };

        t.start();

    }



    /**
     * write method to write the data in the queue
     * 
     * @param key : the selection key associated with the client
     * @throws IOException
     */
    private void write(SelectionKey key) throws IOException {
        SocketChannel s = (SocketChannel) key.channel();

        synchronized (pendingWrites) {

            // fetch write data from client's queue
            List queue = (List) pendingWrites.get(s);

            // With no queue for this channel there is nothing to send, and the interest ops are
            // left unchanged.
            if (queue == null) {
                return;
            }

            // write queued data to client
            while (!queue.isEmpty()) {
                ByteBuffer buf = (ByteBuffer) queue.get(0);

                s.write(buf);
                // On a partial write the buffer stays at the head of the queue with its position
                // advanced. Interest stays OP_WRITE, so the rest is sent on the next writable
                // event, keeping the bytes in order.
                if (buf.remaining() > 0) {
                    break;
                }
                queue.remove(0);
            }

            // all queued data written: switch back to the read interest operation
            if (queue.isEmpty()) {
                // Interest goes back to OP_READ only when the queue is empty. Otherwise the
                // selector would keep reporting the key as writable.
                key.interestOps(SelectionKey.OP_READ);
            }
        }
    }

    public void sendBuffer(SocketChannel s, byte[] b) {

        // indicate the interest to change an interest operation for the associated socket channel
        synchronized (changeRequests) {

            // The lock order is always changeRequests, then pendingWrites. write() takes only
            // pendingWrites and close() only changeRequests, so no two threads can each hold one
            // lock while waiting for the other.
            changeRequests.add(new ChangeRequest(s, 2, SelectionKey.OP_WRITE));

            // queue the data we want to write
            synchronized (pendingWrites) {

                List queue = (List) pendingWrites.get(s);
                if (queue == null) {

                    queue = new ArrayList();
                    pendingWrites.put(s, queue);
                }

                // The wrapped buffer shares the caller's array, so the array must stay unchanged
                // until it has been written.
                queue.add(ByteBuffer.wrap(b));
            }

        }

        // wakeup the selector so that it can make the required changes
        selector.wakeup();

    }

    public void sendBuffer(SocketChannel s, ByteBuffer b) {

        // indicate the interest to change an interest operation for the associated socket channel
        synchronized (changeRequests) {

            changeRequests.add(new ChangeRequest(s, 2, SelectionKey.OP_WRITE));

            // queue the data we want to write
            synchronized (pendingWrites) {

                List queue = (List) pendingWrites.get(s);
                if (queue == null) {

                    queue = new ArrayList();
                    pendingWrites.put(s, queue);
                }
                // The caller's buffer is queued itself and rewound to 0, so it is sent from its
                // start whatever its position was. It must not be changed until write() has
                // drained it.
                b.position(0);
                queue.add(b);
            }

        }

        // wakeup the selector so that it can make the required changes
        selector.wakeup();

    }



    /**
     * This can run on the selector thread or on a heartbeat thread.
     */
    public void close(SocketChannel s) {

        // notify the node that the connection is being closed
        node.handleConnectionClose(s);

        try {
            awaitingResponse.remove(s);
            deadlines.remove(s);
            synchronized (pendingWrites) {
                pendingWrites.remove(s);
            }
            s.close();
            logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.DEBUG, "Channel Closed");
        } catch (IOException e) {
            logger.log_srvMsg("QuateriaMQ", "NioServer", Logger.ERR, e);

        }

        SelectionKey key = (SelectionKey) s.keyFor(selector);

        key.cancel();


        synchronized (changeRequests) {

            // The loop breaks right after remove(), so the iterator is never advanced over the
            // changed list. Only the first request for the channel is removed.
            for (ChangeRequest change : changeRequests) {

                ChangeRequest request = change;
                if (request.socket == s) {
                    changeRequests.remove(request);
                    break;
                }


            }

        }



    }


    public void setAwaitingIhy(SocketChannel s, Boolean b) {
        awaitingResponse.put(s, b);
    }
}
