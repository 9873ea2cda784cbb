/*
 * Keeps a local replica of named caches in step with a set of notary nodes, applying updates
 * strictly in sequence order. Cache messages enter through set: BEGINMEMCACHE and ENDMEMCACHE
 * frame a snapshot, and while a cache's syncing flag is set, updates wait in its snapshot-pending
 * queue. All other messages go through managePendingLists, which in live mode waits for both the
 * notary's copy and the client's copy of an update before storeData applies it. storeData accepts
 * only the next sequence number; for any other it asks the node for a fresh snapshot through
 * resyncCaches, which sends each cache path with its current sequence. onConnectedChange counts
 * notary connections and, once all of them or a majority are up, runs a background resync; the
 * syncing flag map is shared with the Node.
 */
package org.quateria.cache.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.MessageEvent;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

public class Clone implements DataStore {

	public static final int SERVER_TTL = 5000;

	/**
	 * Cache path to cache; every value is cast to MemCache elsewhere in this class, so only
	 * MemCache instances can be held here.
	 */
	private ConcurrentHashMap<String, KCache> memCaches;
	/**
	 * One queue per cache, registered with the node worker in addCache as that cache's message
	 * consumer.
	 */
	private ConcurrentHashMap<String, BlockingQueue<MessageEvent>> memCachesQueues;
	/**
	 * Taken from the Node, so the per-cache flags written here are the map the node sees; true
	 * from BEGINMEMCACHE until ENDMEMCACHE or a notary disconnect.
	 */
	private ConcurrentHashMap<String, Boolean> syncingCaches;

	private ClonePreferences clonePreferences;

	/**
	 * Comparator applied when BEGINMEMCACHE rebuilds the key map of an empty cache.
	 */
	private ConcurrentHashMap<String, Comparator<String>> cacheComparators;
	private boolean ready = false;
	private String filesPath;
	/**
	 * Names as last rebuilt by updateCacheList or given to setCacheList; setMemCaches does not
	 * refresh it.
	 */
	private String[] cacheList;
	/**
	 * Comma-separated names each followed by a slash, built by setCacheList and read by
	 * subscribeAtRuntime.
	 */
	private String cachePaths = "";
	/**
	 * Static but assigned in the constructor, so each new Clone replaces the logger for every
	 * instance.
	 */
	private static Logger logger;
	private int state;
	private CloneListener cloneListener;
	private Node node;

	private String notaries[];
	private AtomicInteger nbNotaryConnected = new AtomicInteger(0);
	/**
	 * Smallest strict majority of the notaries, computed in the constructor.
	 */
	private int majority = -1;
	/**
	 * Counts notaries still expected in the current connection round; null until the first connect
	 * and again after each disconnect.
	 */
	private CountDownLatch notariesToBeConnected = null;

	/**
	 * Set by setSyncing; lets a notary node also resync when a notary connects.
	 */
	private AtomicBoolean syncing = new AtomicBoolean(false);

	private AuthManager authManager;

	/**
	 * At most one background resync runs at a time; the thread clears this field when it ends.
	 */
	private Thread resyncThread;

	public Clone(ClonePreferences clonePreferences, Node node) {

		this.setClonePreferences(clonePreferences);

		this.filesPath = clonePreferences.getLoadConfig().getFilesPath();

		logger = new Logger(filesPath);
		cacheComparators = new ConcurrentHashMap<>();
		memCaches = new ConcurrentHashMap<String, KCache>();
		memCachesQueues = new ConcurrentHashMap<String, BlockingQueue<MessageEvent>>();
		syncingCaches = node.getSyncingKCaches();
		this.node = node;
		this.notaries = node.getNotariesList().split(",");
		nbNotaryConnected.set(0);
		// ceil((n+1)/2): 3 notaries give 2, 4 notaries give 3.
		majority = (int) Math.ceil((notaries.length + 1) / (double) 2);
		cacheList = new String[0];

	}

	/**
	 * Starts one background thread, unless one is already running, that waits up to two minutes
	 * for the latch to reach zero and then resyncs the given caches with force on. If the wait
	 * times out it still resyncs when the connected count meets the majority, and otherwise does
	 * nothing. The latch must already exist, as onConnectedChange ensures before calling; an
	 * interrupt from a disconnect ends the wait through the catch block.
	 */
	public synchronized void setResyncing(final String cacheListStr, final boolean live) {

		if (resyncThread == null) {
			resyncThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						if (notariesToBeConnected.await(2, TimeUnit.MINUTES)) {
							resyncCaches(cacheListStr, true, live);
						} else if (nbNotaryConnected.get() >= majority) {
							resyncCaches(cacheListStr, true, live);
						}
					} catch (Exception e) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
						resyncThread = null;
						Thread.currentThread().interrupt();
					}
					resyncThread = null;
				}
			});
			resyncThread.start();
		}

	}

	/**
	 * Resyncs every listed cache, then sets the flag so later connections also resync on a notary
	 * node.
	 */
	public synchronized void setSyncing(boolean live) {
		resyncCaches(this.getCacheListStr(), true, live);
		syncing.set(true);
	}

	/**
	 * Builds a body of path and current sequence pairs, each followed by a comma (caches a at 5
	 * and b at 0 give a,5,b,0,) and asks the node for snapshots. Unknown paths are skipped; an
	 * empty body is still sent.
	 */
	public synchronized void resyncCaches(String cachePaths, boolean force, boolean live) {
		try {
			String resyncBody = "";
			if (!cachePaths.equals("")) {
				for (String cachePath : cachePaths.split(",")) {
					
					// A cache already syncing is left out, and force is turned off for the whole
					// request because the flag is only read after the loop.
					if(syncingCaches.containsKey(cachePath) && syncingCaches.get(cachePath)) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "resyncCaches " + cachePath + " is already syncing");
						force = false;
					}else if (this.getMemCaches().get(cachePath) != null) {
						MemCache memCache = (MemCache) this.getMemCaches().get(cachePath);
						// Both pending lists are emptied, so copies still waiting for their
						// partner from before the snapshot are dropped.
						memCache.getClientPending().clear();
						memCache.getLeaderPending().clear();
						resyncBody += cachePath + ",";
						resyncBody += memCache.getSequence() + ",";
					}
						
				}
			}
			node.getSnapshotFromNotaryNodes(resyncBody, force, live);
		} catch (InterruptedException e) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
		}
	}

	/**
	 * StringTokenizer never returns empty tokens, so runs of delimiters collapse: a,,b gives [a,
	 * b], and an empty phrase gives an empty array.
	 */
	public String[] cutString(String phrase, String delimiter) {
		ArrayList<String> temp = new ArrayList<String>();
		boolean value = true; // whether the previous token was a delimiter
		// to get words divided by only one delimiter
		StringTokenizer sToken = new StringTokenizer(phrase, delimiter);
		while (sToken.hasMoreTokens()) {
			String w = sToken.nextToken();
			if (w.equals(delimiter)) {
				w = value ? "" : null;
				value = true;
			} else {
				value = false;
			}
			if (w != null) {
				temp.add(w);
			}
		}

		return temp.toArray(new String[0]);

	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public void close() {

		// Each cache is destroyed before the map is cleared; cacheList is not rebuilt here.
		for (KCache memCache : memCaches.values()) {
			memCache.destroy();
		}
		memCaches.clear();

	}

	@Override
	public void setMemCaches(ConcurrentHashMap<String, KCache> memCaches) {
		// Replaces the map wholesale; cacheList, queues and syncing flags are not changed to
		// match.
		this.memCaches = memCaches;
	}

	@Override
	public ConcurrentHashMap<String, KCache> getMemCaches() {
		return memCaches;
	}

	@Override
	public KCache getMemCache(String cachePath) {
		return memCaches.get(cachePath);
	}

	@Override
	public void addCache(String cacheId) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : " + cacheId);
		MemCache memCache = new MemCache(cacheId, logger);
		
		memCaches.put(cacheId, memCache);
		cacheComparators.put(cacheId, new CacheComparator());
		memCachesQueues.put(cacheId, new LinkedBlockingQueue<MessageEvent>());
		syncingCaches.put(cacheId, false);
		node.getNodeWorker().addMessageConsumer(cacheId, memCachesQueues.get(cacheId));
		updateCacheList();
		if(node.getClientCallBack()!= null) {
			node.getClientCallBack().onNewCache(cacheId);
		}
	}
	
	/**
	 * Creates any cache named in cachePaths that is missing (names keep the slash added by
	 * setCacheList), subscribes to the notaries, then requests snapshots for every listed cache
	 * with force on and live off. Unlike resyncCaches, it neither clears pending lists nor skips
	 * caches that are syncing.
	 */
	public void subscribeAtRuntime() throws InterruptedException {
		for (String cachePath : this.cachePaths.split(",")) {
			if(memCaches.get(cachePath) == null) {
				this.addCache(cachePath);
			}
		}
		
		node.subscribeToNotaryNodes();
		
		String resyncBody = "";
		for (String cachePath : this.getCacheList()) {
			MemCache memCache = (MemCache) this.getMemCaches().get(cachePath);
			resyncBody += cachePath + ",";
			resyncBody += memCache.getSequence() + ",";
		}
		
		node.getSnapshotFromNotaryNodes(resyncBody, true, false);
	}


	/**
	 * Rebuilds the array from the map keys, in the map's iteration order.
	 */
	private void updateCacheList() {
		cacheList = new String[memCaches.size()];
		int i = 0;
		for (Map.Entry<String, KCache> memCache : memCaches.entrySet()) {
			cacheList[i] = memCache.getKey();
			i++;
		}
	}

	@Override
	public String removeMemCache(String cacheName) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "removeMemCache : " + cacheName);
		memCaches.remove(cacheName);
		memCachesQueues.remove(cacheName);
		syncingCaches.remove(cacheName);
		updateCacheList();
		return "OK";
	}

	@Override
	public void setCacheComparator(Comparator<String> comparator, String cachePath) {
		logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator cachePath=" + cachePath);
		if (memCaches != null) {
			MemCache memCache = (MemCache) memCaches.get(cachePath);

			ConcurrentSkipListMap<String, KMsg> map = new ConcurrentSkipListMap<String, KMsg>(comparator);

			if (memCache != null) {
				if(memCache.kvmap.size() > 0) {
					for (Map.Entry<String, KMsg> entry : memCache.getKvmap().entrySet()) {
						KMsg msg = entry.getValue();
						map.put(msg.getKey(), msg);
					}
				}
				memCache.setKvmap(map);
			}
			cacheComparators.put(cachePath, comparator);
		}

	}

	@Override
	public String set(String cachePath, KMessage kmessage, boolean local, boolean live) {

		KMsg kmsg = KMsg.setMessage(kmessage);
		String k = kmsg.getKey();

		long sequence = kmsg.getSequence();

		// A null or empty path returns NOK; any other path returns OK, even when no cache exists
		// for it.
		if ((cachePath != null) && !("".equals(cachePath))) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "set cachePath=" + cachePath + " MemCache NOT NULL");
			MemCache memCache = (MemCache) getMemCache(cachePath);

			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"set cachedId= " + cachePath + " key=" + k + " sequence=" + sequence);

			switch (k) {
			case "BEGINMEMCACHE":
				if (memCache == null) {
					addCache(cachePath);
					memCache = (MemCache) getMemCache(cachePath);
				}

				// Until ENDMEMCACHE, updates that reach the store step go to snapshotPending
				// instead of storeData.
				syncingCaches.put(cachePath, true);

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
						"set received BEGINMEMCACHE cachePath=" + cachePath);
				if (memCache != null) {

					if ((memCache.kvmap.size() == 0) && (cacheComparators.containsKey(cachePath))) {
						memCache.kvmap = new ConcurrentSkipListMap<String, KMsg>(cacheComparators.get(cachePath));
					}

					if (!live) {
						// Outside live mode, a previous value at or above the local sequence moves
						// the sequence to previous minus one: local 10 with previous 12 becomes
						// 11; previous 8 or -1 leaves it at 10.
						if ((kmsg.getPrevious() != -1) && (kmsg.getPrevious() >= memCache.getSequence())) {
							memCache.setSequence(kmsg.getPrevious() - 1);
						}

						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
								"set received BEGINMEMCACHE sequence=" + sequence + " previous=" + kmsg.getPrevious()
								+ " memCache.sequence=" + memCache.getSequence());
					}

				} else {
					logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cachePath);
				}

				break;
			case "ENDMEMCACHE":

				if (memCache != null) {

					logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
							"set ENDMEMCACHE cachePath=" + cachePath + " HighestRemainingSequence="
									+ memCache.getHighestRemainingSequence() + " msg sequence=" + kmsg.getSequence()
									+ " msg previous =" + kmsg.getPrevious());

					// The snapshot is accepted only when its previous value equals the cache's
					// highest remaining sequence; otherwise the cache is resynced.
					if (memCache.getHighestRemainingSequence() == kmsg.getPrevious()) {

						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
								"set ENDMEMCACHE SEQ_OK cachePath=" + cachePath + " memCache.sequence="
										+ memCache.getSequence() + " memCache.getHighestRemainingSequence()="
										+ memCache.getHighestRemainingSequence() + " sequence=" + kmsg.getSequence()
										+ " lastChecksum=" + Arrays.toString(kmsg.getBody()));

						if (!live) {
							memCache.setSequence(kmsg.getSequence());
						}

						ConcurrentLinkedQueue<KMessage> snapshotPending = memCache.getSnapshotPending();

						// Buffered updates are drained in queue order, and each is removed even
						// when it is not stored. storeData still requires exactly the next
						// sequence, so a gap here triggers another resync.
						for (KMessage message : snapshotPending) {
							memCache.removeSnapshotPending(message);

							if (KMsg.setMessage(message).getSequence() > memCache.getSequence()) {
								// The live flag is passed as storeData's fromLeader argument.
								storeData(cachePath, KMsg.setMessage(message), live, memCache);
							}

						}

						syncingCaches.put(memCache.getCachePath(), false);

					} else {

						logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING,
								"set ENDMEMCACHE STATE_RE_SYNCING cachePath=" + cachePath + " memCache.sequence="
										+ memCache.getSequence() + " memCache.getHighestRemainingSequence()="
										+ memCache.getHighestRemainingSequence() + " sequence=" + kmsg.getSequence());

						// Cleared before resyncCaches, which would otherwise skip this cache as
						// already syncing.
						syncingCaches.put(memCache.getCachePath(), false);
						resyncCaches(cachePath, false, live);

					}
				} else {
					logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cachePath);
				}

				break;
			default:

				// The local flag is passed on as fromLeader.
				managePendingLists(cachePath, kmsg, local, live, memCache);

				break;
			}
		} else {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "set cachePath=" + cachePath + " MemCache NULL");
			return "NOK";
		}
		return "OK";

	}

	/**
	 * Routes one update; messages of type 13 and all other types take separate paths. In live
	 * mode, a normal update is stored only once both the notary's copy and the client's copy have
	 * arrived, and whichever arrives first waits in leaderPending or clientPending. Outside live
	 * mode, updates go straight to the store step.
	 */
	public void managePendingLists(String cachePath, KMsg msg, boolean fromLeader, boolean live, MemCache memCache) {
		String key = msg.getKey();
		long sequence = msg.getSequence();

		if (memCache == null) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "MemCache NULL : " + cachePath);
			return;
		}

		// for dispatch with pending
		if ((msg.getType() == 13)) {
			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData SNAPSHOTRESP cachedId=" + cachePath
					+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());

			if (!fromLeader) {
				msg.setType((byte) 8);
				memCache.getClientPending().add(msg);

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "storeData add pending cachePath=" + cachePath
						+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());

				return;// done
			} else {
				msg.setType((byte) 8);
				if (msg.getSequence() > memCache.getSequence()) {
					if (live) {
						storeData(cachePath, msg, live, memCache);
					} else {
						memCache.storeLocal(msg, true);
					}
				}

			}

		} else { // dispatch PUB

			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"PUB cachedId=" + cachePath + " key=" + msg.getKey() + " sequence=" + msg.getSequence());

			boolean toBeStored = false;
			if (live) {
				// if msg is from notary
				if (fromLeader) {

					// if it's a ping no need to check for pending but to be stored
					if (msg.getType() == 14) {
						toBeStored = true;
					} else if (!memCache.wasClientPending(msg)) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
								"storeData msg was NOT pending fromLeader= " + fromLeader + " cachePath=" + cachePath
								+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());
						// add to pending list to wait for client message
						memCache.getLeaderPending().add(msg);
					} else {
						memCache.removeClientPending(msg); // message already received so remove it from pending and
						// store it
						toBeStored = true;
					}
					// else from Client
				} else {
					if (!memCache.wasLeaderPending(msg)) {
						logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
								"storeData msg was NOT pending fromLeader= " + fromLeader + " cachePath=" + cachePath
								+ " key=" + msg.getKey() + " sequence=" + msg.getSequence());
						// has not received notary msg so add to client pending to wait notary msg to
						// compare sequence with
						memCache.getClientPending().add(msg);
					} else {
						// msg was already in leaderPending list now its received from client so store it
						msg = memCache.removeLeaderPending(msg);
						toBeStored = true;
					}
				}
			} else {
				toBeStored = true;
			}

			if (toBeStored) {
				// The path must be present in syncingCaches; while its flag is true, the update
				// waits in snapshotPending until ENDMEMCACHE.
				if (!syncingCaches.get(cachePath)) {
					storeData(cachePath, msg, live, memCache);
				} else {
					// add the message to a list of pending message
					memCache.getSnapshotPending().add(msg);
				}

			}
		}
	}

	/**
	 * Applies an update only when its sequence is exactly one past the cache's: local 41 accepts
	 * 42. With the flag true, the update goes to the clone listener if one is set and then to the
	 * authManager; with it false, it goes to memCache.storeLocal. Any other sequence, whether a
	 * repeat of 41 or a jump to 44, is logged and the cache is resynced with force off, with the
	 * flag passed as live.
	 */
	public void storeData(String cachePath, KMsg msg, boolean fromLeader, MemCache memCache) {

		msg.setType((byte) 8);

		if (msg.getSequence() == (memCache.getSequence() + 1)) {

			logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
					"storeData msg was pending cachePath=" + cachePath + " key=" + msg.getKey() + " sequence="
							+ msg.getSequence());

			if (fromLeader) {

				if (this.cloneListener != null) {
					this.cloneListener.onSet(msg);
				}
				this.authManager.handleAutorisationChange(msg);

				logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
						"storeData CRC OK remove pending cachePath=" + cachePath + " key=" + msg.getKey()
						+ " sequence=" + msg.getSequence());

			} else {
				memCache.storeLocal(msg, true);
			}

		} else {

			logger.log_srvMsg("NodeLib", "Clone", Logger.ERR,
					"set ERR SEQ cachePath=" + cachePath + " sequence=" + msg.getSequence() + " previous="
							+ msg.getPrevious() + " memCache.sequence=" + memCache.getSequence()
							+ " memCache.last=" + memCache.getHighestRemainingSequence() + " key=" + msg.getKey());

			if (this.node != null) {
				resyncCaches(cachePath, false, fromLeader);
			}

		}

	}

	@Override
	public KMsg get(String cachePath, String key) {
		MemCache memCache = (MemCache) getMemCache(cachePath);
		if (memCache != null) {
			return (KMsg) memCache.getKvmap().get(key);
		} else {
			return null;
		}
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	public ClonePreferences getClonePreferences() {
		return clonePreferences;
	}

	public void setClonePreferences(ClonePreferences clonePreferences) {
		this.clonePreferences = clonePreferences;
	}

	@Override
	public String[] getCacheList() {
		return cacheList;
	}

	@Override
	public void setCacheList(String[] cacheList) {
		this.cacheList = cacheList;
		cachePaths = "";
		for (String cachePath : cacheList) {
			cachePaths += cachePath + "/,";
		}
	}

	/**
	 * Joins the names with commas and no slashes: [a, b] gives a,b, and an empty list gives an
	 * empty string.
	 */
	public String getCacheListStr() {
		String listStr = "";
		for (String cacheStr : cacheList) {
			if (listStr.isEmpty()) {
				listStr = cacheStr;
			} else {
				listStr += "," + cacheStr;
			}
		}
		return listStr;
	}

	public void setCacheListStr(String cacheListStr) {
		// Empty entries are dropped by cutString.
		this.setCacheList(cutString(cacheListStr, ","));
	}

	/**
	 * Attaches the callback to the cache named by the callback's own path, replacing any earlier
	 * one; returns false when that cache does not exist.
	 */
	public boolean addListnerForUpdate(MemCacheCallback memCacheCallback) {
		if (memCaches.containsKey(memCacheCallback.getCachePath())) {
			memCaches.get(memCacheCallback.getCachePath()).setCacheCallback(memCacheCallback);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void onConnectedChange(AtomicBoolean connected, NioClient nioClient, boolean local) {
		if (connected.get()) {
			node.addNotary(nioClient);

			try {
				node.subscribe(nioClient);
			} catch (Exception e) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
			}
			if (notariesToBeConnected == null) {
				notariesToBeConnected = new CountDownLatch(notaries.length - nbNotaryConnected.get());
			}
			if (!node.isNotaryNode() || syncing.get()) {
				logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
						"onConnectedChange notarysToBeConnected.count=" + notariesToBeConnected.getCount()
								+ " nbNotaryConnected.get()=" + nbNotaryConnected.get());

				// Wait for notaries to be connected, then resync the caches
				setResyncing(this.getCacheListStr(), local);
			}
			// Incremented after setResyncing starts the thread; the thread reads the count only
			// after its wait ends.
			nbNotaryConnected.incrementAndGet();
			logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
					"onConnectedChange incrementAndGet nbNotaryConnected.get()=" + nbNotaryConnected.get()
							+ " node.getClientsOfNotary().size()=" + node.getClientsOfNotary().size());

			notariesToBeConnected.countDown();
		} else {

			// Only a client marked true in getClientsOfNotary is handled. The latch is dropped so
			// the next connect builds a new one, every syncing flag is cleared so reconnection can
			// resync, and any running resync thread is interrupted, which ends its wait.
			if ((nioClient != null) && node.getClientsOfNotary().get(nioClient)) {
				node.removeNotary(nioClient);

				nbNotaryConnected.decrementAndGet();

				logger.log_srvMsg("NodeLib", "Clone", Logger.VERB,
						"onConnectedChange decrementAndGet nbNotaryConnected.get()=" + nbNotaryConnected.get()
								+ " node.getClientsOfNotary().size()=" + node.getClientsOfNotary().size());

				notariesToBeConnected = null;

				// reset syncingCache to false, it will be re-synched at reconnection
				for (Map.Entry<String, Boolean> syncingCache : syncingCaches.entrySet()) {
					syncingCache.setValue(false);
				}

				if (resyncThread != null) {
					resyncThread.interrupt();
				}

			}

		}
		logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG,
				"onConnectedChange connected=" + connected.get() + " actual state=" + state
				+ " nbNotaryConnected.get()=" + nbNotaryConnected.get());
	}

	/**
	 * The same queues that addCache registers with the node worker.
	 */
	public ConcurrentHashMap<String, BlockingQueue<MessageEvent>> getMemCachesQueues() {
		return memCachesQueues;
	}

	/**
	 * Receives each update that storeData applies with its flag set, when a listener is
	 * registered.
	 */
	public interface CloneListener {
		public void onSet(KMsg mem);
	}

	/**
	 * Called by storeData for each update it applies with its flag set; storeData does not check
	 * for null, so one must be set before such updates arrive.
	 */
	public interface AuthManager {
		public void handleAutorisationChange(KMsg mem);
	}

	public String getCachePaths() {
		return this.cachePaths;
	}

	/**
	 * Only stored here and read in the onConnectedChange log line.
	 */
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
		return this.cloneListener;
	}

	public void setAuthManager(AuthManager authManager) {
		this.authManager = authManager;
	}

	public AuthManager getAuthManager() {
		return this.authManager;
	}

}
