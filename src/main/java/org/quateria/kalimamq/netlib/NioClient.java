package org.quateria.kalimamq.netlib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Runs one connection's selector loop on its own thread. Other threads never touch the selector
 * directly: they queue a ChangeRequest and a buffer, then wake the selector, and handleChange
 * applies the queued changes between select calls.
 */
public class NioClient implements Runnable {
    private InetAddress hostAddress;
    private int port;

    private Selector selector;

    private SocketChannel socketChannel;

    Node node;

    boolean awaitingIhy = false;
    Date ihyDeadline = null;

    // state-change requests from other threads
    private final List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>();

    // to hold the messages that are waiting to be sent over a socket.
    private final List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();

    /**
     * Set only after finishConnect succeeds; the keep-alive loop runs while it stays true.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);

    private long reconnectInterval;
    Logger logger;

    private AtomicBoolean networkAvailable = new AtomicBoolean(true);

    /** for keep alive ability */
    private Thread keepAliveThread;

    /** the thread that runs this client, interrupted by stop */
    private Thread runner;

    /** AES session key and IV received in the join response, and the notary's device id */
    private byte[] sessionKey;
    private byte[] ivBytes;
    private String destDeviceId;
    private final AtomicBoolean joined = new AtomicBoolean(false);

    /**
     * Nothing is opened here; run opens the connection, with the first retry delay at 500 ms.
     */
    public NioClient(final InetAddress hostAddress, final int port, final Node node) throws IOException {
        this.hostAddress = hostAddress;
        this.port = port;
        selector = SelectorProvider.provider().openSelector();
        this.node = node;
        reconnectInterval = 500;
        logger = node.getLogger();
    }

    /**
     * For an already accepted channel. Registration is queued so the selector thread performs it
     * in handleChange.
     */
    public NioClient(final SocketChannel socketChannel, final Node node) throws IOException {
        selector = SelectorProvider.provider().openSelector();
        this.socketChannel = socketChannel;
        this.node = node;
        this.socketChannel.configureBlocking(false);
        this.socketChannel.socket().setSendBufferSize(1048576);
        this.socketChannel.socket().setReceiveBufferSize(1048576);
        this.socketChannel.socket().setKeepAlive(false);
        this.socketChannel.socket().setReuseAddress(true);
        this.socketChannel.socket().setSoLinger(false, 0);
        this.socketChannel.socket().setSoTimeout(0);
        this.socketChannel.socket().setTcpNoDelay(true);
        logger = node.getLogger();
        /* for handling server side channel */
        synchronized (changeRequests) {
            changeRequests.add(new ChangeRequest(socketChannel, 1, SelectionKey.OP_WRITE));
        }

    }

    /**
     * Open a connection to address and port
     */
    private SocketChannel openConnection() throws IOException {
        // Each attempt opens a fresh selector, because disconnect closed the previous one.
        selector = Selector.open();
        // Create a non-blocking socket channel, kept at once so that disconnect closes it if connect fails
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);

        // Kick off connection establishment
        socketChannel.connect(new InetSocketAddress(hostAddress, port));

        // Queue a channel registration with an interest in connection
        // events. These are raised when a channel is ready to complete
        // connection establishment.
        synchronized (changeRequests) {
            // Registration is deferred to handleChange, which the loop below runs before its first
            // select.
            changeRequests.add(new ChangeRequest(socketChannel, 1, SelectionKey.OP_CONNECT));
        }
        return socketChannel;
    }

    public SocketChannel getChannel() {
        return socketChannel;
    }

    public boolean isConnected() {
        return connected.get();
    }

    @Override
    public void run() {
        runner = Thread.currentThread();
        // Reconnects after every closed connection until the thread is interrupted.
        while (!Thread.interrupted()) {
            try {
                try {

                    // Wait for network connectivity
                    synchronized (networkAvailable) {
                        // Blocks until setNetworkAvailable(true) notifies on this same object.
                        if (!networkAvailable.get())
                            networkAvailable.wait();
                    }

                    socketChannel = openConnection();

                    // selector loop
                    while (socketChannel.isOpen() && !Thread.currentThread().isInterrupted()) {
                        handleChange();
                        // Blocks until an event arrives or sendBuffer calls wakeup.
                        if (selector.select() > 0) {
                            final Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                            // Iterate over the set of keys for which events are
                            // available
                            while (selectedKeys.hasNext()) {
                                final SelectionKey key = selectedKeys.next();
                                // Removed from the selected set, otherwise the key would be
                                // reported again on the next round.
                                selectedKeys.remove();

                                if (!key.isValid())
                                    continue;

                                // Check what event is available and deal with it
                                if (key.isConnectable())
                                    onConnectable(key);
                                else if (key.isReadable()) {

                                    final int numBytesRead;
                                    // A single read returns at most 1 MiB; longer data arrives
                                    // over later read events.
                                    final ByteBuffer readBuffer = ByteBuffer.allocate(1048576);

                                    // READ the data
                                    if ((numBytesRead = socketChannel.read(readBuffer)) == -1) {
                                        key.cancel();
                                        socketChannel.close();
                                        continue;
                                    }

                                    // any data from the peer answers the keep-alive
                                    if (numBytesRead > 0)
                                        setAwaitingIhy(false);

                                    // prepare the buffer for reading
                                    readBuffer.flip();

                                    // hand the data to the node; disconnect if it is rejected
                                    if (numBytesRead == -1 || (node != null && !node.handleRead(socketChannel, readBuffer, this)))
                                        disconnect();

                                } else if (key.isWritable())
                                    onWritable(key);
                            }
                        }

                    }

                } catch (final InterruptedException e) {
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
                    // keeps the interrupt, so that the back-off below ends the thread
                    Thread.currentThread().interrupt();
                } catch (final Exception e) {
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
                } finally {
                    // Runs on both normal exit and exception, so every attempt ends in disconnect
                    // before the back-off.
                    connected.set(false);
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "Connection closed");
                    disconnect();
                }

                try {
                    Thread.sleep(reconnectInterval);
                    // Doubles from 500 ms: 1000, 2000, ... 16000, 32000, then stays at 32000.
                    // onConnectable and setNetworkAvailable(true) reset it to 500.
                    if (reconnectInterval < 30000)
                        reconnectInterval *= 2;
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, "reconnecting to " + hostAddress + " reconnectInterval=" + reconnectInterval);
                } catch (final InterruptedException e) {
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
                    // An interrupt during the back-off stops the thread for good.
                    break;
                }
            } catch (final Exception e) {
                logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e.getMessage());
            }
        }
    }

    /** Completes connection establishment and starts the keep-alive thread */
    private void onConnectable(final SelectionKey key) throws IOException {
        try {
            socketChannel.finishConnect();
            reconnectInterval = 500;
        } catch (final Exception e) {
            key.cancel();
            // closing the channel ends the selector loop, so run retries after its back-off
            socketChannel.close();
            logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
            return;
        }

        // Switches from OP_CONNECT to reading; OP_WRITE is added later through change requests
        // from sendBuffer.
        key.interestOps(SelectionKey.OP_READ);
        connected.set(true);

        if (node.getClientCallBack() != null)
            node.getClientCallBack().onConnectionChanged(Node.CLIENT_STATUS_CONNECTED, this);
        if (node.getCloneCallback() != null)
            node.getCloneCallback().onConnectionChanged(Node.CLIENT_STATUS_CONNECTED, this);

        /** periodically sends an AreYouThere packet to the peer */

        final NioClient client = this;
        // A new keep-alive thread is started for each successful connection; disconnect interrupts
        // it.
        keepAliveThread = new Thread() {
            @Override
            public final void run() {
                try {
                    // The first keep-alive is sent one KEEPALIVE_INTERVAL after connecting.
                    Thread.sleep(Node.KEEPALIVE_INTERVAL);
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (final Exception e) {
                    client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
                }

                final byte[][] bodyParts = new byte[1][1];
                bodyParts[0][0] = 6;
                while (client.isConnected()) {

                    // awaitingIhy is cleared from outside through setAwaitingIhy. Because the
                    // deadline is the send time, an unanswered keep-alive drops the connection on
                    // the next pass, one interval later.
                    if (client.awaitingIhy && client.ihyDeadline != null) {
                        if (new Date().after(client.ihyDeadline))
                            client.disconnect();
                    }

                    client.awaitingIhy = true;
                    client.ihyDeadline = new Date();
                    final KMessage ayt = new KMessage(bodyParts);
                    // Sent as high priority so it is not queued behind bulk data.
                    client.sendBuffer(ayt.getBytes(), true);
                    client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.VERB, "Sending AYT to " + client.node.getServerPort());
                    try {
                        Thread.sleep(Node.KEEPALIVE_INTERVAL);
                    } catch (final InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (final Exception e) {
                        client.logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
                    }
                }
            }
        };

        keepAliveThread.start();
    }

    /**
     * Writes buffers in queue order. A partially written buffer stays at the head with its
     * position advanced and is resumed on the next writable event.
     */
    private void onWritable(final SelectionKey key) throws IOException {
        synchronized (pendingBuffers) {
            // Write until there's not more data ...
            while (!pendingBuffers.isEmpty()) {
                final ByteBuffer buf = pendingBuffers.get(0);
                socketChannel.write(buf);
                if (buf.remaining() > 0)
                    // ... or the socket's buffer fills up
                    break;
                pendingBuffers.remove(0);
            }

            if (pendingBuffers.isEmpty())
                // We wrote away all data, so we're no longer interested
                // in writing on this socket. Switch back to waiting for
                // data.
                key.interestOps(SelectionKey.OP_READ);
        }
    }

    /** Send a buffer to the remote host connected to this client. */
    public void sendBuffer(final byte[] buf, final boolean isHighPriority) {
        synchronized (changeRequests) {
            // Lock order is always changeRequests then pendingBuffers. onWritable and handleChange
            // each take only one of them, so no cycle can form.
            changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));
            synchronized (pendingBuffers) {

                // A high-priority buffer goes to the head of the queue and is written before
                // anything queued earlier, but after the rest of a head that is partly written.
                if (!isHighPriority)
                    pendingBuffers.add(ByteBuffer.wrap(buf));
                else
                    pendingBuffers.add(pendingBuffers.isEmpty() || pendingBuffers.get(0).position() == 0 ? 0 : 1, ByteBuffer.wrap(buf));
            }
        }

        // Finally, wake up our selecting thread so it can make the required
        // changes
        selector.wakeup();
    }

    /** Send a buffer to the remote host connected to this client. */
    public void sendBuffer(final ByteBuffer buf, final boolean isHighPriority) {
        synchronized (changeRequests) {
            changeRequests.add(new ChangeRequest(socketChannel, 2, SelectionKey.OP_WRITE));
            synchronized (pendingBuffers) {

                if (!isHighPriority)
                    pendingBuffers.add(buf);
                else
                    pendingBuffers.add(pendingBuffers.isEmpty() || pendingBuffers.get(0).position() == 0 ? 0 : 1, buf);
            }
        }

        // Finally, wake up our selecting thread so it can make the required
        // changes
        selector.wakeup();
    }

    public void handleChange() throws ClosedChannelException {
        // Process any pending changes
        synchronized (changeRequests) {
            final Iterator<ChangeRequest> changes = changeRequests.iterator();
            while (changes.hasNext()) {
                final ChangeRequest change = changes.next();
                if (change.socket.isOpen())
                    switch (change.type) {
                        // change interest ops
                        case 2:
                            // Requires the channel to already be registered with this selector by
                            // an earlier type 1 request.
                            final SelectionKey key = change.socket.keyFor(selector);
                            key.interestOps(key.interestOps() | change.ops);
                            break;
                        // register with the selector
                        case 1:
                            change.socket.register(selector, change.ops);
                            break;
                    }
                else
                    logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.WARNING, "Client : Connection isn't established");
            }
            // Requests for channels that were already closed are dropped here, not retried.
            changeRequests.clear();
        }
    }

    /**
     * Closing the channel and selector ends run's inner loop; run then reconnects unless
     * interrupted.
     */
    public void disconnect() {
        logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.DEBUG, "Channel Closed");
        connected.set(false);
        joined.set(false);
        if (keepAliveThread != null) {
            awaitingIhy = false;
            ihyDeadline = null;
            keepAliveThread.interrupt();
        }

        if (node.getClientCallBack() != null)
            node.getClientCallBack().onConnectionChanged(Node.CLIENT_STATUS_DISCONNECTED, this);
        if (node.getCloneCallback() != null)
            node.getCloneCallback().onConnectionChanged(Node.CLIENT_STATUS_DISCONNECTED, this);

        // close socket channel and selector
        try {
            socketChannel.close();
            selector.close();
        } catch (final IOException e) {
            logger.log_srvMsg("QuateriaMQ", "NioClient", Logger.ERR, e);
        }
        // clear the previous operation list.
        synchronized (changeRequests) {
            // Only change requests are dropped. Buffers still in pendingBuffers are kept, and a
            // head that was partly written is sent whole on the next connection.
            changeRequests.clear();
            synchronized (pendingBuffers) {
                if (!pendingBuffers.isEmpty())
                    pendingBuffers.get(0).rewind();
            }
        }
    }

    public InetAddress getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    /**
     * Uses only host and port. Clients built from a channel have a null host and port 0, so they
     * all compare equal to each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((hostAddress == null) ? 0 : hostAddress.hashCode());
        result = prime * result + port;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final NioClient other = (NioClient) obj;
        if (hostAddress == null) {
            if (other.hostAddress != null)
                return false;
        } else if (!hostAddress.equals(other.hostAddress))
            return false;
        if (port != other.port)
            return false;
        return true;
    }

    public AtomicBoolean getNetworkAvailable() {
        return networkAvailable;
    }

    /**
     * Setting false does not close a live connection; it is only checked before each connection
     * attempt.
     */
    public void setNetworkAvailable(final boolean networkAvailable) {
        synchronized (this.networkAvailable) {
            this.networkAvailable.set(networkAvailable);

            if (this.networkAvailable.get()) {
                reconnectInterval = 500;
                this.networkAvailable.notify();
            }
        }
    }

    /**
     * Clearing this after a reply keeps the keep-alive thread from disconnecting.
     */
    public void setAwaitingIhy(final boolean awaitingIhy) {
        this.awaitingIhy = awaitingIhy;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(final byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public byte[] getIvBytes() {
        return ivBytes;
    }

    public void setIvBytes(final byte[] ivBytes) {
        this.ivBytes = ivBytes;
    }

    public String getDestDeviceId() {
        return destDeviceId;
    }

    public void setDestDeviceId(final String destDeviceId) {
        this.destDeviceId = destDeviceId;
    }

    /** True from the join response until the connection closes: packets are then AES-encrypted. */
    public boolean isJoined() {
        return joined.get();
    }

    public void onJoined() {
        joined.set(true);
    }

    /** Ends the reconnect loop. */
    public void stop() {
        if (runner != null)
            runner.interrupt();
    }
}
