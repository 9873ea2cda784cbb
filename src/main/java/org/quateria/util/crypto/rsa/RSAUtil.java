/*
 * Keeps an RSA key pair as two Base64 text files in one folder, and encrypts or decrypts with it.
 * generateKeyPairFiles writes the pair once, and the read methods return the Base64 strings.
 * encrypt and decrypt decode those strings into X.509 and PKCS#8 key specs respectively.
 */
package org.quateria.util.crypto.rsa;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The node's RSA key pair, kept as Base64 in two files of a folder, and RSA encryption with it.
 */
public class RSAUtil {

	public static final String PUBLIC_KEY_FILE = "publicKey";
	public static final String PRIVATE_KEY_FILE = "privateKey";
	/**
	 * With PKCS#1 v1.5 padding and a 2048-bit key, one encrypt call takes at most 245 bytes (256 -
	 * 11); a 16-byte AES key fits.
	 */
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/** Writes a new key pair in the folder, unless both files are there already. */
	public static void generateKeyPairFiles(String path) throws NoSuchAlgorithmException, IOException {
		File publicFile = new File(path, PUBLIC_KEY_FILE);
		File privateFile = new File(path, PRIVATE_KEY_FILE);
		// When only one of the two files exists, a new pair overwrites both, so the files always
		// hold halves of the same pair.
		if (publicFile.exists() && privateFile.exists()) {
			return;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		// The parent of the key file is the folder itself, created with its parents; a false
		// result when it already exists is ignored.
		publicFile.getParentFile().mkdirs();
		Files.writeString(publicFile.toPath(), Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
		Files.writeString(privateFile.toPath(), Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
	}

	public static String readPublicKeyFromFile(String path) throws IOException {
		// trim drops a trailing newline or spaces, which the basic Base64 decoder would reject.
		return Files.readString(new File(path, PUBLIC_KEY_FILE).toPath()).trim();
	}

	public static String readPrivateKeyFromFile(String path) throws IOException {
		return Files.readString(new File(path, PRIVATE_KEY_FILE).toPath()).trim();
	}

	public static byte[] encrypt(byte[] data, String base64PublicKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64PublicKey))));
		} catch (InvalidKeySpecException e) {
			// Malformed key bytes surface as the declared InvalidKeyException. A string that isn't
			// Base64 throws IllegalArgumentException from the decoder instead.
			throw new InvalidKeyException(e);
		}
		return cipher.doFinal(data);
	}

	public static byte[] decrypt(byte[] data, String base64PrivateKey) throws InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64PrivateKey))));
		} catch (InvalidKeySpecException e) {
			// As in encrypt, a bad PKCS#8 spec is rewrapped as InvalidKeyException.
			throw new InvalidKeyException(e);
		}
		return cipher.doFinal(data);
	}
}
