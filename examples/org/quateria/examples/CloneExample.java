/*
 * Runs a client against the notary named in a properties file. It builds a Node and a Clone from
 * the same file, then connects with a callback that records each synchronized cache path. It polls
 * until every cache the clone lists has synchronized, then puts three keys into the first cache,
 * waits for that cache's sequence to advance by three and reads the keys back. It then removes one
 * key, waits until that key reads as null, and prints the remaining entries with their sequences.
 * Every wait goes through waitFor, which ends the process with status 1 when its condition doesn't
 * hold in time.
 */
package org.quateria.examples;

import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.quateria.cache.lib.Clone;
import org.quateria.cache.lib.ClonePreferences;
import org.quateria.cache.lib.KMsg;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.ClientCallback;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;

/**
 * A client of the library: joins the notary of its properties file, waits for its caches, puts a
 * few keys, reads them back, removes one and prints the cache.
 */
public class CloneExample {

	public static void main(String[] args) throws Exception {
		// The first argument, when given, replaces the default path; Node and Clone both read this
		// one file.
		String propertiesFile = args.length > 0 ? args[0] : "examples/client.properties";
		Node node = new Node(new LoadConfig(propertiesFile));
		Clone clone = new Clone(new ClonePreferences(propertiesFile), node);
		// A concurrent set, so the callback can add paths while waitFor keeps reading it from the
		// main thread.
		Set<String> synchronizedCaches = ConcurrentHashMap.newKeySet();

		node.connect(new ClientCallback() {
			public void onConnectionChanged(int status, NioClient nioClient) {
				System.out.println("connection " + (status == Node.CLIENT_STATUS_CONNECTED ? "up" : "down"));
			}

			public void onNewVersion(int majver, int minver) {
				System.out.println("notary speaks version " + majver + "." + minver);
			}

			public void putRequestData(SocketChannel channel, KMessage kMessage) {
				System.out.println("request data received");
			}

			public void onReject(SocketChannel channel) {
				System.out.println("rejected by the notary");
			}

			public void onNewCache(String cachePath) {
				System.out.println("new cache " + cachePath);
			}

			public void onCacheSynchronized(String cachePath) {
				System.out.println("cache synchronized " + cachePath);
				// Only this callback feeds the set that the first wait checks.
				synchronizedCaches.add(cachePath);
			}
		}, clone);

		// The isEmpty test stops the wait from passing at once: containsAll of an empty cache list
		// is true.
		waitFor(() -> !synchronizedCaches.isEmpty() && synchronizedCaches.containsAll(Arrays.asList(clone.getCacheList())));
		String cachePath = clone.getCacheList()[0];
		// Taken before the puts, so the wait below can count three new sequences: from 10 it ends
		// at 13 or more.
		long sequence = clone.getMemCache(cachePath).getSequence();

		clone.put(cachePath, "temperature", "21.5".getBytes());
		clone.put(cachePath, "humidity", "40".getBytes());
		clone.put(cachePath, "pressure", "1013".getBytes());
		// each put comes back from the notary at the cache's next sequence
		waitFor(() -> clone.getMemCache(cachePath).getSequence() >= sequence + 3);
		for (String key : new String[] { "temperature", "humidity", "pressure" }) {
			System.out.println("get " + key + " = " + new String(clone.get(cachePath, key).getBody()));
		}

		clone.remove(cachePath, "humidity");
		// Removal also goes through the notary, so its effect is polled for rather than assumed.
		waitFor(() -> clone.get(cachePath, "humidity") == null);
		System.out.println("removed humidity");

		System.out.println("cache " + cachePath + ":");
		for (Map.Entry<String, KMessage> entry : clone.getMemCache(cachePath).getKvmap().entrySet()) {
			// The map is typed as KMessage, but its entries are read as KMsg for their body and
			// sequence.
			KMsg msg = (KMsg) entry.getValue();
			System.out.println("  " + entry.getKey() + " = " + new String(msg.getBody()) + " (sequence " + msg.getSequence() + ")");
		}
		// Ends the process even while the node's own threads are still running.
		System.exit(0);
	}

	/**
	 * Tests the condition up to 200 times with 100 ms sleeps, about 20 seconds, then once more
	 * after the loop. A condition that became true during the last sleep still passes; otherwise
	 * the process prints a message and exits with status 1.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		if (!condition.getAsBoolean()) {
			System.out.println("no answer from the notary");
			System.exit(1);
		}
	}
}
