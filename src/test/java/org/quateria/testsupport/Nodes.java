/*
 * Helpers shared by the node tests: they find a free port, write a node's properties file and poll
 * until a condition holds. The Server and Client callbacks store what node threads hand them in
 * thread-safe collections. Test threads then read those collections, usually through waitFor.
 */
package org.quateria.testsupport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;

/** Test helpers: node settings files, and the callbacks that a notary and a client program hand to Node. */
public class Nodes {

	/**
	 * Binds port 0 so the system picks an unused port, reads its number and closes the socket,
	 * leaving the port free for a node to bind.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Writes a node's properties file in its own folder and gives its path. */
	public static String config(Path dir, String name, int port, Integer notaryPort, String extra) throws IOException {
		Path folder = Files.createDirectories(dir.resolve(name));
		Path file = folder.resolve("node.properties");
		// For config(dir, "leaf", 5000, null, "") the file holds NODE_NAME=leaf, SERVER_PORT=5000,
		// FILES_PATH=<dir>/leaf/ and SerialId=leaf. NotariesList is written only when a notary
		// port is given, and extra is appended unchanged, so its lines need their own newlines.
		Files.writeString(file, "NODE_NAME=" + name + "\nSERVER_PORT=" + port + "\nFILES_PATH=" + folder + "/\nSerialId=" + name
				+ "\n" + (notaryPort == null ? "" : "NotariesList=127.0.0.1:" + notaryPort + "\n") + extra);
		return file.toString();
	}

	/**
	 * Checks the condition every 50 ms until it holds or the time runs out. It then asserts once
	 * more, so a condition that turns true at the deadline still passes; otherwise it fails with
	 * the message what.
	 */
	public static void waitFor(BooleanSupplier condition, long millis, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	/** A notary program's callback: records what it receives and decides who may join. */
	public static class Server implements ServerCallback {
		/**
		 * putData fills received and channels together, one entry in each per call.
		 */
		public final BlockingQueue<KMessage> received = new LinkedBlockingQueue<>();
		public final BlockingQueue<SocketChannel> channels = new LinkedBlockingQueue<>();
		/**
		 * Holds "deviceId serialId" for each key check; accept is the answer that publicKeyExist
		 * returns.
		 */
		public final List<String> keysAsked = new CopyOnWriteArrayList<>();
		public volatile int connected;
		public volatile boolean accept = true;

		/**
		 * Takes messages off received, dropping every one that does not match, and returns the
		 * first match or null on timeout. Math.max keeps the poll timeout at least 1 ms after the
		 * deadline, so queued messages are still drained until the queue is empty.
		 */
		public KMessage next(Predicate<KMessage> wanted, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			KMessage message;
			while ((message = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null) {
				if (wanted.test(message)) {
					return message;
				}
			}
			return null;
		}

		@Override
		public void putData(SocketChannel channel, KMessage kMsg) {
			channels.add(channel);
			received.add(kMsg);
		}

		@Override
		public boolean publicKeyExist(String deviceId, String publicKey, String serialId) {
			keysAsked.add(deviceId + " " + serialId);
			return accept;
		}

		@Override
		public void nodeConnected(Node node) {
			connected++;
		}

		@Override
		public void nodeDisconnected(Node node) {
		}

		@Override
		public KMessage processNextMessage(KMessage kMessage) {
			return null;
		}

		@Override
		public void processSnapshot(SocketChannel channel, KMessage kMessage) {
		}

		@Override
		public void processSnapshot(SocketChannel channel, String ASKSID, String node, boolean isNotificationEnabled) {
		}

		@Override
		public void onVoteDone(boolean won) {
		}
	}

	/** A client program's callback: records what it is told. */
	public static class Client implements ClientCallback {
		/**
		 * Entries such as "synchronized /c1", "cache /c3" and "reject", which the client tests
		 * wait for.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();

		@Override
		public void onConnectionChanged(int status, NioClient nioClient) {
			events.add("connection " + status);
		}

		@Override
		public void onNewVersion(int majver, int minver) {
			events.add("version " + majver + "." + minver);
		}

		@Override
		public void putRequestData(SocketChannel channel, KMessage kMessage) {
			// Records frame 2 of the request as text.
			events.add("request " + new String(kMessage.getFrame(2)));
		}

		@Override
		public void onReject(SocketChannel channel) {
			events.add("reject");
		}

		@Override
		public void onNewCache(String cachePath) {
			events.add("cache " + cachePath);
		}

		@Override
		public void onCacheSynchronized(String cachePath) {
			events.add("synchronized " + cachePath);
		}
	}
}
