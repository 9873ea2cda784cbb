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
	private byte[] iv = "6wXvXZLyXMeJWbXy".getBytes();
	private Logger logger;

	public AdvancedEncryptionStandard(byte[] pwd, Logger logger) {
		MessageDigest sha;
		this.logger = logger;
		try {
			sha = MessageDigest.getInstance("SHA-256");
			pwd = sha.digest(pwd);
			pwd = Arrays.copyOf(pwd, 32);
			secretKey = new SecretKeySpec(pwd, "AES");
		} catch (NoSuchAlgorithmException ex) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, "init exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, ex);
		}
	}

	@Override
	public byte[] encrypt(byte[] data) {
		try {
			IvParameterSpec ivspec = new IvParameterSpec(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
			return cipher.doFinal(data);
		} catch (Exception ex) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, "encrypt exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, ex);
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
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, "decrypt exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, e);
			return decryptECB(data);
		}
	}

	public byte[] decryptECB(byte[] data) {
		try {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 40, "try decryptECB");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, "decryptECB exception");
			logger.log_srvMsg("QuateriaMQ", "AdvancedEncryptionStandard", 30, e);
			return null;
		}
	}

}
