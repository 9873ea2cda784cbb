/*
 * Orders Long sequence numbers ascending with Long.compare after unboxing both.
 */
package org.quateria.cache.lib;

import java.util.Comparator;

/**
 * Orders messages by sequence.
 */
public class SequenceComparator implements Comparator<Long> {

	@Override
	public int compare(Long sequence1, Long sequence2) {
		return Long.compare(sequence1, sequence2);
	}
}
