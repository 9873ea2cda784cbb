/*
 * Runs client nodes, each with a Clone, against a StandInNotary on a free local port, all set up
 * in a temporary folder. The tests check results only through the events a Nodes.Client callback
 * records and the values each Clone holds. They cover synchronization, the order of puts, removes
 * and ttl expiries, refused puts, an added cache, a rejected device and a rejoin. Every test calls
 * startNotary before making any Client, because the Client constructor reads notaryPort.
 */
package org.quateria.stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.testsupport.Nodes;
import org.quateria.util.crypto.rsa.RSAUtil;

/** The client jobs, run end to end through the stand-in notary. */
class StandInNotaryTest {

	@TempDir
	Path dir;

	/**
	 * Set by startNotary and written into each client's NotariesList, so it must be set before a
	 * Client is built.
	 */
	int notaryPort;

	/**
	 * One client program: the same settings file configures both its Node and its Clone, and
	 * connect is handed both the recording callback and the clone.
	 */
	class Client {
		final Nodes.Client callback = new Nodes.Client();
		Node node;
		Clone clone;

		Client(String name) throws Exception {
			String file = Nodes.config(dir, name, Nodes.freePort(), notaryPort, "");
			node = new Node(new LoadConfig(file));
			clone = new Clone(new ClonePreferences(file), node);
			node.connect(callback, clone);
		}

		/**
		 * Waits up to ten seconds until the callback has recorded "synchronized <path>" for every
		 * cache named, then returns this so that construction and waiting chain in one expression.
		 */
		Client synced(String... caches) throws Exception {
			Nodes.waitFor(() -> List.of(caches).stream().allMatch(c -> callback.events.contains("synchronized " + c)), 10000,
					"the caches synchronize");
			return this;
		}

		/**
		 * Gives null when the clone has no entry for the key, otherwise the body decoded with the
		 * platform charset.
		 */
		String value(String cachePath, String key) {
			return clone.get(cachePath, key) == null ? null : new String(clone.get(cachePath, key).getBody());
		}
	}

	void startNotary(String extra) throws Exception {
		notaryPort = Nodes.freePort();
		// The notary starts with caches /c1 and /c2; passing null as the notary port leaves out
		// NotariesList, so it does not join another notary.
		new StandInNotary(new LoadConfig(Nodes.config(dir, "notary", notaryPort, null, "CACHES=/c1,/c2\n" + extra)));
	}

	@Test
	void aNewClientSynchronizes() throws Exception {
		startNotary("");
		Client first = new Client("first").synced("/c1", "/c2");
		assertTrue(first.callback.events.containsAll(List.of("cache /c1", "cache /c2")));
		first.clone.put("/c1", "a", "1".getBytes());
		first.clone.put("/c1", "b", "2".getBytes());
		// The notary numbers puts from 0, so the two puts take sequences 0 and 1, and sequence 1
		// means both have come back to the writer.
		Nodes.waitFor(() -> first.clone.getMemCache("/c1").getSequence() == 1, 5000, "the puts come back");

		Client second = new Client("second").synced("/c1", "/c2");
		assertEquals("1", second.value("/c1", "a"));
		assertEquals("2", second.value("/c1", "b"));
		// The second client had no part in the puts, so the values and the sequence reach it only
		// through the snapshot it gets on joining.
		assertEquals(1, second.clone.getMemCache("/c1").getSequence());
	}

	@Test
	void putsAndRemovesReachAnotherClient() throws Exception {
		startNotary("");
		Client writer = new Client("writer").synced("/c1");
		Client reader = new Client("reader").synced("/c1");
		List<String> told = new CopyOnWriteArrayList<>();
		// Records each put and removal the reader is told about for /c1, in the order they arrive,
		// for the final comparison with expected.
		assertTrue(reader.clone.addListnerForUpdate(new MemCacheCallback() {
			public String getCachePath() {
				return "/c1";
			}

			public void putData(String key, KMessage kMessage) {
				told.add("put " + key + "=" + new String(((KMsg) kMessage).getBody()));
			}

			public void removeData(String key) {
				told.add("remove " + key);
			}
		}));

		long putAt = System.currentTimeMillis();
		// The put carries a ttl of 2, so the notary schedules its removal two seconds later,
		// unless the key is put again before then.
		assertTrue(writer.clone.put("/c1", "door", "open".getBytes(), 2));
		Nodes.waitFor(() -> "open".equals(reader.value("/c1", "door")), 5000, "the put reaches the reader");
		assertEquals("2", reader.clone.get("/c1", "door").getProp("ttl"));
		List<String> expected = new ArrayList<>(List.of("put door=open"));
		// Twenty quick puts to one key, then its removal; the listener must see all of them in
		// this order.
		for (int i = 1; i <= 20; i++) {
			writer.clone.put("/c1", "counter", String.valueOf(i).getBytes());
			expected.add("put counter=" + i);
		}
		assertTrue(writer.clone.remove("/c1", "counter"));
		// The ttl removal is scheduled by the notary, and it is published after the counter
		// removal, so "remove door" comes last in the expected list.
		Nodes.waitFor(() -> reader.value("/c1", "door") == null, 5000, "the ttl expires the key on the reader");
		// The time is taken before the put, so an expiry earlier than two seconds would make the
		// elapsed time less than 2000.
		assertTrue(System.currentTimeMillis() - putAt >= 2000, "not before its ttl");
		Nodes.waitFor(() -> writer.value("/c1", "door") == null, 5000, "and on the writer");
		expected.addAll(List.of("remove counter", "remove door"));
		assertEquals(expected, told, "quick puts keep their order");
	}

	@Test
	void aRefusedPutSendsNothing() throws Exception {
		startNotary("");
		Client writer = new Client("writer").synced("/c1");
		// A key containing a space and "!", and a cache path the client does not hold, each make
		// put return false.
		assertFalse(writer.clone.put("/c1", "bad key!", "x".getBytes()));
		assertFalse(writer.clone.put("/unknown", "key", "x".getBytes()));
		assertTrue(writer.clone.put("/c1", "good", "x".getBytes()));
		Nodes.waitFor(() -> writer.value("/c1", "good") != null, 5000, "the good put comes back");
		// The pause leaves time for any other put to land; sequence 0 means the notary stored
		// exactly one put.
		Thread.sleep(300);
		assertEquals(0, writer.clone.getMemCache("/c1").getSequence(), "only the good put reached the notary");
		assertNull(writer.value("/c1", "bad key!"));
	}

	@Test
	void anAddedCacheIsHeldAndWritable() throws Exception {
		startNotary("");
		Client client = new Client("client").synced("/c1");
		// After the request, the notary creates /c3 and sends each subscriber a new cache list and
		// a snapshot of /c3. Asking again for the cache once the client holds it returns false.
		assertTrue(client.clone.addCacheRequest("/c3"));
		client.synced("/c3");
		assertTrue(client.callback.events.contains("cache /c3"));
		assertTrue(client.clone.put("/c3", "k", "v".getBytes()));
		Nodes.waitFor(() -> "v".equals(client.value("/c3", "k")), 5000, "the new cache takes puts");
		assertFalse(client.clone.addCacheRequest("/c3"));
	}

	@Test
	void aDeviceOutsideTheKeysFileIsRejected() throws Exception {
		Path allowedFolder = dir.resolve("allowed");
		// The key pair is written into the folder that config makes the FILES_PATH of the client
		// named "allowed". The keys file lists only that public key, so the stranger's key is not
		// found.
		RSAUtil.generateKeyPairFiles(allowedFolder.toString() + "/");
		Path keys = dir.resolve("keys");
		Files.writeString(keys, RSAUtil.readPublicKeyFromFile(allowedFolder.toString()) + "\n");
		startNotary("KEYS_FILE=" + keys + "\n");

		new Client("allowed").synced("/c1");
		Client stranger = new Client("stranger");
		Nodes.waitFor(() -> stranger.callback.events.contains("reject"), 10000, "onReject runs");
		Thread.sleep(300);
		// The rejected client holds no caches.
		assertEquals(0, stranger.clone.getCacheList().length);
	}

	@Test
	void aDroppedClientRejoinsAndCatchesUp() throws Exception {
		startNotary("");
		Client dropped = new Client("dropped").synced("/c1");
		Client writer = new Client("writer").synced("/c1");
		writer.clone.put("/c1", "before", "0".getBytes());
		Nodes.waitFor(() -> dropped.value("/c1", "before") != null, 5000, "both hold the first put");

		// The dropped client's single link to the notary; its session key is saved so it can be
		// compared after the rejoin.
		NioClient link = dropped.node.getClientsOfNotary().keySet().iterator().next();
		byte[] sessionKey = link.getSessionKey();
		link.disconnect();
		writer.clone.put("/c1", "during1", "1".getBytes());
		writer.clone.put("/c1", "during2", "2".getBytes());
		writer.clone.remove("/c1", "before");
		// With "before" at sequence 0, the two puts and the removal take 1, 2 and 3.
		Nodes.waitFor(() -> writer.clone.getMemCache("/c1").getSequence() == 3, 5000, "the writer's puts are stored");

		Nodes.waitFor(() -> "2".equals(dropped.value("/c1", "during2")) && "1".equals(dropped.value("/c1", "during1")), 10000,
				"the dropped client catches up");
		assertTrue(link.isJoined());
		assertArrayEquals(sessionKey, link.getSessionKey(), "a rejoin keeps the session key");
		// The removal of "before" reaches the returning client only as a kept removal sent in the
		// snapshot.
		assertNull(dropped.value("/c1", "before"), "a removal made while it was away reaches it");
		assertEquals(3, dropped.clone.getMemCache("/c1").getSequence());
		writer.clone.put("/c1", "after", "3".getBytes());
		Nodes.waitFor(() -> "3".equals(dropped.value("/c1", "after")), 5000, "publications follow again");
	}
}
