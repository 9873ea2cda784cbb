package org.quateria.kalimamq.crypto;

/**
 * A symmetric cipher over byte arrays.
 */
public interface QuateriaCrypto {

	byte[] encrypt(byte[] data);

	byte[] decrypt(byte[] data);
}
