/*
 * STAND-IN: the notary program that serves clients is not part of this code. This small
 * replacement, built on the library's own Node in notary mode, answers what Clone sends, only so
 * that the client jobs can be run and tested. It keeps its caches in memory.
 */
package org.quateria.stubs;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quateria.cache.lib.KMsg;
import org.quateria.cache.lib.KProps;
import org.quateria.cache.lib.MemCache;
import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.kalimamq.nodelib.ServerCallback;

/**
 * Settings, beside LoadConfig's: CACHES, the comma-separated cache paths it starts with, and
 * KEYS_FILE, a file of the Base64 public keys allowed to join, one a line (without it, any device
 * may join).
 */
public class StandInNotary implements ServerCallback {

	private final Node node;
	private final Map<String, MemCache> caches = new ConcurrentHashMap<>();
	private final String keysFile;
	/** Per cache, the removal of each removed key until that key is put again; snapshots send them. */
	private final Map<String, Map<String, KMsg>> removals = new ConcurrentHashMap<>();
	private final ScheduledExecutorService expiries = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "stand-in ttl");
		thread.setDaemon(true);
		return thread;
	});

	public StandInNotary(LoadConfig config) throws IOException {
		keysFile = config.getProperties().getProperty("KEYS_FILE");
		node = new Node(config, true);
		for (String cachePath : config.getProperties().getProperty("CACHES", "").split(",")) {
			if (!cachePath.isEmpty()) {
				addCache(cachePath);
			}
		}
		node.connect(this, null, null);
	}

	public static void main(String[] args) throws IOException {
		new StandInNotary(new LoadConfig(args.length > 0 ? args[0] : "stubs/notary.properties"));
		System.out.println("stand-in notary listening");
	}

	private MemCache addCache(String cachePath) {
		node.getSubscribersMap().putIfAbsent(cachePath, new ConcurrentLinkedQueue<>());
		return caches.computeIfAbsent(cachePath, path -> new MemCache(path, node.getLogger()));
	}

	@Override
	public boolean publicKeyExist(String deviceId, String b64PublicKeyString, String serialId) {
		try {
			return keysFile == null || Files.readAllLines(Path.of(keysFile)).contains(b64PublicKeyString);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void putData(SocketChannel channel, KMessage kMessage) {
		KMsg msg = KMsg.setMessage(kMessage);
		switch (msg.getType()) {
		case 9: // subscribe: the channel receives the publications of every cache
			for (String cachePath : caches.keySet()) {
				subscribe(channel, cachePath);
			}
			break;
		case 10: // snapshot request: "cache,sequence,..." and bit 0 of frame 3 for all caches
			String[] request = new String(msg.getFrame(2)).split(",");
			if ((msg.getFrame(3)[0] & 1) == 1) {
				sendCacheList(channel);
				caches.keySet().forEach(cachePath -> sendSnapshot(channel, cachePath));
			} else {
				for (int i = 0; i < request.length; i += 2) {
					sendSnapshot(channel, request[i]);
				}
			}
			break;
		case 8: // put: the next sequence of its cache, then published
			store(msg);
			break;
		case 5: // request: addTable creates a cache that every subscriber then gets
			if (msg.getCachePath().equals("/Quateria_requests") && msg.getKey().equals("addTable")) {
				String cachePath = new String(msg.getBody(), KMsg.CHARSET);
				Set<SocketChannel> subscribers = new LinkedHashSet<>();
				node.getSubscribersMap().values().forEach(subscribers::addAll);
				addCache(cachePath);
				for (SocketChannel subscriber : subscribers) {
					subscribe(subscriber, cachePath);
					sendCacheList(subscriber);
					sendSnapshot(subscriber, cachePath);
				}
			}
			break;
		default:
		}
	}

	/** A put with an empty body is a removal; a put with a ttl above 0 is removed that many seconds later. */
	private void store(KMsg msg) {
		MemCache cache = caches.get(msg.getCachePath());
		if (cache == null) {
			return;
		}
		synchronized (cache) {
			msg.setPrevious(cache.getHighestRemainingSequence());
			msg.setSequence(cache.getSequence() + 1);
			cache.storeLocal(msg, false);
			node.pubToSubscribers(msg.getCachePath(), msg);
			Map<String, KMsg> removed = removals.computeIfAbsent(msg.getCachePath(), path -> new ConcurrentHashMap<>());
			if (msg.getBodySize() > 0) {
				removed.remove(msg.getKey());
			} else {
				removed.put(msg.getKey(), msg);
			}
		}
		String ttl = msg.getProp("ttl");
		if (msg.getBodySize() > 0 && ttl != null && ttl.matches("\\d+") && Long.parseLong(ttl) > 0) {
			long sequence = msg.getSequence();
			expiries.schedule(() -> expire(cache, msg.getKey(), sequence), Long.parseLong(ttl), TimeUnit.SECONDS);
		}
	}

	/** Removes the key as a client's remove would, unless it was put again since. */
	private void expire(MemCache cache, String key, long sequence) {
		synchronized (cache) {
			KMsg current = (KMsg) cache.get(key);
			if (current != null && current.getSequence() == sequence) {
				store((KMsg) new KMsg(0).getMessage(node.getDeviceId(), (byte) 8, cache.getCachePath(), key, new byte[0], new KProps("-1")));
			}
		}
	}

	private void subscribe(SocketChannel channel, String cachePath) {
		ConcurrentLinkedQueue<SocketChannel> subscribers = node.getSubscribersMap().get(cachePath);
		if (!subscribers.contains(channel)) {
			subscribers.add(channel);
		}
	}

	private KMsg snapshotMessage(String cachePath, String key, long sequence, long previous, byte[] body) {
		KMsg msg = new KMsg(sequence);
		msg.setPrevious(previous);
		msg.getMessage(node.getDeviceId(), (byte) 13, cachePath, key, body, new KProps());
		return msg;
	}

	private void sendCacheList(SocketChannel channel) {
		byte[] list = String.join(",", caches.keySet()).getBytes(KMsg.CHARSET);
		node.sendToNode(channel, snapshotMessage("", "QUATERIA_CACHE_LIST", 0, 0, list));
	}

	/**
	 * BEGINMEMCACHE (previous: the first sequence sent), the live entries and the kept removals in
	 * sequence order, ENDMEMCACHE.
	 */
	private void sendSnapshot(SocketChannel channel, String cachePath) {
		MemCache cache = caches.get(cachePath);
		if (cache == null) {
			return;
		}
		synchronized (cache) {
			TreeMap<Long, KMsg> entries = new TreeMap<>();
			for (String key : cache.getKvqueue().values()) {
				KMsg live = (KMsg) cache.get(key);
				entries.put(live.getSequence(), live);
			}
			removals.getOrDefault(cachePath, Map.of()).values().forEach(removal -> entries.put(removal.getSequence(), removal));
			node.sendToNode(channel, snapshotMessage(cachePath, "BEGINMEMCACHE", 0, entries.isEmpty() ? -1 : entries.firstKey(), new byte[0]));
			for (KMsg sent : entries.values()) {
				KMsg entry = sent.dup();
				entry.setType((byte) 13);
				node.sendToNode(channel, entry);
			}
			node.sendToNode(channel, snapshotMessage(cachePath, "ENDMEMCACHE", cache.getSequence(),
					cache.getHighestRemainingSequence(), new byte[0]));
		}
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
	public void nodeDisconnected(Node node) {
	}

	@Override
	public void nodeConnected(Node node) {
	}

	@Override
	public void onVoteDone(boolean won) {
	}
}
