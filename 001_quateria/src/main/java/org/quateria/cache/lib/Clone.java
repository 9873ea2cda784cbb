/*
 * Replicates a set of named key/value caches on a node that is fed by notary nodes. Writes leave
 * through put, which checks the key and cache and forwards a message to the notaries. Incoming
 * messages return through set, which handles the cache-list message, the snapshot begin/end
 * markers and ordinary updates. Ordinary updates go to managePendingLists; on a leader, it pairs
 * copies seen from the leader and from a client. storeData then applies them only in strict
 * sequence order and asks for a resync on any gap. Join callbacks count connected notaries, and
 * once all of them or a majority have joined, a background thread requests snapshots for every
 * cache.
 */
package org.quateria.cache.lib;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.MessageEvent;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Per-cache state lives in parallel maps keyed by cache id (cache, comparator, queue, syncing
 * flag); addCache fills all of them together.
 */
public class Clone implements DataStore {

	public static final int SERVER_TTL = 5000;
	private ConcurrentHashMap<String, KCache> memCaches;
	private ConcurrentHashMap<String, LinkedBlockingQueue<MessageEvent>> memCachesQueues;
	/**
	 * True for a cache from BEGINMEMCACHE until ENDMEMCACHE or a notary disconnect; while it is
	 * true, updates ready to store are parked in the cache's snapshot pending queue instead of
	 * being applied.
	 */
	private ConcurrentHashMap<String, Boolean> syncingKCaches;

	private ClonePreferences clonePreferences;

	/**
	 * Ordering for each cache's key map; BEGINMEMCACHE reapplies it to an empty map, and
	 * setCacheComparator replaces it.
	 */
	private ConcurrentHashMap<String, Comparator<String>> cacheComparators;
	private boolean isConnected = false;
	private String filesPath;
	/**
	 * Snapshot of the memCaches keys, rebuilt by updateCacheList on add and remove; setCacheList
	 * can also replace it directly.
	 */
	private String[] cacheList;
	/**
	 * Comma-joined cache ids, each with a trailing slash, built by setCacheList and read by
	 * subscribeAtRuntime.
	 */
	private String cachePaths = "";
	private static Logger logger;
	private int state;
	private CloneListener cloneListener;
	private Node node;
	private String[] notaries;
	/**
	 * Notary links that completed a join; onJoined increments it, and onConnectedChange decrements
	 * it when a notary connector drops.
	 */
	private AtomicInteger nbNotaryConnected = new AtomicInteger(0);
	private int minimumConnected = -1;
	/**
	 * Counts the notaries still expected; onJoined creates it lazily, and a notary disconnect sets
	 * it back to null so the next join starts a fresh count.
	 */
	private CountDownLatch notarysToBeConnected = null;
	/**
	 * Set by setSyncing; until then, a notary node does not start the resync waiter in onJoined.
	 */
	private AtomicBoolean notarySynchronized = new AtomicBoolean(false);

	private AuthManager authManager;
	/**
	 * setResyncing starts a waiter only while this is null, and the waiter clears it when it
	 * finishes.
	 */
	private Thread syncingThread;

	public Clone(final ClonePreferences clonePreferences, Node node) {
		setClonePreferences(clonePreferences);
		this.filesPath = clonePreferences.getLoadConfig().getFilesPath();
		logger = new Logger(this.filesPath);
		this.cacheComparators = new ConcurrentHashMap<String, Comparator<String>>();
		this.memCaches = new ConcurrentHashMap<String, KCache>();
		this.memCachesQueues = new ConcurrentHashMap<String, LinkedBlockingQueue<MessageEvent>>();
		this.syncingKCaches = node.getSyncingKCaches();
		this.node = node;
		// With 3 notaries, minimumConnected becomes ceil(4/2)=2; with 4 notaries, it becomes
		// ceil(5/2)=3.
		this.notaries = node.getNotariesList().split(",");
		nbNotaryConnected.set(0);
		// majority of the notary nodes needed before resyncing without all of them
		minimumConnected = (int) Math.ceil(((double) notaries.length + 1) / (double) 2);

		cacheList = new String[0];

	}

	/**
	 * put itself does not write to the local cache; it only sends the message to the notaries.
	 * Returns false when the key fails the pattern or the cache id is not in memCaches, and true
	 * once the message is sent.
	 */
	public boolean put(String cachePath, String key, byte[] body, KProps kprops) {
		// Anchored at both ends and case-insensitive, so every character of the key must be
		// allowed; an empty key fails because + needs at least one character.
		Pattern p = Pattern.compile("^[a-z0-9[ :.@+_-[/]]]+$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(key);
		if (!m.find()) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put key not accepted key=" + key);
			return false;
		}
		if (!this.memCaches.containsKey(cachePath)) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
					"put invalid cache path=" + cachePath + " or you are not allowed on this cache path");
			return false;
		}
		KMsg msg = new KMsg(0L);
		// Type byte 8 is the same type that storeData stamps on messages it applies.
		node.sendToNotaryNodes(msg.getMessage(node.deviceId, (byte) 8, cachePath, key, body, kprops));
		return true;
	}

	public boolean put(String cachePath, String key, byte[] body) {
		// "No ttl" is passed to KProps as the string -1, the same way the ttl overload passes its
		// number.
		return put(cachePath, key, body, new KProps("-1"));
	}

	public boolean put(String cachePath, String key, byte[] body, int ttl) {
		// An exception from building KProps or from put is logged and turned into false instead of
		// being propagated.
		try {
			return put(cachePath, key, body, new KProps(String.valueOf(ttl)));
		} catch (Exception e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid ttl=" + ttl);
			return false;
		}
	}

	public boolean remove(String cachePath, String key) {
		// Removal is a put with an empty body, so it goes through the same validation and notary
		// path.
		return put(cachePath, key, "".getBytes());
	}

	/**
	 * Starts the background waiter only when none exists; calls made while one is waiting are
	 * ignored. The waiter waits up to two minutes on the latch. If the latch reaches zero, all
	 * caches are resynced; otherwise they are resynced only when at least minimumConnected
	 * notaries have joined, and with fewer nothing is requested.
	 */
	public synchronized void setResyncing(final String cacheList, final boolean isNotaryNode) {
		if (syncingThread == null) {
			syncingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// wait up to 2 minutes for all notaries, otherwise resync if a majority is connected
						if (notarysToBeConnected.await(2, TimeUnit.MINUTES)) {
							resyncCaches(cacheList, true, isNotaryNode);
						} else {
							if (nbNotaryConnected.get() >= minimumConnected) {
								resyncCaches(cacheList, true, isNotaryNode);
							}
						}
					} catch (Exception e) {
						// An interrupt from onConnectedChange during the wait ends up here; the
						// reference is cleared so a later join can start a new waiter.
						logger.log_srvMsg("NodeLib", "Clone", Logger.ERR,
								"setResyncing Exception cacheList=" + cacheList + " isNotaryNode=" + isNotaryNode);
						logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
						if (syncingThread == Thread.currentThread()) syncingThread = null;
						Thread.currentThread().interrupt();
					}
					// Guarded by identity, so a thread clears the reference only while the
					// reference still points to that thread.
					if (syncingThread == Thread.currentThread()) syncingThread = null;
				}
			});
			syncingThread.start();
		}
	}

	/**
	 * Requests snapshots for every listed cache, then marks the notaries synchronized, which lets
	 * onJoined start resync waiters on a notary node.
	 */
	public synchronized void setSyncing(final boolean isNotaryNode) {
		resyncCaches(getCacheListStr(), true, isNotaryNode);
		this.notarySynchronized.set(true);
	}

	/**
	 * Builds a snapshot index of cache,sequence pairs and asks the notaries for it: caches a at
	 * sequence 5 and b at 12 give "a,5,b,12,". A cache already syncing is skipped and forces
	 * snapshotForAllCaches to false. The request is still sent when cacheList is empty or every
	 * cache was skipped, with an empty index.
	 */
	public synchronized void resyncCaches(String cacheList, boolean snapshotForAllCaches, boolean isNotaryNode) {
		try {
			{
				String snapInd = "";
				if (!cacheList.equals("")) {
					for (String v : cacheList.split(",")) {
						if (syncingKCaches.containsKey(v) && syncingKCaches.get(v)) {
							logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "resyncCaches " + v + " is already syncing");
							snapshotForAllCaches = false;
							continue;
						}

						MemCache memCache = (MemCache) getMemCaches().get(v);
						// Both pairing lists of the cache are emptied before its sequence is
						// recorded in the request.
						memCache.getClientPending().clear();
						memCache.getLeaderPending().clear();
						snapInd += v + "," + memCache.getSequence() + ",";
					}

				}

				node.getSnapshotFromNotaryNodes(snapInd, snapshotForAllCaches, isNotaryNode);
			}

		} catch (InterruptedException e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR,
					"resyncCaches InterruptedException cacheList=" + cacheList + " snapshotForAllCaches"
							+ snapshotForAllCaches + " isNotaryNode=" + isNotaryNode);
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			// Restores the interrupt flag after logging so the calling thread can still see it.
			Thread.currentThread().interrupt();

		}
	}

	/**
	 * Splits on any character of delimiter; the tokenizer does not return delimiters, so empty
	 * fields are dropped. For example, "a,,b," yields {"a","b"} and an empty string yields an
	 * empty array.
	 */
	public String[] cutString(String string, String delimiter) {
		ArrayList<String> strings = new ArrayList<String>();
		boolean previousWasADelimiter = true;
		StringTokenizer st = new StringTokenizer(string, delimiter);
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equals(delimiter)) {
				if (previousWasADelimiter) {
					token = "";
				} else {
					token = null;
				}
				previousWasADelimiter = true;
			} else {
				previousWasADelimiter = false;
			}
			if (token != null) {
				strings.add(token);
			}
		}
		return (String[]) strings.toArray(new String[0]);
	}

	@Override
	public void destroy() {
		this.close();
	}

	@Override
	public void close() {
		for (KCache memCache : memCaches.values()) {
			memCache.destroy();
		}
		this.memCaches.clear();

	}

	@Override
	public void setMemCaches(ConcurrentHashMap<String, KCache> memCaches) {
		this.memCaches = memCaches;
	}

	@Override
	public ConcurrentHashMap<String, KCache> getMemCaches() {
		return this.memCaches;
	}

	@Override
	public KCache getMemCache(String cacheId) {
		return memCaches.get(cacheId);
	}

	@Override
	public synchronized void addCache(String cacheId) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : " + cacheId);
		MemCache memCache = new MemCache(cacheId, logger);
		this.memCaches.put(cacheId, memCache);
		this.cacheComparators.put(cacheId, new CacheComparator());
		this.memCachesQueues.put(cacheId, new LinkedBlockingQueue<MessageEvent>());
		this.syncingKCaches.put(cacheId, false);
		if (!node.subscribersMap.containsKey(cacheId)) {
			node.subscribersMap.put(cacheId, new ConcurrentLinkedQueue<>());
		}
		updateCacheList();
		if (node.getClientCallBack() != null) {
			node.getClientCallBack().onNewCache(cacheId);
		}
	}

	/**
	 * Adds each cache named in cachePaths that is missing, subscribes to the notaries, then
	 * requests a snapshot of every cache from its current sequence. The ids come from cachePaths,
	 * so each keeps the trailing slash that setCacheList appended, e.g. "a/".
	 */
	public void subscribeAtRuntime() throws InterruptedException {
		for (String cache : cachePaths.split(",")) {
			if (memCaches.get(cache) == null) {
				addCache(cache);
			}
		}
		node.subscribeToNotaryNodes();

		String snapInd = "";
		// After the addCache calls, cacheList holds every key of memCaches.
		for (String v : getCacheList()) {
			MemCache memCache = (MemCache) getMemCaches().get(v);
			snapInd += v + "," + memCache.getSequence() + ",";
		}
		node.getSnapshotFromNotaryNodes(snapInd, true, false);
	}

	private void updateCacheList() {
		// Entry order follows ConcurrentHashMap iteration, not insertion order.
		cacheList = new String[this.memCaches.size()];
		int i = 0;
		for (Map.Entry<String, KCache> pair : this.memCaches.entrySet()) {
			cacheList[i] = pair.getKey();
			i++;
		}
	}

	@Override
	public String removeMemCache(String cacheId) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "removeMemCache : " + cacheId);
		this.memCaches.remove(cacheId);
		updateCacheList();
		return "OK";
	}

	@Override
	public void setCacheComparator(Comparator<String> cacheComparator, String cachePath) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator cachePath=" + cachePath);
		if (this.memCaches != null) {
			MemCache memCache = (MemCache) this.memCaches.get(cachePath);
			ConcurrentSkipListMap<String, KMsg> kvmap = new ConcurrentSkipListMap<String, KMsg>(cacheComparator);
			if (memCache != null) {
				if (memCache.kvmap.size() > 0) {
					for (Map.Entry<String, KMsg> entry : memCache.getKvmap().entrySet()) {
						KMsg msg = entry.getValue();
						kvmap.put(msg.getKey(), msg);
					}
				}
				memCache.setKvmap(kvmap);
			}
			this.cacheComparators.put(cachePath, cacheComparator);
		}
	}

	@Override
	public String set(String cacheId, KMessage kMsg, boolean receivedFromLeader, boolean isLeader) {
		KMsg msg = KMsg.setMessage(kMsg);
		String key = msg.getKey();
		long sequence = msg.getSequence();

		MemCache memCache = null;
		if (cacheId != null && !"".equals(cacheId)) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set cachePath=" + cacheId + " MemCache NOT NULL");
			memCache = (MemCache) getMemCache(cacheId);
		} else {
			// QUATERIA_CACHE_LIST is the only message accepted without a cache path. Its body is a
			// comma-separated list of cache ids, and the missing ones are added.
			if (key.equals("QUATERIA_CACHE_LIST")) {
				// the cache list message carries no cache path
			} else {
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "set cachePath=" + cacheId + " MemCache NULL");
				return "NOK";
			}
		}

		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"set cachedId= " + cacheId + " key=" + key + " sequence=" + sequence);

		switch (key) {
		case "QUATERIA_CACHE_LIST": {
			// The body is decoded with the platform charset; with body "a,b" and a already
			// present, only b is added.
			String cacheListBody = new String(msg.getBody());
			for (String v : cacheListBody.split(",")) {
				MemCache v_memCache = (MemCache) getMemCache(v);
				if (v_memCache == null) {
					logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "QUATERIA_CACHE_LIST add cache " + v);
					addCache(v);
				}
			}
			break;
		}
		case "BEGINMEMCACHE": {
			// A snapshot for an unknown cache creates the cache first.
			if (memCache == null) {
				addCache(cacheId);
				memCache = (MemCache) getMemCache(cacheId);
			}
			this.syncingKCaches.put(cacheId, true);
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set received BEGINMEMCACHE cachePath=" + cacheId);

			if (memCache != null) {
				// Only an empty map is replaced, so switching to the stored comparator never drops
				// entries.
				if ((memCache.kvmap.size() == 0) && (this.cacheComparators.containsKey(cacheId))) {
					memCache.kvmap = new ConcurrentSkipListMap<String, KMsg>(this.cacheComparators.get(cacheId));
				}

				if (!isLeader) {
					// Sets the local sequence to previous-1, so storeData next expects exactly
					// previous. With sequence 10 and previous 10, it becomes 9. A previous of -1,
					// or one below the current sequence, leaves the sequence unchanged.
					if ((msg.getPrevious() != -1) && (msg.getPrevious() >= memCache.getSequence())) {
						memCache.setSequence(msg.getPrevious() - 1);
					}

					logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
							"set received BEGINMEMCACHE sequence=" + sequence + " previous=" + msg.getPrevious()
									+ " memCache.sequence=" + memCache.getSequence());
				}
			} else {
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cacheId);
			}

			break;
		}
		case "ENDMEMCACHE": {
			if (memCache != null) {

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
						"set ENDMEMCACHE cachePath=" + cacheId + " HighestRemainingSequence="
								+ memCache.getHighestRemainingSequence() + " msg sequence=" + msg.getSequence() + " msg previous ="
								+ msg.getPrevious());

				// The snapshot counts as complete only when the highest sequence the cache holds
				// equals the marker's previous; otherwise the cache is resynced.
				if (memCache.getHighestRemainingSequence() == msg.getPrevious()) {
					if (node.getClientCallBack() != null) {
						node.getClientCallBack().onCacheSynchronized(cacheId);
					}

					logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
							"set ENDMEMCACHE SEQ_OK cachePath=" + cacheId + " memCache.sequence=" + memCache.getSequence()
									+ " memCache.getHighestRemainingSequence()=" + memCache.getHighestRemainingSequence()
									+ " sequence=" + msg.getSequence() + " lastChecksum=" + Arrays.toString(msg.getBody()));

					if (!isLeader) {
						// A non-leader adopts the end marker's sequence as its current sequence.
						memCache.setSequence(msg.getSequence());
					}

					this.syncingKCaches.put(memCache.getCachePath(), false);
					// replay the messages received while the snapshot was in progress
					ConcurrentLinkedQueue<KMessage> snapshotPending = memCache.getSnapshotPending();
					// Each parked message is removed and applied only if it is newer than the
					// current sequence. storeData still requires it to be exactly the next one, so
					// a gap starts another resync.
					for (KMessage kmsg : snapshotPending) {
						memCache.removeSnapshotPending(kmsg);
						logger.log_srvMsg("NodeLib", "Imp", Logger.INFO,
								"seq=" + KMsg.setMessage(kmsg).getSequence() + " memCache.seq="
										+ memCache.getSequence() + " key=" + KMsg.setMessage(kmsg).getKey());
						if (KMsg.setMessage(kmsg).getSequence() > memCache.getSequence()) {
							storeData(cacheId, KMsg.setMessage(kmsg), isLeader, memCache);
						}
					}

				} else {
					logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
							"set ENDMEMCACHE STATE_RE_SYNCING cachePath=" + cacheId + " memCache.sequence="
									+ memCache.getSequence() + " memCache.getHighestRemainingSequence()="
									+ memCache.getHighestRemainingSequence() + " sequence=" + msg.getSequence() + " previous="
									+ msg.getPrevious());
					// The flag is cleared first so that resyncCaches does not skip this cache as
					// already syncing.
					this.syncingKCaches.put(memCache.getCachePath(), false);
					resyncCaches(cacheId, false, isLeader);

				}
			} else {
				logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cacheId);
			}

			break;
		}

		default: {
			managePendingLists(cacheId, msg, receivedFromLeader, isLeader, memCache);

			break;
		}

		}

		return "OK";
	}

	/**
	 * Decides whether an update is ready to store. A snapshot response (type 13) from a client is
	 * parked in client pending. From the leader, it is applied if newer than the cache sequence
	 * and dropped otherwise. For other types, a non-leader stores at once. A leader keeps
	 * whichever copy arrived first in the matching pending list until the other copy arrives; type
	 * 14 from the leader is stored without pairing.
	 */
	public void managePendingLists(String cacheId, KMsg msg, boolean receivedFromLeader, boolean isLeader,
			MemCache memCache) {
		if (memCache == null) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cacheId);
			return;
		}
		if (msg.getType() == 13) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"storeData SNAPSHOTRESP cachedId=" + cacheId + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
			if (!receivedFromLeader) {
				msg.setType((byte) 8);
				memCache.getClientPending().add(msg);
				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData add pending cachePath=" + cacheId
						+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());

				return;
			}
			msg.setType((byte) 8);
			// Sequences at or below the cache's current one fall through and are dropped.
			if (msg.getSequence() > memCache.getSequence()) {

				if (isLeader) {
					storeData(cacheId, msg, isLeader, memCache);
				} else {
					// A non-leader writes snapshot entries with storeLocal directly, without
					// storeData's exact-next check.
					memCache.storeLocal(msg, true);
				}
				return;
			}
		} else {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"PUB cachedId=" + cacheId + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
			// a leader stores a message only once it was seen both from the leader and from a client
			boolean store = false;
			if (!isLeader) {
				store = true;
			} else {
				if (receivedFromLeader) {
					if (msg.getType() != 14) {
						if (!memCache.wasClientPending(msg)) {
							memCache.getLeaderPending().add(msg);
						} else {
							memCache.removeClientPending(msg);
							store = true;
						}
					} else {
						store = true;
					}
				} else {
					if (!memCache.wasLeaderPending(msg)) {

						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
								"storeData msg was NOT pending fromLeader= " + receivedFromLeader + " cachePath=" + cacheId
										+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());
						memCache.getClientPending().add(msg);

					} else {
						// From here on, msg is the message returned by removeLeaderPending.
						msg = memCache.removeLeaderPending(msg);
						store = true;
					}
				}
			}
			if (store) {
				
				// During a snapshot, ready updates are parked here and replayed by ENDMEMCACHE.
				if (!syncingKCaches.get(cacheId)) {
					storeData(cacheId, msg, isLeader, memCache);
				} else {
					memCache.getSnapshotPending().add(msg);
				}
			}

		}

	}

	/**
	 * Applies a message only when its sequence is exactly one past the cache's. With cache
	 * sequence 41, message 42 is applied, while 43 or 41 clears the snapshot pending queue and
	 * resyncs this cache. A leader passes the message to the listener and the auth manager instead
	 * of writing it; a non-leader writes it with storeLocal.
	 */
	public void storeData(String cacheId, KMsg msg, boolean isLeader, MemCache memCache) {
		msg.setType((byte) 8);
		if (msg.getSequence() == memCache.getSequence() + 1) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"storeData msg was pending cachePath=" + cacheId + " key=" + msg.getKey() + " sequence="
							+ msg.getSequence());
			if (isLeader) {
				if (cloneListener != null) {
					cloneListener.onSet(msg);
				}
				// Called without a null check, so a leader needs setAuthManager before any update
				// is stored.
				authManager.handleAutorisationChange(msg);

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
						"storeData CRC OK remove pending cachePath=" + cacheId + " key=" + msg.getKey() + " sequence="
								+ msg.getSequence());
			} else {
				memCache.storeLocal(msg, true);
			}
		} else {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR,
					"set ERR SEQ cachePath=" + cacheId + " sequence=" + msg.getSequence() + " previous="
							+ msg.getPrevious() + " memCache.sequence=" + memCache.getSequence()
							+ " memCache.last=" + memCache.getHighestRemainingSequence() + " key=" + msg.getKey());
			memCache.getSnapshotPending().clear();
			if (node != null) {
				resyncCaches(cacheId, false, isLeader);
			}
		}
	}

	@Override
	public KMsg get(String cacheId, String key) {
		KMsg value = null;
		MemCache memCache = (MemCache) getMemCache(cacheId);
		if (memCache != null) {
			Map<String, KMsg> msgs = (Map<String, KMsg>) memCache.getKvmap();
			value = (KMsg) msgs.get(key);
			return value;
		}
		return null;
	}

	@Override
	public boolean isConnected() {
		return this.isConnected;
	}

	public ClonePreferences getClonePreferences() {
		return this.clonePreferences;
	}

	public void setClonePreferences(ClonePreferences clonePreferences) {
		this.clonePreferences = clonePreferences;
	}

	@Override
	public String[] getCacheList() {
		return this.cacheList;
	}

	@Override
	public void setCacheList(String[] cacheList) {
		this.cacheList = cacheList;
		this.cachePaths = "";
		for (String v : cacheList)
			this.cachePaths += (v + "/,");
	}

	/**
	 * {"a","b"} gives "a,b"; an empty list gives an empty string.
	 */
	public String getCacheListStr() {
		String cacheListStr = "";
		for (String v : cacheList) {
			if (cacheListStr.isEmpty()) {
				cacheListStr = v;
			} else {
				cacheListStr += "," + v;
			}
		}
		return cacheListStr;
	}

	public void setCacheListStr(String str) {
		setCacheList(cutString(str, ","));
	}

	/**
	 * Attaches the callback to the cache named by its cache path; returns false when no such cache
	 * exists.
	 */
	public boolean addListnerForUpdate(MemCacheCallback memCacheCallback) {
		if (memCaches.containsKey(memCacheCallback.getCachePath())) {
			memCaches.get(memCacheCallback.getCachePath()).setCacheCallback(memCacheCallback);
			return true;
		}
		return false;
	}

	@Override
	public synchronized void onConnectedChange(AtomicBoolean connect, NioClient connector, boolean isNotaryNode) {
		if (connect.get()) {
			try {
				node.joinReq(connector);
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);

			}
		} else {
			if (connector != null && node.getClientsOfNotary().get(connector)) {
				nbNotaryConnected.decrementAndGet();
				logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
						"onConnectedChange decrementAndGet nbNotaryConnected.get()=" + nbNotaryConnected.get()
								+ " node.getClientsOfNotary().size()=" + node.getClientsOfNotary().size());
				notarysToBeConnected = null;
				for (Map.Entry<String, Boolean> pair : this.syncingKCaches.entrySet()) {
					pair.setValue(false);
				}
				if(syncingThread != null){
					syncingThread.interrupt();
				}
			}
		}
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"onConnectedChange connected=" + connect.get() + " actual state=" + this.state + " nbNotaryConnected.get()="
						+ nbNotaryConnected.get());
	}

	/**
	 * Subscribes the joined host. If there is no latch, it creates one counting the notaries not
	 * yet joined: 3 notaries with 1 joined gives 2. On a non-notary node, or after setSyncing, it
	 * starts the resync waiter before counting this join; the waiter sees this join through the
	 * latch.
	 */
	public synchronized void onJoined(SocketChannel host, boolean isNotaryNode) {
		node.subscribe(host);
		if (notarysToBeConnected == null) {
			notarysToBeConnected = new CountDownLatch(notaries.length - nbNotaryConnected.get());
		}
		if(!node.isNotaryNode() || notarySynchronized.get()){			
			logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
					"onConnectedChange notarysToBeConnected.count=" + notarysToBeConnected.getCount() + " nbNotaryConnected.get()=" + nbNotaryConnected.get());
			setResyncing(getCacheListStr(), isNotaryNode);			
		}		
		nbNotaryConnected.incrementAndGet();
		notarysToBeConnected.countDown();
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
				"onConnectedChange incrementAndGet nbNotaryConnected.get()=" + nbNotaryConnected.get()
						+ " node.getClientsOfNotary().size()=" + node.getClientsOfNotary().size());
	}

	public ConcurrentHashMap<String, LinkedBlockingQueue<MessageEvent>> getMemCachesQueues() {
		return memCachesQueues;
	}

	public String getCachePaths() {
		return cachePaths;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return this.state;
	}

	public void setCloneListener(CloneListener cloneListener) {
		this.cloneListener = cloneListener;
	}

	public CloneListener getCloneListener() {
		return cloneListener;
	}

	/**
	 * Receives each in-order update that a leader applies in storeData.
	 */
	public static interface CloneListener {
		void onSet(KMsg msg);
	}

	public void setAuthManager(AuthManager authManager) {
		this.authManager = authManager;
	}

	public AuthManager getAuthManager() {
		return authManager;
	}

	/**
	 * Called by storeData for each in-order update applied on a leader.
	 */
	public static interface AuthManager {
		void handleAutorisationChange(KMsg msg);
	}

}
