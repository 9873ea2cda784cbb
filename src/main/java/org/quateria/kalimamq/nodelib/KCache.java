/*
 * Declares one cache. It holds a key-to-message map and a sequence-to-key map, a current sequence
 * that can be set or incremented, and the lowest and highest sequences still held. It also has
 * client and leader pending queues with their sequence checks, primary and server flags, and a
 * callback that hears each update.
 */
package org.quateria.kalimamq.nodelib;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentNavigableMap;

import org.quateria.kalimamq.message.KMessage;

/**
 * One cache: its messages by key, its keys by sequence, and its pending messages.
 */
public interface KCache {

	boolean wasClientPending(KMessage kMessage);

	void destroy();

	void storeLocal(KMessage kMessage, boolean snapshotSync);

	long getSequence();

	void setSequence(long sequence);

	long incrSequence();

	long getHighestRemainingSequence();

	long getLowestRemainingSequence();

	String getSequenceKey(long sequence);

	boolean checkSequences();

	boolean isPrimary();

	void setPrimary(boolean primary);

	boolean isServer();

	void setServer(boolean server);

	KMessage get(String key);

	String getCachePath();

	ConcurrentNavigableMap<String, KMessage> getKvmap();

	ConcurrentNavigableMap<Long, String> getKvqueue();

	ConcurrentLinkedQueue<KMessage> getClientPending();

	ConcurrentLinkedQueue<KMessage> getLeaderPending();

	void setCacheCallback(MemCacheCallback callback);

	boolean checkLeaderPendingSequences();
}
