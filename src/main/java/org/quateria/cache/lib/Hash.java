package org.quateria.cache.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 hash of a message's frames, the check that chains stored messages.
 */
public class Hash {

	private final byte[] hash;

	public Hash(byte[][] frames) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		for (byte[] frame : frames) {
			digest.update(frame);
		}
		hash = digest.digest();
	}

	public byte[] getHash() {
		return hash;
	}
}
