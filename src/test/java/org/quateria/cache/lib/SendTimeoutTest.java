/*
 * Checks that SendTimeout resends a stored message once its timeout passes, unless the message is
 * removed first, and that setStop ends its runner thread. A joined client node gives resends a
 * real path to a notary, whose Nodes.Server callback lets the test wait for a matching message.
 */
package org.quateria.cache.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.testsupport.Nodes;

class SendTimeoutTest {

	@TempDir
	Path dir;

	@Test
	void resendsOnlyWhatIsNotRemovedInTime() throws Exception {
		Nodes.Server server = new Nodes.Server();
		int notaryPort = Nodes.freePort();
		new Node(new LoadConfig(Nodes.config(dir, "notary", notaryPort, null, "")), true).connect(server, null, null);
		String file = Nodes.config(dir, "client", Nodes.freePort(), notaryPort, "");
		LoadConfig config = new LoadConfig(file);
		Node client = new Node(config);
		client.connect(new Nodes.Client(), new Clone(new ClonePreferences(file), client));
		// Resends need a joined link to the notary, so the test waits up to 10 s for the client's
		// first link to report joined.
		Nodes.waitFor(() -> client.getClientsOfNotary().keySet().iterator().next().isJoined(), 10000, "joined");
		// the first put may come before the runner thread waits
		SendTimeout sendTimeout = new SendTimeout(400, config.getLogger(), client);

		KMsg kept = new KMsg(0);
		kept.getMessage(client.getDeviceId(), (byte) 8, "/c1", "kept", "v".getBytes(), new KProps("-1"));
		sendTimeout.put(kept);
		// With a 400 ms timeout, a message that is not removed should reach the notary well inside
		// the 3000 ms wait. Type 8 is the publication type both messages use.
		KMessage resent = server.next(m -> m.getType() == 8, 3000);
		assertNotNull(resent, "resent after the timeout");
		assertEquals("kept", new String(resent.getFrame(KMsg.FRAME_KEY)));

		KMsg removed = new KMsg(0);
		removed.getMessage(client.getDeviceId(), (byte) 8, "/c1", "removed", "v".getBytes(), new KProps("-1"));
		sendTimeout.put(removed);
		// Removing the message after 100 ms, before its 400 ms timeout, must cancel the resend, so
		// no type-8 message may arrive within 1500 ms.
		Thread.sleep(100);
		sendTimeout.remove(removed);
		assertNull(server.next(m -> m.getType() == 8, 1500), "a removed message is not resent");

		sendTimeout.setStop(true);
		// The runner counts as ended once no live thread has a SendTimeout frame on its stack.
		Nodes.waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().equals(SendTimeout.class.getName()))), 3000, "setStop ends the waiting runner");
	}
}
