/*
 * Stores name=value pairs in a file where each line is encrypted on its own and written as hex
 * text. Each read decrypts the whole file. Each put decrypts the file, writes back all existing
 * lines re-encrypted, then appends the pair if its name was not found. Names are compared with
 * String.matches, so the given name acts as a regular expression that must match the whole stored
 * name. setDevId uses a store to save a device ID on first use and read it back.
 */
package org.quateria.kalimamq.crypto;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.quateria.kalimamq.message.BytesArray;
import org.quateria.kalimamq.nodelib.LoadConfig;
import org.quateria.util.Logger;

public class KKeyStore {

	/**
	 * Holds one encrypted hex line per entry.
	 */
	private File keys;
	private BufferedWriter file = null;
	private QuateriaCrypto quateriaCrypto;
	private Logger logger;

	public KKeyStore(String directoryName, String fileName, byte[] key, Logger logger) throws IOException {
		File directory = new File(directoryName);
		this.logger = logger;
		if (!directory.exists()) {
			directory.mkdirs();
		}
		this.keys = new File(directory, fileName);
		if (!this.keys.exists()) {
			// A failed create is only logged; later reads then throw FileNotFoundException from
			// readFile.
			if (!this.keys.createNewFile() && this.logger != null) {
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR,
						"cannot create " + directory.getAbsolutePath() + fileName);
			}
		}
		// The key is hashed by AdvancedEncryptionStandard, so any length works.
		this.quateriaCrypto = new AdvancedEncryptionStandard(key, logger);
	}

	public void putKey(String name, String value) throws Exception {
		boolean found = false;
		ArrayList<String> lines = decryptFile();
		for (int i = 0; i < lines.size(); i++) {
			String[] nameAndValue = lines.get(i).split("=");
			if (nameAndValue[0].matches(name)) {
				// Every matching line is replaced, not only the first.
				lines.set(i, name + "=" + value);
				found = true;
			}
		}
		lines = encryptLines(lines);
		// FileWriter without append truncates the file, so every line has to be written back here.
		file = new BufferedWriter(new FileWriter(keys));
		synchronized (file) {
			for (int i = 0; i < lines.size(); i++) {
				file.write(lines.get(i));
				file.newLine();
			}
			if (!found) {
				ArrayList<String> newLine = new ArrayList<String>();
				newLine.add(name + "=" + value);
				newLine = encryptLines(newLine);
				file.write(newLine.get(0));
				file.newLine();
			}
			file.close();
		}
	}

	public String[] getKey() throws Exception {
		ArrayList<String> lines = decryptFile();
		String[] ret = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			// A limit of 2 keeps any '=' inside the value. A line without '=' throws
			// ArrayIndexOutOfBoundsException. Values come back in file order.
			String[] nameAndValue = lines.get(i).split("=", 2);
			ret[i] = nameAndValue[1];
		}
		return ret;
	}

	public void putKey(String name, byte[] value) throws Exception {
		boolean found = false;
		ArrayList<String> lines = decryptFile();
		for (int i = 0; i < lines.size(); i++) {
			String[] nameAndValue = lines.get(i).split("=");
			if (nameAndValue[0].matches(name)) {
				// Byte values are stored as uppercase hex from toHexString.
				lines.set(i, name + "=" + HexString.toHexString(value));
				found = true;
			}
		}
		lines = encryptLines(lines);
		file = new BufferedWriter(new FileWriter(keys));
		synchronized (file) {
			for (int i = 0; i < lines.size(); i++) {
				file.write(lines.get(i));
				file.newLine();
			}
			if (!found) {
				ArrayList<String> newLine = new ArrayList<String>();
				newLine.add(name + "=" + HexString.toHexString(value));
				newLine = encryptLines(newLine);
				file.write(newLine.get(0));
				file.newLine();
			}
			file.close();
		}
	}

	public String getKey(String name) throws Exception {
		ArrayList<String> lines = decryptFile();
		int k = 0;
		// The first match wins, and a missing name returns "".
		while (k < lines.size() && !lines.get(k).split("=")[0].matches(name)) {
			k++;
		}
		if (k < lines.size())
			return lines.get(k).split("=", 2)[1];
		else
			return "";
	}

	public boolean keyExist(byte[] keyValue) throws Exception {
		boolean ret = false;
		ArrayList<String> lines = decryptFile();
		for (int i = 0; !ret && i < lines.size(); i++) {
			String[] nameAndValue = lines.get(i).split("=");
			// The value is compared against the uppercase hex of keyValue. Hex digits contain no
			// regex metacharacters, so this is an exact match.
			if (nameAndValue[1].matches(HexString.toHexString(keyValue)))
				ret = true;
		}
		return ret;
	}

	// pads each line with '*' to a multiple of 16 chars, then encrypts and hex-encodes it
	private ArrayList<String> encryptLines(ArrayList<String> lines) throws Exception {
		for (int i = 0; i < lines.size(); i++) {
			// Pads with '*' so the text is a multiple of 16 characters. For example, "a=b" gets 13
			// stars. decryptFile strips every '*', so stars inside names or values are lost on
			// read.
			while (lines.get(i).length() % 16 != 0) {
				lines.set(i, lines.get(i) + "*");
			}
			// PKCS5 adds a full block to the already aligned 16 bytes, so each 16-character line
			// is written as 64 hex characters.
			lines.set(i, HexString.toHexString(quateriaCrypto.encrypt(lines.get(i).getBytes())));
		}
		return lines;
	}

	private ArrayList<String> decryptFile() throws Exception {
		ArrayList<String> lines = readFile();
		for (int i = 0; i < lines.size(); i++) {
			// If decrypt returns null, the String constructor throws NullPointerException, which
			// reaches the caller.
			lines.set(i, new String(quateriaCrypto.decrypt(HexString.hexStrToByte(lines.get(i))), "UTF-8"));
			lines.set(i, lines.get(i).replaceAll("\\*", ""));
		}
		return lines;
	}

	private ArrayList<String> readFile() throws IOException {
		BufferedReader in = null;
		ArrayList<String> lines = new ArrayList<String>();
		try {
			in = new BufferedReader(new FileReader(keys));
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} catch (IOException ex) {
			if (logger != null) {
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, "readFile IOException");
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, ex);
			}
			// Rethrown after logging, so callers see a missing or unreadable file.
			throw ex;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				if (logger != null) {
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, "readfile in.close IOException");
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, e);
				}
			}
		}
		return lines;
	}

	public String getName(byte[] keyValue) throws Exception {
		ArrayList<String> lines = decryptFile();
		int k = 0;
		// This is the reverse of getKey(String): it finds the first name whose value is the
		// uppercase hex of keyValue, or returns "".
		while (k < lines.size() && !lines.get(k).split("=")[1].matches(HexString.toHexString(keyValue))) {
			k++;
		}
		if (k < lines.size())
			return lines.get(k).split("=")[0];
		else
			return "";
	}

	/**
	 * On first use, builds the ID from BytesArray.getDevID and the server port and saves it
	 * encrypted. It then always reads the ID back from the file. Any exception is logged and gives
	 * null.
	 */
	public static byte[] setDevId(LoadConfig config, byte[] key) {
		Logger logger = config.getLogger();
		try {
			String path = config.getFilesPath();
			boolean generateMac = config.getGenerateMacAddr();
			KKeyStore keyStore = new KKeyStore(path, "deviceID", key, logger);
			if (keyStore.getKey("deviceID").equals("")) {
				keyStore.putKey("deviceID",
						BytesArray.getDevID(generateMac) + "_" + config.getServerPort());
				if (logger != null) {
					logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "deviceID saved in a crypted file");
				}
			}
			// Reading the file again means the returned bytes are exactly what is stored, taken in
			// the platform charset.
			byte[] deviceIdBytes = keyStore.getKey("deviceID").getBytes();
			if (logger != null) {
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.INFO, "setDevId deviceID=" + new String(deviceIdBytes));
			}
			return deviceIdBytes;
		} catch (Exception ex) {
			if (logger != null) {
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, "setDevId Exception");
				logger.log_srvMsg("QuateriaMQ", "KeyStore", Logger.ERR, ex);
			}
		}
		return null;
	}
}
