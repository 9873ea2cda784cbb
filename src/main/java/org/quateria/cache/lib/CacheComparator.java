package org.quateria.cache.lib;

import java.util.Comparator;

/**
 * Orders a cache's keys: the default order of a MemCache.
 */
public class CacheComparator implements Comparator<String> {

	@Override
	public int compare(String key1, String key2) {
		return key1.compareTo(key2);
	}
}
