package org.quateria.cache.lib;

/**
 * Receives the messages that History reads back.
 */
public interface HistoryCallback {

	void onMessageReaded(KMsg msg);
}
