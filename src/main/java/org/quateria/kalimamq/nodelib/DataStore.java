/*
 * Declares a node's store of caches. It covers lookup of a message by cache path and key, and the
 * map of caches as KCache. It also covers adding a cache or setting its key comparator, applying a
 * received message to a cache through set, and reacting to connection changes.
 */
package org.quateria.kalimamq.nodelib;

import java.nio.channels.SocketChannel;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quateria.kalimamq.message.KMessage;
import org.quateria.kalimamq.netlib.NioClient;

/**
 * A node's set of caches, kept in sync with the notaries.
 */
public interface DataStore {

	KMessage get(String cachePath, String key);

	void destroy();

	void close();

	ConcurrentHashMap<String, KCache> getMemCaches();

	KCache getMemCache(String cachePath);

	void addCache(String cachePath);

	void setCacheComparator(Comparator<String> cacheComparator, String cachePath);

	void set(SocketChannel socketChannel, String cachePath, KMessage kMessage, boolean pendingList);

	String[] getCacheList();

	void onConnectedChange(AtomicBoolean connected, NioClient nioClient);
}
