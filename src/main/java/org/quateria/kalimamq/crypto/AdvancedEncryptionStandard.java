/*
 * Encrypts and decrypts byte arrays with AES, using a key made by hashing the password with
 * SHA-256. encrypt uses CBC with PKCS5 padding and the iv field. decrypt does the same, and if
 * that throws it retries in ECB mode with the same key. Failures are logged and returned as null
 * instead of thrown.
 */
package org.quateria.kalimamq.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.quateria.util.Logger;

public class AdvancedEncryptionStandard implements QuateriaCrypto {

	private SecretKeySpec secretKey;
	/**
	 * encrypt and decrypt both read this field, so data decrypts only with the IV it was encrypted
	 * with.
	 */
	private byte[] iv = "6wXvXZLyXMeJWbXy".getBytes();
	private Logger logger;

	public AdvancedEncryptionStandard(byte[] pwd, Logger logger) {
		MessageDigest sha;
		this.logger = logger;
		try {
			sha = MessageDigest.getInstance("SHA-256");
			pwd = sha.digest(pwd);
			// SHA-256 output is already 32 bytes, so copyOf leaves it unchanged and gives a
			// 256-bit AES key.
			pwd = Arrays.copyOf(pwd, 32);
			secretKey = new SecretKeySpec(pwd, "AES");
		} catch (NoSuchAlgorithmException ex) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, "init exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, ex);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
			// With PKCS5 padding, the output is the input rounded up to the next 16-byte multiple,
			// plus a whole block when the input is already aligned. For example, 32 bytes in gives
			// 48 bytes out.
			return cipher.doFinal(data);
		} catch (Exception ex) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, "encrypt exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, ex);
		}
		return null;
	}

	@Override
	public byte[] decrypt(byte[] data) {
		try {
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivspec);
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, "decrypt exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
			// Any failure, including a padding error from a wrong key or bad data, falls back to
			// ECB. The result is null only if that also fails.
			return decryptECB(data);
		}
	}

	/**
	 * ECB takes no IV, so only the key is passed to init.
	 */
	public byte[] decryptECB(byte[] data) {
		try {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.WARNING, "try decryptECB");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, "decryptECB exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", Logger.ERR, e);
			return null;
		}
	}

}
