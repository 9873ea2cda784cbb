/*
 * Runs a notary node and a client node with its Clone over loopback. The tests cover the join
 * handshake, the Clone's subscribe and snapshot requests, cache sync from snapshots and
 * publications, and node action requests. They also cover a refused join and data from a peer that
 * never joined. Tests call startPair or joined, which fill the notary, clientNode and clone
 * fields. The Nodes.Server and Nodes.Client callbacks record what the nodes report, and link()
 * reads the client's link to its notary.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.testsupport.Nodes;

/** A notary node and a client node with its Clone, joined over loopback. */
class NodeJoinTest {

	@TempDir
	Path dir;

	/**
	 * Each test instance gets new callbacks, so recorded messages, events and connection counts
	 * never leak between tests.
	 */
	final Nodes.Server server = new Nodes.Server();
	final Nodes.Client client = new Nodes.Client();
	Node notary;
	Node clientNode;
	Clone clone;

	void startPair() throws Exception {
		int notaryPort = Nodes.freePort();
		// The notary is built with true and connected with a server callback and no Clone. The
		// client's config points at the notary's port, and the client is connected with a Clone.
		notary = new Node(new LoadConfig(Nodes.config(dir, "notary", notaryPort, null, "")), true);
		notary.connect(server, null, null);
		String file = Nodes.config(dir, "client", Nodes.freePort(), notaryPort, "");
		clientNode = new Node(new LoadConfig(file));
		clone = new Clone(new ClonePreferences(file), clientNode);
		clientNode.connect(client, clone);
	}

	NioClient link() {
		// The client is configured with one notary, and iterator().next() takes the first link in
		// its map.
		return clientNode.getClientsOfNotary().keySet().iterator().next();
	}

	void joined() throws Exception {
		startPair();
		Nodes.waitFor(() -> link().isJoined(), 10000, "the client joins");
	}

	/**
	 * Builds a type-13 snapshot entry. The tests use sequence 0 for an initial snapshot, previous
	 * -1 for a cache entry, and 0 for the control keys.
	 */
	static KMessage snapshot(Node from, String cachePath, String key, long sequence, long previous, String body) {
		KMsg msg = new KMsg(sequence);
		msg.setPrevious(previous);
		return msg.getMessage(from.getDeviceId(), (byte) 13, cachePath, key, body.getBytes(), new KProps());
	}

	static KMessage publication(Node from, String cachePath, String key, long sequence, String body) {
		return new KMsg(sequence).getMessage(from.getDeviceId(), (byte) 8, cachePath, key, body.getBytes(), new KProps("-1"));
	}

	@Test
	void aClientJoinsAndTalksEncryptedAcrossHeartbeats() throws Exception {
		joined();
		String deviceId = clientNode.getDeviceId();
		// During the join, the notary asks its server callback whether the client's key exists,
		// passing the device id and the node name.
		assertTrue(server.keysAsked.contains(deviceId + " client"), "the notary asks publicKeyExist");
		// After the join, both ends must hold the same session key and IV. The notary keeps them
		// keyed by device id.
		assertArrayEquals(notary.getNioServer().getSocketSessionKeyMap().get(deviceId), link().getSessionKey());
		assertArrayEquals(notary.getNioServer().getSocketIVMap().get(deviceId), link().getIvBytes());
		assertEquals(notary.getDeviceId(), link().getDestDeviceId());

		KMessage subscribe = server.next(m -> m.getType() == 9, 5000);
		assertNotNull(subscribe, "the Clone subscribes");
		assertEquals(deviceId, subscribe.getDeviceId());
		assertEquals("client", new String(subscribe.getFrame(2)));
		assertEquals("-1", new String(subscribe.getFrame(3)));
		KMessage snapshot = server.next(m -> m.getType() == 10, 5000);
		assertNotNull(snapshot, "the Clone asks for a snapshot");
		assertEquals("", new String(snapshot.getFrame(2)));
		assertEquals(1, snapshot.getFrame(3)[0] & 1, "all caches");

		// The link stays idle for 11 s, so only heartbeats keep it up. A single connection and no
		// connection 100 event show that it never dropped and reconnected.
		Thread.sleep(11000);
		assertTrue(link().isConnected() && link().isJoined(), "the link survives the heartbeats");
		assertEquals(1, server.connected);
		assertFalse(client.events.contains("connection 100"));
	}

	@Test
	void aRefusedDeviceIsRejected() throws Exception {
		// With accept false, the server callback refuses the device. The client then gets
		// onReject, and the notary keeps no session key for it.
		server.accept = false;
		startPair();
		Nodes.waitFor(() -> client.events.contains("reject"), 10000, "onReject runs");
		assertFalse(link().isJoined());
		assertNull(notary.getNioServer().getSocketSessionKeyMap().get(clientNode.getDeviceId()));
	}

	@Test
	void snapshotsAndPublicationsReachTheClone() throws Exception {
		joined();
		assertNotNull(server.next(m -> m.getType() == 10, 5000));
		SocketChannel channel = server.channels.peek();
		// Registering the channel as a subscriber of /c1 lets pubToSubscribers reach the client.
		notary.getSubscribersMap().put("/c1", new ConcurrentLinkedQueue<>(java.util.List.of(channel)));

		// A full snapshot is the cache list, BEGINMEMCACHE, the entries and ENDMEMCACHE. After
		// ENDMEMCACHE, the Clone reports the cache and marks it synchronized.
		notary.sendToNode(channel, snapshot(notary, "/c1", "QUATERIA_CACHE_LIST", 0, 0, "/c1"));
		notary.sendToNode(channel, snapshot(notary, "/c1", "BEGINMEMCACHE", 0, 0, ""));
		notary.sendToNode(channel, snapshot(notary, "/c1", "k0", 0, -1, "v0"));
		notary.sendToNode(channel, snapshot(notary, "/c1", "ENDMEMCACHE", 0, 0, ""));
		Nodes.waitFor(() -> client.events.contains("synchronized /c1"), 5000, "the cache synchronizes");
		assertTrue(client.events.contains("cache /c1"));
		assertEquals("v0", new String(clone.get("/c1", "k0").getBody()));

		// Sequence 1 directly follows the snapshot's sequence 0, so it is stored at once.
		notary.pubToSubscribers("/c1", publication(notary, "/c1", "k1", 1, "v1"));
		Nodes.waitFor(() -> clone.get("/c1", "k1") != null, 5000, "a publication is stored");

		// a gap is not stored and asks the notary for the cache from the local sequence
		notary.pubToSubscribers("/c1", publication(notary, "/c1", "k3", 3, "v3"));
		KMessage resync = server.next(m -> m.getType() == 10, 5000);
		assertNotNull(resync);
		// Frame 2 of the resync request holds the path and the last stored sequence, 1, because
		// sequence 3 skipped 2.
		assertEquals("/c1,1,", new String(resync.getFrame(2)));
		assertNull(clone.get("/c1", "k3"));

		// while the cache resyncs, a publication waits for the end of the snapshot
		notary.sendToNode(channel, snapshot(notary, "/c1", "BEGINMEMCACHE", 0, 0, ""));
		notary.sendToNode(channel, snapshot(notary, "/c1", "k0", 0, -1, "v0"));
		notary.pubToSubscribers("/c1", publication(notary, "/c1", "k2", 2, "v2"));
		notary.sendToNode(channel, snapshot(notary, "/c1", "k1", 1, 0, "v1"));
		Thread.sleep(500);
		assertNull(clone.get("/c1", "k2"), "held while syncing");
		// ENDMEMCACHE at sequence 1 brings the cache to 1. The held publication 2 then fits and is
		// applied, leaving the sequence at 2.
		notary.sendToNode(channel, snapshot(notary, "/c1", "ENDMEMCACHE", 1, 1, ""));
		Nodes.waitFor(() -> clone.get("/c1", "k2") != null, 5000, "released by the end of the snapshot");
		assertEquals(2, clone.getMemCache("/c1").getSequence());
	}

	@Test
	void aNodeActionRequestReachesTheNotary() throws Exception {
		joined();
		clientNode.sendNodeActionRequest("restart", "conf/node.properties");
		// The action and the config path arrive in frames 2 and 3 of a type-11 message.
		KMessage request = server.next(m -> m.getType() == 11, 5000);
		assertNotNull(request);
		assertEquals("restart", new String(request.getFrame(2)));
		assertEquals("conf/node.properties", new String(request.getFrame(3)));
	}

	@Test
	void aLeafNodeWithoutServerCallbackRejectsJoins() throws Exception {
		int leafPort = Nodes.freePort();
		// This node is built without the true flag and given no server callback, so a client that
		// tries to join it is rejected.
		new Node(new LoadConfig(Nodes.config(dir, "leaf", leafPort, null, ""))).connect(new Nodes.Client(), null);
		String file = Nodes.config(dir, "client", Nodes.freePort(), leafPort, "");
		clientNode = new Node(new LoadConfig(file));
		clientNode.connect(client, new Clone(new ClonePreferences(file), clientNode));
		Nodes.waitFor(() -> client.events.contains("reject"), 10000, "onReject runs");
		assertFalse(link().isJoined());
	}

	@Test
	void aNotaryDropsDataFromAPeerThatNeverJoined() throws Exception {
		int notaryPort = Nodes.freePort();
		notary = new Node(new LoadConfig(Nodes.config(dir, "notary", notaryPort, null, "")), true);
		notary.connect(server, null, null);
		try (Socket peer = new Socket("127.0.0.1", notaryPort)) {
			OutputStream out = peer.getOutputStream();
			// The peer writes an unencrypted packet without ever joining, and nothing from it may
			// reach the server callback.
			out.write(publication(notary, "/c1", "k1", 1, "v1").getBytes());
			out.flush();
			assertNull(server.next(m -> true, 1500), "no plaintext message reaches the server callback");
		}
		// a topic that nobody subscribed to is no error
		assertDoesNotThrow(() -> notary.pubToSubscribers("/none", publication(notary, "/none", "k", 1, "v")));
	}

	@Test
	void aNodeOnABusyPortFailsToBuild() throws Exception {
		// Port 0 binds a free port that stays taken while the socket is open, so the node cannot
		// bind it and its constructor throws.
		try (ServerSocket busy = new ServerSocket(0)) {
			String file = Nodes.config(dir, "busy", busy.getLocalPort(), null, "");
			assertThrows(IllegalStateException.class, () -> new Node(new LoadConfig(file), true));
		}
	}
}
