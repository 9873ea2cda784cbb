package org.quateria.kalimamq.nodelib;

import org.quateria.kalimamq.message.KMessage;

/**
 * Listens to the updates of one cache.
 */
public interface MemCacheCallback {

	String getCachePath();

	void putData(String key, KMessage kMessage);

	void removeData(String key);
}
