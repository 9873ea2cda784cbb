/*
 * Keeps this node's copy of named key-value caches in step with notary nodes, and lets callers
 * publish writes to those caches. Writes are never applied locally: put and remove send a message
 * to the notaries, and data arrives through set, which routes snapshot replies and published
 * updates by message type. syncingCaches records, for each notary channel, which caches are
 * mid-snapshot. Live updates for those caches are buffered in the cache's pending list until the
 * snapshot ends, and are then replayed in sequence. Each cache tracks a sequence number, and a gap
 * or a mismatched snapshot end triggers a resync of that cache from all notaries.
 */
package org.quateria.cache.lib;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;
import org.quateria.kalimamq.nodelib.CloneCallback;
import org.quateria.kalimamq.nodelib.DataStore;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.kalimamq.nodelib.Node;
import org.quateria.util.Logger;

/**
 * Serves both as the public write and read API and as the node's callback target for connection,
 * join and incoming-data events. Several entry points synchronize on this instance, and every
 * read-modify of a syncingCaches list also locks that map.
 */
public class Clone implements DataStore, CloneCallback {
    private Node node;
    private ConcurrentHashMap<String, KCache> memCaches = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, Comparator<String>> cacheComparators = new ConcurrentHashMap<>();
    private ClonePreferences clonePreferences;
    private boolean isNotaryNode = false;
    private Logger logger;
    /**
     * A channel gets an entry only after its join request succeeds, and loses it on disconnect.
     * With no entry, snapshot filtering lets every message through for that channel, and
     * resyncCaches requests no cache on it.
     */
    private ConcurrentHashMap<SocketChannel, ArrayList<String>> syncingCaches = new ConcurrentHashMap<>();
    private CloneListener cloneListener;

    /**
     * Becomes true once setSyncing has asked every notary for all caches; until then a notary node
     * skips the resync in onJoined.
     */
    private AtomicBoolean notarySynchronized = new AtomicBoolean(false);

    public boolean put(String cachePath, String key, byte[] body, KProps kProps) {
        // With ^ and $, find needs the whole key to match, and the + rejects an empty key; letters
        // match in either case.
        Pattern pattern = Pattern.compile("^[a-z0-9[ :.@+_-[/]]]+$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(key);
        if (!matcher.find()) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put key not accepted key=" + key);
            return false;
        }
        // Only caches already created locally through addCache accept writes.
        if (!memCaches.containsKey(cachePath)) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid cache path=" + cachePath + " or you are not allowed on this cache path");
            return false;
        }
        // The local copy is not touched here; it changes only when set later receives a message
        // for this cache.
        KMsg msg = new KMsg(0);
        KMessage message = msg.getMessage(node.getDeviceId(), (byte) 8, cachePath, key, body, kProps);
        node.sendToNotaryNodes(message, false);
        // True means the message was handed to the notaries, not that it was stored.
        return true;
    }

    public boolean put(String cachePath, String key, byte[] body) {
        // "-1" fills the same properties slot that the ttl overload fills with the ttl.
        return put(cachePath, key, body, new KProps("-1"));
    }

    public boolean put(String cachePath, String key, byte[] body, int ttl) {
        try {
            // If building the properties from the ttl throws, the error is logged and reported as
            // false rather than thrown.
            return put(cachePath, key, body, new KProps(String.valueOf(ttl)));
        } catch (Exception e) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "put invalid ttl=" + ttl);
            return false;
        }
    }

    public boolean remove(String cachePath, String key) {
        // A removal is the same publish with an empty body, so it passes the same key and cache
        // checks as put.
        return put(cachePath, key, "".getBytes());
    }

    public boolean addCacheRequest(String cacheName) {
        // Refuses a name already present locally. Otherwise the request is sent, and the cache
        // appears here only later through addCache.
        for (String cachePath : getCacheListStr().split(",")) {
            if (cachePath.equals(cacheName)) {
                logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "cachePath " + cachePath + " already exist");
                return false;
            }
        }

        KMsg msg = new KMsg(0);
        // The cache name travels as the body of a type 5 message on the /Quateria_requests path,
        // with the key addTable.
        KMessage message = msg.getMessage(node.getDeviceId(), (byte) 5, "/Quateria_requests", "addTable", cacheName.getBytes(), new KProps("-1"));
        node.sendToNotaryNodes(message, true);
        return true;
    }

    /**
     * Reads only the local replica; returns null when the cache is unknown or holds no such key.
     */
    @Override
    public KMsg get(String cachePath, String key) {
        MemCache memCache = (MemCache) getMemCache(cachePath);
        if (memCache != null) {
            return (KMsg) memCache.getKvmap().get(key);
        }
        return null;
    }

    /**
     * Requests all caches from every notary before setting the flag, so joins during the requests
     * are not yet resynced.
     */
    public synchronized void setSyncing() {
        resyncCachesOnAllNotary(getCacheListStr(), true);
        notarySynchronized.set(true);
    }

    /**
     * Builds a snapshot request for one channel. Each cache not yet syncing on the channel is
     * marked syncing and appended as name,sequence: caches a at 4 and b at 0 give "a,4,b,0,". A
     * cache already syncing, or any cache when the channel has no entry, is skipped and also
     * clears allCache. A full snapshot is therefore asked for only if every listed cache was newly
     * marked, and nothing is sent when allCache ends false and no cache was added.
     */
    public synchronized void resyncCaches(SocketChannel socketChannel, String cacheList, boolean allCache) {
        try {
            String cachesReq = "";
            // An empty list skips the loop, so allCache keeps the value passed in.
            if (!cacheList.equals("")) {
                for (String cacheReq : cacheList.split(",")) {
                    synchronized (syncingCaches) {
                        if (syncingCaches.get(socketChannel) == null || syncingCaches.get(socketChannel).contains(cacheReq)) {
                            allCache = false;
                        } else {
                            syncingCaches.get(socketChannel).add(cacheReq);
                            // Relies on the cache existing in memCaches, since its sequence is
                            // read here.
                            cachesReq += cacheReq + "," + ((MemCache) getMemCaches().get(cacheReq)).getSequence() + ",";
                        }
                    }
                }
            }
            if (allCache || !cachesReq.equals("")) {
                node.getSnapshot(socketChannel, cachesReq, allCache, isNotaryNode);
            }
        } catch (InterruptedException e) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, "resyncCaches InterruptedException cacheList=" + cacheList + " snapshotForAllCaches" + allCache + " isNotaryNode=" + isNotaryNode);
            logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
            // Restores the interrupt flag after logging so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Calls resyncCaches for each notary client's channel in turn, passing the same list and
     * allCache to each.
     */
    public synchronized void resyncCachesOnAllNotary(String cacheList, boolean allCache) {
        Iterator<NioClient> iterator = this.node.getClientsOfNotary().keySet().iterator();

        while (iterator.hasNext()) {
            NioClient notaryClient = iterator.next();
            resyncCaches(notaryClient.getChannel(), cacheList, allCache);
        }
    }

    @Override
    public void destroy() {
        this.close();
    }

    /**
     * Destroys each cache, then empties the map, so later lookups by path return null.
     */
    @Override
    public void close() {
        Iterator<KCache> iterator = this.memCaches.values().iterator();

        while (iterator.hasNext()) {
            KCache cache = iterator.next();
            cache.destroy();
        }

        this.memCaches.clear();
    }

    /**
     * Returns the live map rather than a copy, so callers see and can change it.
     */
    @Override
    public ConcurrentHashMap<String, KCache> getMemCaches() {
        return this.memCaches;
    }

    @Override
    public KCache getMemCache(String cachePath) {
        return this.memCaches.get(cachePath);
    }

    /**
     * Creates an empty cache under this name and replaces any existing one. The name is added to
     * every connected channel's syncing list, so snapshot data for it is accepted and live updates
     * are buffered until ENDMEMCACHE arrives. It then notifies the client callback and orders the
     * map with a new CacheComparator.
     */
    @Override
    public synchronized void addCache(String cache) {
        logger.log_srvMsg("NodeLib", "Clone", Logger.INFO, "addCache : " + cache);
        MemCache memCache = new MemCache(cache, logger);
        memCaches.put(cache, memCache);
        cacheComparators.put(cache, new CacheComparator());

        synchronized (syncingCaches) {
            for (Map.Entry<SocketChannel, ArrayList<String>> entry : syncingCaches.entrySet()) {
                entry.getValue().add(cache);
            }
        }

        // Creates a subscriber queue only if none exists, so existing subscribers are kept.
        if (!node.getSubscribersMap().containsKey(cache)) {
            node.getSubscribersMap().put(cache, new ConcurrentLinkedQueue<>());
        }
        if (node.getClientCallBack() != null)
            node.getClientCallBack().onNewCache(cache);

        setCacheComparator(this.cacheComparators.get(cache), cache);
    }

    /**
     * Creates a cache for any listed path not yet in memCaches and subscribes to the notaries. It
     * then asks them for a snapshot of every cache from its current sequence, in the
     * name,sequence, form that resyncCaches uses. InterruptedException propagates to the caller.
     */
    public void subscribeAtRuntime() throws InterruptedException {
        // Subscribe to runtime cache list
        for (String cachePath : getCacheList()) {
            if (memCaches.get(cachePath) == null) {
                addCache(cachePath);
            }
        }
        node.subscribeToNotaryNodes();

        // Get Snapshot
        String cacheList = "";
        for (String cachePath : getCacheList()) {
            // Relies on each listed cache being present in memCaches, since its sequence is read.
            cacheList += cachePath + "," + ((MemCache) getMemCaches().get(cachePath)).getSequence() + ",";
        }
        node.getSnapshotFromNotaryNodes(cacheList, true, false);
    }

    /**
     * Rebuilds a cache's map under the new ordering: every message is copied into a fresh skip
     * list keyed by the message's own key, and the new map is swapped in. The comparator is
     * recorded even when the cache is unknown.
     */
    @Override
    public void setCacheComparator(Comparator<String> cacheComparator, String cache) {
        logger.log_srvMsg("NodeLib", "Clone", Logger.VERB, "setCacheComparator cachePath=" + cache);
        if (this.memCaches != null) {
            MemCache memCache = (MemCache) this.memCaches.get(cache);
            ConcurrentSkipListMap<String, KMessage> kvmap = new ConcurrentSkipListMap(cacheComparator);
            if (memCache != null) {
                if (memCache.kvmap.size() > 0) {
                    Iterator iterator = memCache.getKvmap().entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry<String, KMsg> kMsgMap = (Map.Entry) iterator.next();
                        KMsg kMsg = kMsgMap.getValue();
                        kvmap.put(kMsg.getKey(), kMsg);
                    }

                }
                memCache.setKvmap(kvmap);
            }
            this.cacheComparators.put(cache, cacheComparator);
        }
    }

    /**
     * Entry point for data from a notary channel. With pendingList set, the cache first leaves
     * every other channel's syncing list, so only this channel's snapshot of it is still accepted.
     * Type 13 is a snapshot reply, types 8 and 14 are live updates, and other types are ignored.
     */
    @Override
    public void set(SocketChannel socketChannel, String cachePath, KMessage kMessage, boolean pendingList) {
        KMsg msg = KMsg.setMessage(kMessage);
        if (pendingList) {
            removeUselessSyncing(socketChannel, cachePath);
        }
        if (msg.getType() == 13) {
            processSnapshotResp(socketChannel, cachePath, msg);
        } else if (msg.getType() == 8 || msg.getType() == 14) {
            processPubMsg(socketChannel, msg, pendingList);
        }
    }

    /**
     * Dispatches on the key: the cache list, the begin and end markers, or an ordinary entry.
     * Markers and entries are dropped when this channel has a syncing list that lacks the cache.
     * An entry is stored only if it is newer than the local sequence: at local 12, sequence 12 is
     * ignored while 13 or 15 is stored.
     */
    private void processSnapshotResp(SocketChannel socketChannel, String cachePath, KMsg msg) {
        MemCache memCache = (MemCache) getMemCache(cachePath);
        switch (msg.getKey()) {
            case "QUATERIA_CACHE_LIST":
                processQuateriaCacheList(msg);
                break;
            case "BEGINMEMCACHE":
                synchronized (syncingCaches) {
                    if (syncingCaches.get(socketChannel) != null && !syncingCaches.get(socketChannel).contains(cachePath))
                        return;
                }
                processBeginMemCache(memCache, msg);
                break;
            case "ENDMEMCACHE":
                synchronized (syncingCaches) {
                    if (syncingCaches.get(socketChannel) != null && !syncingCaches.get(socketChannel).contains(cachePath))
                        return;
                }
                processEndMemCache(socketChannel, memCache, msg);
                break;
            default:
                synchronized (syncingCaches) {
                    if (syncingCaches.get(socketChannel) != null && !syncingCaches.get(socketChannel).contains(cachePath))
                        return;
                }
                if (msg.getSequence() > memCache.getSequence())
                    store(cachePath, msg, memCache);
        }
    }

    private void processQuateriaCacheList(KMsg msg) {
        // The body is a comma-separated list of paths; each path without a local cache gets one.
        String cacheList = new String(msg.getBody());
        for (String cachePath : cacheList.split(",")) {
            MemCache memCache = (MemCache) getMemCache(cachePath);
            if (memCache == null) {
                addCache(cachePath);
            }
        }
    }

    /**
     * On a non-notary node, when the marker's previous value is at least the local sequence, the
     * sequence becomes previous minus 1. For example, local 5 with previous 9 becomes 8, so
     * snapshot entries from 9 up pass the check in processSnapshotResp. Notary nodes keep their
     * sequence.
     */
    private void processBeginMemCache(MemCache memCache, KMsg msg) {
        if (memCache == null) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processBeginMemCache MemCache NULL : " + msg.getCachePath());
        } else {
            logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processBeginMemCache received BEGINMEMCACHE cachePath=" + memCache.getCachePath());
            if (!isNotaryNode && msg.getPrevious() >= memCache.getSequence()) {
                memCache.setSequence(msg.getPrevious() - 1L);
            }
        }
    }

    /**
     * Ends a snapshot. The cache first leaves this channel's syncing list, so later live updates
     * are stored rather than buffered. If the cache's highest remaining sequence equals the
     * marker's previous value, the client is told the cache is synchronized, non-notary nodes
     * adopt the marker's sequence, and buffered updates are replayed. Otherwise the cache is
     * resynced from all notaries.
     */
    private void processEndMemCache(SocketChannel socketChannel, MemCache memCache, KMsg msg) {
        synchronized (syncingCaches) {
            if (syncingCaches.get(socketChannel) != null && memCache != null)
                syncingCaches.get(socketChannel).remove(memCache.getCachePath());
        }
        if (memCache == null) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processEndMemCache MemCache NULL : " + msg.getCachePath());
        } else {
            logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache cachePath=" + memCache.getCachePath() + " HighestRemainingSequence=" + memCache.getHighestRemainingSequence() + " msg sequence=" + msg.getSequence() + " msg previous =" + msg.getPrevious());
            if (memCache.getHighestRemainingSequence() == msg.getPrevious()) {
                if (node.getClientCallBack() != null)
                    node.getClientCallBack().onCacheSynchronized(memCache.getCachePath());
                logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processEndMemCache SEQ_OK cachePath=" + memCache.getCachePath() + " memCache.sequence=" + memCache.getSequence() + " memCache.getHighestRemainingSequence()=" + memCache.getHighestRemainingSequence() + " sequence=" + msg.getSequence() + " lastChecksum=" + Arrays.toString(msg.getBody()));
                if (!isNotaryNode) {
                    memCache.setSequence(msg.getSequence());
                }
                processSnapshotPending(memCache);
            } else {
                logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processEndMemCache STATE_RE_SYNCING cachePath=" + memCache.getCachePath() + " memCache.sequence=" + memCache.getSequence() + " memCache.getHighestRemainingSequence()=" + memCache.getHighestRemainingSequence() + " sequence=" + msg.getSequence() + " previous=" + msg.getPrevious());
                this.resyncCachesOnAllNotary(memCache.getCachePath(), false);
            }
        }
    }

    /**
     * Replays buffered updates, removing each one before checking it. The first update that fails
     * the sequence check ends the replay and leaves the rest buffered. The null channel makes a
     * gap resync from all notaries.
     */
    private void processSnapshotPending(MemCache memCache) {
        for (KMessage kMessage : memCache.getSnapshotPending()) {
            memCache.removeSnapshotPending(kMessage);
            if (checkSequence(null, KMsg.setMessage(kMessage), memCache)) {
                store(memCache.getCachePath(), KMsg.setMessage(kMessage), memCache);
            } else {
                return;
            }
        }
    }

    /**
     * Handles a live update. A non-notary checks just this message. A notary passes it through
     * PendingListManager and gets back a list, or null, which stops here. Only the first element
     * is sequence-checked. Each element is then buffered if this channel is still snapshotting the
     * cache, and stored otherwise.
     */
    private void processPubMsg(SocketChannel socketChannel, KMsg msg, boolean pendingList) {
        String cachePath = msg.getCachePath();
        ArrayList<KMsg> pendingPubMsgList;
        MemCache memCache = (MemCache) getMemCache(cachePath);

        if (memCache == null) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "processPubMsg " + cachePath + " NULL");
        } else {
            logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "processPubMsg cachedPath=" + cachePath + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
            if (isNotaryNode) {
                pendingPubMsgList = PendingListManager.process(msg, memCache, pendingList);
                // Once the store-pending map reaches 100 entries, it is discarded and the cache is
                // resynced from all notaries.
                if (memCache.getStorePendingMap().size() >= 100) {
                    memCache.getStorePendingMap().clear();
                    this.resyncCachesOnAllNotary(msg.getCachePath(), false);
                    return;
                }
            } else {
                pendingPubMsgList = new ArrayList<>();
                pendingPubMsgList.add(msg);
            }

            if (pendingPubMsgList != null && checkSequence(socketChannel, pendingPubMsgList.get(0), memCache)) {
                for (KMsg pendingMsg : pendingPubMsgList) {
                    synchronized (syncingCaches) {
                        if (syncingCaches.get(socketChannel) != null && syncingCaches.get(socketChannel).contains(cachePath)) {
                            memCache.getSnapshotPending().add(pendingMsg);
                        } else {
                            store(cachePath, pendingMsg, memCache);
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the cache from every channel's syncing list except this one.
     */
    private void removeUselessSyncing(SocketChannel socketChannel, String cachePath) {
        synchronized (syncingCaches) {
            for (Map.Entry<SocketChannel, ArrayList<String>> entry : syncingCaches.entrySet()) {
                if (!entry.getKey().equals(socketChannel)) {
                    entry.getValue().remove(cachePath);
                }
            }
        }
    }

    /**
     * Accepts only the next sequence. With local 7, a message at 7 or below is a duplicate and
     * returns false with no other action; 8 returns true; 9 or more is a gap and returns false.
     * With a channel given, the gap triggers a resync only if that channel has a syncing list that
     * does not already contain the cache, so a snapshot in progress is not restarted.
     */
    private boolean checkSequence(SocketChannel socketChannel, KMsg msg, MemCache memCache) {
        if (msg.getSequence() <= memCache.getSequence()) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence this message was already stored cachePath=" + msg.getCachePath() + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
            return false;
        } else if (msg.getSequence() != memCache.getSequence() + 1) {
            logger.log_srvMsg("NodeLib", "Clone", Logger.WARNING, "checkSequence we missed some message on " + msg.getCachePath() + " memCache.getSequence=" + memCache.getSequence() + " msg.getSequence=" + msg.getSequence());
            if (socketChannel == null) {
                this.resyncCachesOnAllNotary(msg.getCachePath(), false);
            } else {
                synchronized (syncingCaches) {
                    if (syncingCaches.get(socketChannel) != null && !syncingCaches.get(socketChannel).contains(memCache.getCachePath())) {
                        this.resyncCachesOnAllNotary(msg.getCachePath(), false);
                    }
                }

            }
            return false;
        }
        return true;
    }

    /**
     * Stamps the message as type 8 before handing it on. On a notary it goes to the CloneListener,
     * so setCloneListener must have been called there; otherwise it is stored in the local cache.
     */
    public void store(String cachePath, KMsg msg, MemCache memCache) {
        msg.setType((byte) 8);
        logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "store msg cachePath=" + cachePath + " key=" + msg.getKey() + " sequence=" + msg.getSequence());
        if (isNotaryNode) {
            cloneListener.onSet(msg);
        } else {
            memCache.storeLocal(msg, true);
        }
    }

    public ClonePreferences getClonePreferences() {
        return this.clonePreferences;
    }

    @Override
    public String[] getCacheList() {
        // Copies the current names, in the map's iteration order.
        ArrayList<String> keys = new ArrayList<>(memCaches.keySet());
        return keys.toArray(new String[0]);
    }

    public String getCacheListStr() {
        String[] cacheList = getCacheList();
        // Joins the names with commas and no trailing comma; gives an empty string when there are
        // no caches.
        return String.join(",", cacheList);
    }

    /**
     * Attaches the callback only to an existing cache; returns false otherwise.
     */
    public boolean addListnerForUpdate(MemCacheCallback memCacheCallback) {
        if (memCaches.containsKey(memCacheCallback.getCachePath())) {
            KCache memCache = memCaches.get(memCacheCallback.getCachePath());
            memCache.setCacheCallback(memCacheCallback);
            return true;
        }

        return false;
    }

    /**
     * On connect, sends a join request and then gives the channel an empty syncing list. If the
     * join request throws, the error is logged and no list is created. On disconnect, the
     * channel's list is dropped.
     */
    @Override
    public synchronized void onConnectedChange(AtomicBoolean connected, NioClient nioClient) {
        if (connected.get()) {
            try {
                node.joinReq(nioClient);
                syncingCaches.put(nioClient.getChannel(), new ArrayList<>());
            } catch (Exception e) {
                logger.log_srvMsg("NodeLib", "Clone", Logger.ERR, e);
            }
        } else {
            syncingCaches.remove(nioClient.getChannel());
        }

        logger.log_srvMsg("NodeLib", "Clone", Logger.DEBUG, "onConnectedChange connected=" + connected.get());
    }

    /**
     * Takes the cache path from frame 2 of the message, decoded with KMsg.CHARSET, and passes it
     * to set without pendingList.
     */
    @Override
    public void putData(SocketChannel socketChannel, KMessage kMessage) {
        set(socketChannel, new String(kMessage.getFrame(2), KMsg.CHARSET), kMessage, false);
    }

    @Override
    public void onConnectionChanged(int status, NioClient nioClient) {
        // Only CLIENT_STATUS_CONNECTED counts as connected; every other status is treated as a
        // disconnect.
        onConnectedChange(new AtomicBoolean(status == Node.CLIENT_STATUS_CONNECTED), nioClient);
    }

    /**
     * Subscribes the channel, then requests a full resync of every cache on it, except on a notary
     * node that has not yet completed setSyncing.
     */
    @Override
    public synchronized void onJoined(SocketChannel socketChannel) {
        node.subscribe(socketChannel);
        if (!node.isNotaryNode() || notarySynchronized.get()) {
            this.resyncCaches(socketChannel, this.getCacheListStr(), true);
        }
    }

    public void setCloneListener(CloneListener cloneListener) {
        this.cloneListener = cloneListener;
    }

    public Clone(ClonePreferences clonePreferences, Node node) {
        this.clonePreferences = clonePreferences;
        // The logger writes under the configured files path.
        logger = new Logger(clonePreferences.getLoadConfig().getFilesPath());
        this.node = node;
        // The node's notary role is read once here and stays fixed for this instance.
        isNotaryNode = node.isNotaryNode();
    }

    /**
     * Receives each message that store handles on a notary node.
     */
    public interface CloneListener {
        void onSet(KMsg msg);
    }
}
