/*
 * Keeps the latest message for each key in a sorted map, plus an index from each stored message's
 * sequence number to its key, so the oldest entry can be found and sequence ranges reported.
 * storeLocal is the one write path: a message with a body adds or replaces its key, and an empty
 * body deletes it. It updates both maps together and then trims the oldest entry once a positive
 * maxSize is exceeded. Three queues hold messages waiting for acceptance by client, leader or
 * snapshot, matched by comparing signature bytes. The sequence field holds the last sequence
 * applied, starting at -1.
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

public class MemCache implements KCache {

	// cache
	private String address;
	/**
	 * Key to latest message, ordered by the supplied comparator or by CacheComparator.
	 */
	private ConcurrentNavigableMap<String, KMessage> kvmap;
	private ConcurrentLinkedQueue<KMessage> clientPending;
	private ConcurrentLinkedQueue<KMessage> leaderPending;	
	private ConcurrentLinkedQueue<KMessage> snapshotPending;
	
	private ConcurrentNavigableMap<Long, KMessage>  storePendingMap;
	
	private long sequence; // last sequence
	/**
	 * Sequence to key, with one entry for each key in kvmap; storeLocal keeps the two in step, and
	 * the first entry is the oldest one to evict.
	 */
	private ConcurrentNavigableMap<Long, String> kvqueue;
	private Logger logger;
	private MemCacheCallback cacheCallback;

	protected void setCacheCallback(MemCacheCallback cacheCallback) {
		this.cacheCallback = cacheCallback;
	}

	/**
	 * Eviction happens only when this is above zero, so the default -1 turns it off.
	 */
	private int maxSize = -1;
	public MemCache(String address, Comparator<String> comparator, Logger logger) {
		this.address = address;
		kvmap = new ConcurrentSkipListMap<String, KMessage>(comparator);
		kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());

		storePendingMap = new ConcurrentSkipListMap<Long, KMessage>(new SequenceComparator());
		clientPending = new ConcurrentLinkedQueue<KMessage>();
		leaderPending = new ConcurrentLinkedQueue<KMessage>();
		snapshotPending = new ConcurrentLinkedQueue<KMessage>();
		setSequence(-1L);
		this.logger = logger;
	}

	public MemCache(String address, Logger logger) {
		this.address = address;
		kvmap = new ConcurrentSkipListMap<String, KMessage>(new CacheComparator());
		kvqueue = new ConcurrentSkipListMap<Long, String>(new SequenceComparator());
		storePendingMap = new ConcurrentSkipListMap<Long, KMessage>(new SequenceComparator());

		clientPending = new ConcurrentLinkedQueue<KMessage>();
		leaderPending = new ConcurrentLinkedQueue<KMessage>();
		snapshotPending = new ConcurrentLinkedQueue<KMessage>();
		setSequence(-1L);
		this.logger = logger;	
	}
		
	// cache methods

	//check if msg is a message waiting for acceptance by client
	//return true if the msg was pending. 
	protected boolean wasClientPending(KMessage msg) {
		// A non-empty ttld property counts as pending without scanning the queue; otherwise
		// signatures are compared by content, not by reference.
		KMsg iMsg = KMsg.setMessage(msg);
		String ttld = iMsg.getProp("ttld");
		if (ttld != null && !"".equals(ttld)) {
			return true;
		}
		
		for (KMessage pending : clientPending) {
			KMsg pMsg = (KMsg) pending;
			if (Arrays.equals(pMsg.getSign(), iMsg.getSign()))  {
				return true;
			}
		}
		return false;
	}
	
	//check if msg is a message waiting for acceptance by leader
	//return true if the msg was pending. 
	protected boolean wasLeaderPending(KMessage msg) {
		KMsg iMsg = KMsg.setMessage(msg);
		String ttld = iMsg.getProp("ttld");
		if (ttld != null && !"".equals(ttld)) {
			return true;
		}
		
		for (KMessage pending : leaderPending) {
			KMsg pMsg = (KMsg) pending;
			if (Arrays.equals(pMsg.getSign(), iMsg.getSign())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first matching entry and returns the queued instance rather than the
	 * argument, or null when none matches.
	 */
	protected KMsg removeClientPending(KMessage msg) {
		KMsg iMsg = KMsg.setMessage(msg);
		Iterator<KMessage> iter = clientPending.iterator();
		while (iter.hasNext()) {
			KMsg pMsg = (KMsg) iter.next();
			if (Arrays.equals(pMsg.getSign(), iMsg.getSign())) {
				iter.remove();
				return pMsg;
			}
		}
		return null;
	}

	protected KMsg removeLeaderPending(KMessage msg) {
		KMsg iMsg = KMsg.setMessage(msg);
		Iterator<KMessage> iter = leaderPending.iterator();
		while (iter.hasNext()) {
			KMsg pMsg = (KMsg) iter.next();
			if (Arrays.equals(pMsg.getSign(), iMsg.getSign())) {
				iter.remove();
				return pMsg;
			}
		}
		return null;
	}
	
	protected KMsg removeSnapshotPending(KMessage msg) {
		KMsg iMsg = KMsg.setMessage(msg);
		Iterator<KMessage> iter = snapshotPending.iterator();
		while (iter.hasNext()) {
			KMsg pMsg = (KMsg) iter.next();
			if (Arrays.equals(pMsg.getSign(), iMsg.getSign())) {
				iter.remove();
				return pMsg;
			}
		}
		return null;
	}
	
	/**
	 * Clears the client and leader queues and both maps; snapshotPending, storePendingMap and
	 * sequence are left as they are.
	 */
	public void destroy() {
		clientPending.clear();
		leaderPending.clear();

		kvmap.clear();
		kvqueue.clear();
	}

	/**
	 * Synchronized so that the kvmap/kvqueue pair and the eviction step change as a unit for
	 * concurrent callers of this method.
	 */
	protected synchronized void storeLocal(KMessage msg, boolean fromVsc) {
		KMsg iMsg = KMsg.setMessage(msg);
		String key = iMsg.getKey();

		// 13: snapshot response
		if (iMsg.getType() == 13 || key == null) {
			// Nothing is stored and the sequence is not moved here, but the size check below still
			// runs.
			logger.log_srvMsg("NodeLib", "MemCache", Logger.WARNING,"StoreLocal msgType = KMessage.SNAPSHOTRESP or key==null");
			
				} else {
			// Set before branching, so deletes advance the sequence too; a value below -1 is
			// dropped by setSequence.
			setSequence(iMsg.getSequence());
			if (iMsg.getBodySize() > 0) {
				logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO,"StoreLocal add address=" + iMsg.getAddress() + " key=" + key);
				// Replacing a key drops its old index entry so each key keeps one sequence: key
				// "a" at 5 updated at 9 turns kvqueue {5:a} into {9:a}.
				if (kvmap.containsKey(key)) {
					KMsg oMsg = (KMsg) kvmap.get(key);
					long oSeq = oMsg.getSequence();

					// remove msg from queue
				  logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG,"StoreLocal update kvqueue remove address=" + address + " key=" + key + " seq=" + oSeq);
					kvqueue.remove(oSeq);
				}
				// add msg at queue end
				logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG,"StoreLocal update kvqueue put address" + address + " key=" + key);
				kvqueue.put(iMsg.getSequence(), key);
				kvmap.put(key, iMsg);
				if (cacheCallback != null) {
					cacheCallback.putData(iMsg);
				}
			} else { // delete
				logger.log_srvMsg("NodeLib", "MemCache", Logger.INFO,"StoreLocal remove address= " + address + " key=" + key);

				if (kvmap.containsKey(key)) {
					KMsg oMsg = (KMsg) kvmap.get(key);
					long oSeq = oMsg.getSequence();

					kvqueue.remove(oSeq);
					kvmap.remove(key);
					if (cacheCallback != null) {
						cacheCallback.removeData(iMsg);
					}

					// The next-newer stored message takes over the deleted one's previous value,
					// so the previous links skip the gap: with sequences 3, 5, 8 and 5 deleted,
					// the message at 8 gets 5's previous.
					Map.Entry<Long, String> nextEntry = kvqueue.higherEntry(oSeq);
					if (nextEntry != null) {
						KMsg nextMsg = KMsg.setMessage(kvmap.get(nextEntry.getValue()));
						nextMsg.setPrevious(oMsg.getPrevious());
						logger.log_srvMsg("NodeLib", "MemCache", Logger.DEBUG,"StoreLocal update kvmap key=" + nextMsg.getKey() + " seq=" + nextMsg.getSequence() +
								" previous=" + nextMsg.getPrevious());
	
						// Put back under its own key so the map holds the updated previous value.
						kvmap.put(nextMsg.getKey(), nextMsg);
					}
				}
			}
		}

		// Each store adds at most one key, so removing one oldest entry restores the limit: with
		// maxSize 2 and keys at 1 and 2, storing at 3 evicts the key at 1.
		if (maxSize > 0 && kvmap.size() > maxSize)
		{
			String firstKey = kvqueue.firstEntry().getValue();
			kvqueue.remove(kvqueue.firstKey());
			kvmap.remove(firstKey);
		}
	}

	public long getSequence() { return sequence; }

	/**
	 * Values below -1 are ignored, so -1 remains the lowest value, meaning nothing applied yet.
	 */
	protected void setSequence(long sequence) {
	  // values below -1 are ignored
	  if(sequence < -1) {
	  	return;
	  }
		this.sequence = sequence;

	}

	protected long incrSequence() { 
	  this.sequence++;
	  return this.sequence;
	}
	
	/**
	 * Returns -1 when nothing is stored.
	 */
	public long getHighestRemainingSequence() {
		if (!kvqueue.isEmpty()) {
			return kvqueue.lastKey();
		}
		else return -1;
	}
	
	public long getLowestRemainingSequence() {
		if (!kvqueue.isEmpty()) {
			return kvqueue.firstKey();
		}
		else return -1;
	}
	
	protected long getLowestSequenceInStorePendingMap() {
		if (!storePendingMap.isEmpty()) {
			return storePendingMap.firstKey();
		}
		else return -1;
	}

	/**
	 * Returns "" when the index is empty, but null when it has entries and none at this sequence.
	 */
	public String getSequenceKey(long sequence) {
		if (kvqueue != null && kvqueue.size() > 0) {
			return kvqueue.get(sequence);
		}
		return "";
	}

	public KMessage get(String key) {
		if (key != null) {
			return kvmap.get(key);
 		}
		return null;
	}

	public String getAddress() {
		return address;
	}

	public ConcurrentNavigableMap<String, KMessage> getKvmap() {
		return kvmap;
	}

	public ConcurrentNavigableMap<Long, String> getKvqueue() {
		return kvqueue;
	}

	protected ConcurrentLinkedQueue<KMessage> getClientPending() {
		return clientPending;
	}

	protected ConcurrentLinkedQueue<KMessage> getLeaderPending() {
		return leaderPending;
	}

	protected ConcurrentLinkedQueue<KMessage> getSnapshotPending() {
		return snapshotPending;
	}

	protected void setKvmap(ConcurrentSkipListMap<String, KMessage> kvmap) {
		this.kvmap = kvmap;
	}

	// true if the leader pending sequences follow the current sequence without gaps
	protected boolean checkLeaderPendingSequences() {
		// Walks the queue in insertion order from the current sequence: with sequence 4, pending
		// 5,6,7 gives true and 5,7 gives false; an empty queue gives true.
		long nM; 
		
		nM = sequence;
		
		for (KMessage msg : leaderPending) {
			KMsg iMsg = KMsg.setMessage(msg);
			if (iMsg.getSequence() != nM+1) {
				return false;
			}
			nM = iMsg.getSequence();
		}
		return true;
	}
	
	protected ConcurrentNavigableMap<Long,KMessage> getStorePendingMap() {
		return storePendingMap;
	}

	@Override
	public void setMaxSize(int maxSize) {
		// The limit is checked only on the next storeLocal, which evicts one entry, so lowering it
		// below the current size shrinks the cache by one per store.
		this.maxSize = maxSize;
	}

	public void setKvmap(ConcurrentNavigableMap<String, KMessage> kvmap) {
		this.kvmap = kvmap;
	}

}
