/*
 * MemCache keeps the in-memory state of one cache path. kvmap holds the latest message per key and
 * kvqueue indexes each stored sequence back to its key. storeLocal is the single write path: it
 * wraps the incoming message as a KMsg, moves the sequence counter, and then either replaces the
 * key's entry, dropping its old sequence from kvqueue, or deletes it and relinks the next higher
 * entry's previous pointer. An optional callback is told of each change. Three pending queues hold
 * messages awaiting confirmation from a client, the leader or a snapshot, and a message is matched
 * against them by the bytes of its sign frame.
 */
package org.quateria.cache.lib;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.nodelib.KCache;
import org.quateria.kalimamq.nodelib.MemCacheCallback;
import org.quateria.util.Logger;

/**
 * kvmap holds the latest message per key. kvqueue maps each stored message's sequence to its key,
 * one entry per live key.
 */
public class MemCache implements KCache {
    /**
     * Queue items are cast to KMsg whenever a queue is searched, so anything added through the
     * getters must be a KMsg or the search throws ClassCastException.
     */
    private ConcurrentLinkedQueue<KMessage> clientPending;
    private ConcurrentLinkedQueue<KMessage> leaderPending;
    private ConcurrentLinkedQueue<KMessage> snapshotPending;
    /**
     * This class only creates it, returns it from getStorePendingMap and reads its first key;
     * entries are added elsewhere.
     */
    private ConcurrentNavigableMap<Long, KMessage> storePendingMap;
    private boolean server = false;
    private boolean primary = false;
    public ConcurrentNavigableMap<String, KMessage> kvmap;
    public ConcurrentNavigableMap<Long, String> kvqueue;
    private long sequence;
    public String cachePath;
    private Logger logger;
    private MemCacheCallback cacheCallback;

    /**
     * Server is set to true. kvmap orders keys by the given comparator.
     */
    public MemCache(boolean primary, String cachePath, Comparator<String> cmp, Logger logger) {
        this.logger = logger;
        setServer(true);
        setPrimary(primary);
        this.cachePath = cachePath;
        // Keys that the comparator reports as equal share a single kvmap entry, so the comparator
        // defines key identity for the whole cache.
        kvmap = new ConcurrentSkipListMap<>(cmp);
        kvqueue = new ConcurrentSkipListMap<>(new SequenceComparator());
        storePendingMap = new ConcurrentSkipListMap<>(new SequenceComparator());
        clientPending = new ConcurrentLinkedQueue<>();
        leaderPending = new ConcurrentLinkedQueue<>();
        snapshotPending = new ConcurrentLinkedQueue<>();
        // A sequence of -1 means nothing has been stored yet.
        setSequence(-1);
    }

    /**
     * Server and primary stay false here.
     */
    public MemCache(String path, Logger logger) {
        cachePath = path;
        kvmap = new ConcurrentSkipListMap<>(new CacheComparator());
        kvqueue = new ConcurrentSkipListMap<>(new SequenceComparator());
        storePendingMap = new ConcurrentSkipListMap<>(new SequenceComparator());
        clientPending = new ConcurrentLinkedQueue<>();
        leaderPending = new ConcurrentLinkedQueue<>();
        snapshotPending = new ConcurrentLinkedQueue<>();
        setSequence(-1);
        this.logger = logger;
    }

    /**
     * A non-empty ttld prop counts as pending without searching. Otherwise a message is pending if
     * some queued message has byte-equal sign bytes.
     */
    @Override
    public boolean wasClientPending(KMessage srvMsg) {
        // setMessage rebuilds the header from the frame sizes and decodes the props frame, so
        // getProp can read ttld; every frame of srvMsg must be non-null.
        KMsg msg = KMsg.setMessage(srvMsg);
        String ttld = msg.getProp("ttld");
        if (ttld != null && !"".equals(ttld)) {
            return true;
        }
        // The sign includes ten random bytes per build, so only the same built message matches;
        // rebuilding identical content gives a different sign and is not found.
        Iterator<KMessage> i = clientPending.iterator();
        while (i.hasNext()) {
            KMsg m = (KMsg) i.next();
            if (Arrays.equals(m.getSign(),msg.getSign())) {
                return true;
            }
        }
        return false;
    }

    public boolean wasLeaderPending(KMessage srvMsg) {
        KMsg msg = KMsg.setMessage(srvMsg);
        String ttld = msg.getProp("ttld");
        if (ttld != null && !"".equals(ttld)) {
            return true;
        }
        Iterator<KMessage> i = leaderPending.iterator();
        while (i.hasNext()) {
            KMsg m = (KMsg) i.next();
            if (Arrays.equals(m.getSign(),msg.getSign())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first queued message with an equal sign. Returns null if none matches.
     */
    public KMsg removeClientPending(KMessage srvMsg) {
        // The search is linear, and duplicates with an equal sign need one call each to be
        // removed.
        KMsg msg = KMsg.setMessage(srvMsg);
        Iterator<KMessage> i = clientPending.iterator();
        while (i.hasNext()) {
            KMsg m = (KMsg) i.next();
            if (Arrays.equals(m.getSign(),msg.getSign())) {
                i.remove();
                return m;
            }
        }
        return null;
    }

    public KMsg removeLeaderPending(KMessage srvMsg) {
        KMsg msg = KMsg.setMessage(srvMsg);
        Iterator<KMessage> i = leaderPending.iterator();
        while (i.hasNext()) {
            KMsg m = (KMsg) i.next();
            if (Arrays.equals(m.getSign(),msg.getSign())) {
                i.remove();
                return m;
            }
        }
        return null;
    }

    public KMsg removeSnapshotPending(KMessage srvMsg) {
        KMsg msg = KMsg.setMessage(srvMsg);
        Iterator<KMessage> i = snapshotPending.iterator();
        while (i.hasNext()) {
            KMsg m = (KMsg) i.next();
            if (Arrays.equals(m.getSign(),msg.getSign())) {
                i.remove();
                return m;
            }
        }
        return null;
    }

    @Override
    public void destroy() {
        // snapshotPending, storePendingMap and the sequence counter are left unchanged by destroy.
        clientPending.clear();
        leaderPending.clear();
        kvmap.clear();
        kvqueue.clear();
    }

    @Override
    public synchronized void storeLocal(KMessage message,boolean snapshotSync) {
        KMsg msg = KMsg.setMessage(message);
        String mapKey = msg.getKey();
        // type 13 is a snapshot response
        if (msg.getType() == 13 || mapKey == null) {
            logger.log_srvMsg("NodeLib","MemCache",Logger.WARNING,"StoreLocal msgType = KMessage.SNAPSHOTRESP or key==null");
            return;
        }
        // The sequence follows the last stored message, even if it is lower than the current
        // value.
        setSequence(msg.getSequence());
        // getBodySize returns -1 for a message that does not have 13 frames, so such a message
        // takes the removal branch just like an empty body.
        if (msg.getBodySize() > 0)
        {
            logger.log_srvMsg("NodeLib","MemCache",Logger.INFO,"StoreLocal add cachePath=" + msg.getCachePath() + " key=" + mapKey);
            // For example, if key "a" is stored at sequence 5 and a new message for "a" arrives
            // with sequence 9, kvqueue loses 5 and gains 9 mapped to "a".
            if (kvmap.containsKey(mapKey)) {
                KMsg stored = (KMsg) kvmap.get(mapKey);
                long seq = stored.getSequence();
                // Remove the existing mapKey
                logger.log_srvMsg("NodeLib","MemCache",Logger.DEBUG,"StoreLocal update kvqueue remove cachePath=" + cachePath + " key=" + mapKey+" seq=" + seq);
                // Drops the old sequence of this key so kvqueue keeps one entry per key.
                kvqueue.remove(seq);
            }
            logger.log_srvMsg("NodeLib","MemCache",Logger.DEBUG,"StoreLocal update kvqueue put cachePath" + cachePath + " key=" + mapKey);
            // Add/update the mapKey to kvqueue and kvmap
            kvqueue.put(msg.getSequence(), mapKey);
            kvmap.put(mapKey, msg);
            // The callback runs after both maps are updated and while this object's lock is still
            // held, so it already sees the new entry.
            if (cacheCallback != null) {
                cacheCallback.putData(mapKey, msg);
            }
        } else {    // Remove the mapKey
            logger.log_srvMsg("NodeLib","MemCache",Logger.INFO,"StoreLocal remove cachePath= " + cachePath + " key=" + mapKey);
            // Deleting a key that is not stored changes nothing except the log line and the
            // sequence already set above.
            if (kvmap.containsKey(mapKey)) {
                KMsg stored = (KMsg) kvmap.get(mapKey);
                long seq = stored.getSequence();
                kvqueue.remove(seq);
                kvmap.remove(mapKey);
                if (cacheCallback != null) {
                    cacheCallback.removeData(mapKey);
                }
                // Update the previous pointer of the next higher sequence message
                Map.Entry<Long, String> entry = kvqueue.higherEntry(seq);
                if(entry != null) {
                    // The next message is wrapped again and stored under its own key with frame 8
                    // replaced; its sequence and its kvqueue entry stay the same.
                    KMsg kmsg = KMsg.setMessage(kvmap.get(entry.getValue()));
                    kmsg.setPrevious(stored.getPrevious());
                    logger.log_srvMsg("NodeLib","MemCache",Logger.DEBUG,"StoreLocal update kvmap key=" + kmsg.getKey() + " seq=" + kmsg.getSequence() + " previous=" + kmsg.getPrevious());
                    kvmap.put(kmsg.getKey(), kmsg);
                }
            }
        }
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    @Override
    public void setSequence(long seq) {
        // Values below -1 are ignored; -1 is allowed.
        if (seq < -1) return;
        this.sequence = seq;
    }

    @Override
    public long incrSequence() {
        // Starting from -1, the first call returns 0.
        ++this.sequence;
        return this.sequence;
    }

    @Override
    public long getHighestRemainingSequence() {
        // -1 marks an empty queue, the same value that marks an unset sequence; firstKey and
        // lastKey follow the order of SequenceComparator.
        return (kvqueue.isEmpty())?-1:kvqueue.lastKey();
    }

    @Override
    public long getLowestRemainingSequence() {
        return (kvqueue.isEmpty())?-1:kvqueue.firstKey();
    }

    public long getLowestSequenceInStorePendingMap() {
        // Like the kvqueue bounds, -1 stands for an empty map.
        return (storePendingMap.isEmpty())?-1:storePendingMap.firstKey();
    }

    @Override
    public String getSequenceKey(long seqNo) {
        // An empty queue gives "". A sequence missing from a non-empty queue gives null.
        return (kvqueue != null && kvqueue.size()>0)? kvqueue.get(seqNo) : "";
    }

    @Override
    public boolean checkSequences() {
        for (Long key : kvqueue.descendingKeySet()) {
            Long previousKey = kvqueue.lowerKey(key);
        }
        return true;
    }

    @Override
    public boolean isPrimary() {
        return primary;
    }

    @Override
    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    @Override
    public boolean isServer() { return server; }

    @Override
    public void setServer(boolean server) {
        this.server = server;
    }

    @Override
    public KMessage get(String mapKey) {
        // A null key returns null instead of reaching kvmap, because a skip-list map throws
        // NullPointerException on a null key.
        return mapKey != null ? kvmap.get(mapKey) : null;
    }

    @Override
    public String getCachePath() {
        return cachePath;
    }

    @Override
    public ConcurrentNavigableMap<String, KMessage> getKvmap() {
        return kvmap;
    }

    @Override
    public ConcurrentNavigableMap<Long, String> getKvqueue() { return kvqueue;  }

    @Override
    public ConcurrentLinkedQueue<KMessage> getClientPending() {
        return clientPending;
    }

    @Override
    public ConcurrentLinkedQueue<KMessage> getLeaderPending() {
        return leaderPending;
    }

    public ConcurrentLinkedQueue<KMessage> getSnapshotPending() {
        return snapshotPending;
    }

    /**
     * Only kvmap is replaced; kvqueue keeps its entries, so the caller must keep the two maps
     * consistent.
     */
    public void setKvmap(ConcurrentSkipListMap<String,KMessage> map) {
        kvmap = map;
    }

    @Override
    public void setCacheCallback(MemCacheCallback callback) {
        cacheCallback = callback;
    }

    /**
     * Leader-pending messages must run consecutively from sequence + 1. For example, with sequence
     * 10, pending 11, 12, 13 gives true and 11, 13 gives false. An empty queue gives true.
     */
    @Override
    public boolean checkLeaderPendingSequences() {
        // The check starts from the counter, so an unset counter of -1 requires the first pending
        // message to carry sequence 0.
        long previous = sequence;
        Iterator<KMessage> iterator = leaderPending.iterator();
        while (iterator.hasNext()) {
            KMessage m = iterator.next();
            // Each queued message is wrapped again only so that its sequence frame can be read;
            // the queue itself is not changed by this check.
            KMsg msg = KMsg.setMessage(m);
            if (msg.getSequence() != previous + 1) {
                return false;
            }
            previous = msg.getSequence();
        }
        return true;
    }

    public ConcurrentNavigableMap<Long, KMessage> getStorePendingMap() { return storePendingMap; }
}
