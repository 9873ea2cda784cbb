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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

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
			MemCache cache = caches.get(msg.getCachePath());
			if (cache != null) {
				synchronized (cache) {
					msg.setPrevious(cache.getHighestRemainingSequence());
					msg.setSequence(cache.getSequence() + 1);
					cache.storeLocal(msg, false);
					node.pubToSubscribers(msg.getCachePath(), msg);
				}
			}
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

	/** BEGINMEMCACHE (previous: the first sequence sent), the live entries, ENDMEMCACHE. */
	private void sendSnapshot(SocketChannel channel, String cachePath) {
		MemCache cache = caches.get(cachePath);
		if (cache == null) {
			return;
		}
		synchronized (cache) {
			node.sendToNode(channel, snapshotMessage(cachePath, "BEGINMEMCACHE", 0, cache.getLowestRemainingSequence(), new byte[0]));
			for (String key : cache.getKvqueue().values()) {
				KMsg entry = ((KMsg) cache.get(key)).dup();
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
