/*
 * Makes a random 128-bit AES key with the JCA KeyGenerator, and a 16-byte initialization vector
 * from SecureRandom, one AES block long.
 */
package org.quateria.util.crypto.aes;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.KeyGenerator;

/**
 * A fresh AES session key and initialization vector.
 */
public class AESKeyGenerator {

	public static byte[] getAESKey() throws NoSuchAlgorithmException {
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		return generator.generateKey().getEncoded();
	}

	public static byte[] getIV() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return iv;
	}
}
