/*
 * Checks how a client's link to its notary is made, retried, closed and stopped. disconnectFrom
 * must close the link and tell the Clone, and a client started before its notary must still join.
 * No attempts may happen while the network is marked unavailable, and stop() must end a link both
 * while it waits and while it is connected. server.connected counts the connections the notary
 * received.
 */
package org.quateria.kalimamq.nodelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.testsupport.Nodes;

/** How a client's link to its notary comes and goes. */
class NodeReconnectTest {

	@TempDir
	Path dir;

	final Nodes.Server server = new Nodes.Server();
	final Nodes.Client client = new Nodes.Client();
	final List<Boolean> cloneTold = new CopyOnWriteArrayList<>();
	/**
	 * Chosen once per test instance, and JUnit makes a new instance for each test. startNotary and
	 * startClient can therefore run in either order and still agree on the port.
	 */
	final int notaryPort;
	Node clientNode;

	NodeReconnectTest() throws Exception {
		notaryPort = Nodes.freePort();
	}

	void startNotary() throws Exception {
		new Node(new LoadConfig(Nodes.config(dir, "notary", notaryPort, null, "")), true).connect(server, null, null);
	}

	void startClient() throws Exception {
		String file = Nodes.config(dir, "client", Nodes.freePort(), notaryPort, "");
		clientNode = new Node(new LoadConfig(file));
		// The subclass records, in order, each connected flag the Clone is told about, and then
		// hands the call to the normal handling.
		Clone clone = new Clone(new ClonePreferences(file), clientNode) {
			@Override
			public synchronized void onConnectedChange(AtomicBoolean connected, NioClient nioClient) {
				cloneTold.add(connected.get());
				super.onConnectedChange(connected, nioClient);
			}
		};
		clientNode.connect(client, clone);
	}

	NioClient link() {
		return clientNode.getClientsOfNotary().keySet().iterator().next();
	}

	@Test
	void disconnectFromClosesTheLinkAndTellsTheClone() throws Exception {
		startNotary();
		startClient();
		Nodes.waitFor(() -> link().isJoined(), 10000, "the client joins");
		NioClient link = link();
		// Joining must have told the Clone exactly once that it is connected.
		assertEquals(List.of(true), cloneTold);

		assertTrue(clientNode.disconnectFrom("127.0.0.1", notaryPort));
		assertTrue(clientNode.getClientsOfNotary().isEmpty());
		assertFalse(link.isConnected() || link.isJoined());
		assertTrue(cloneTold.contains(false));
		assertTrue(client.events.contains("connection 100"));
		// The 1.5 s pause leaves time for any reconnect attempt before the connections are
		// counted.
		Thread.sleep(1500);
		assertEquals(1, server.connected, "a stopped link does not reconnect");
	}

	@Test
	void aClientStartedFirstJoinsOnceTheNotaryIsUp() throws Exception {
		startClient();
		// The client runs for 1.2 s with no notary listening before the notary starts, so joining
		// depends on its retries.
		Thread.sleep(1200);
		startNotary();
		Nodes.waitFor(() -> link().isJoined(), 10000, "the client retries and joins");
	}

	@Test
	void noAttemptWhileTheNetworkIsUnavailable() throws Exception {
		startClient();
		clientNode.setNetworkAvailable(false);
		Thread.sleep(1000);
		startNotary();
		Thread.sleep(2500);
		// No connection in 2.5 s with the notary already up shows that the client made no attempt
		// while the network flag was false.
		assertEquals(0, server.connected);
		clientNode.setNetworkAvailable(true);
		Nodes.waitFor(() -> link().isJoined(), 10000, "the client joins once the network is back");
	}

	@Test
	void stopEndsAWaitingLinkAndAConnectedOne() throws Exception {
		startClient();
		clientNode.setNetworkAvailable(false);
		Thread.sleep(1000);
		// The link is stopped while it waits for the network. Even with the network back and the
		// notary up, no connection may arrive within 2 s.
		link().stop();
		startNotary();
		clientNode.setNetworkAvailable(true);
		Thread.sleep(2000);
		assertEquals(0, server.connected, "a link stopped while it waits for the network stays down");

		// startClient replaces clientNode, so link() now returns the second client's link.
		startClient();
		Nodes.waitFor(() -> link().isJoined(), 10000, "another client joins");
		link().stop();
		Nodes.waitFor(() -> !link().isConnected(), 3000, "a stopped link closes its connection");
	}
}
