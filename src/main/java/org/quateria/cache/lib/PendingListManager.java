package org.quateria.cache.lib;

import java.util.ArrayList;
import java.util.Map;

/**
 * In a notary node, keeps the publications that arrive ahead of their cache's sequence in the
 * cache's store pending map, and hands them on in sequence order once the gap is filled.
 */
public class PendingListManager {

	/**
	 * Gives the messages to store now, in sequence order: msg, then the pending ones that follow it
	 * without a gap. A message ahead of the next sequence is kept pending and null is returned.
	 */
	public static ArrayList<KMsg> process(KMsg msg, MemCache memCache, boolean pendingList) {
		long next = memCache.getSequence() + 1;
		if (msg.getSequence() > next) {
			memCache.getStorePendingMap().put(msg.getSequence(), msg);
			return null;
		}
		ArrayList<KMsg> messages = new ArrayList<>();
		messages.add(msg);
		if (msg.getSequence() == next) {
			Map.Entry<Long, ?> pending;
			while ((pending = memCache.getStorePendingMap().firstEntry()) != null && pending.getKey() <= next + 1) {
				memCache.getStorePendingMap().remove(pending.getKey());
				if (pending.getKey() == next + 1) {
					messages.add((KMsg) pending.getValue());
					next++;
				}
			}
		}
		return messages;
	}
}
