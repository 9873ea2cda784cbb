package org.quateria.kalimamq.crypto;

import java.util.Base64;

public class HexString {

	/*
	 * Hex-encodes the bytes of a string in the platform charset (lowercase).
	 */
	public static String stringToHex(String str) {
		return bufferToHex(str.getBytes());
	}

	private static final char[] kHexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
			'f' };

	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	public static String bufferToHex(byte[] buffer, int startOffset, int length) {
		StringBuffer hexBuffer = new StringBuffer(2 * length);
		int endOffset = startOffset + length;
		for (int i = startOffset; i < endOffset; i++) {
			appendHexPair(buffer[i], hexBuffer);
		}
		return hexBuffer.toString();
	}

	public static String hexToString(String hexadecimal) throws NumberFormatException {
		byte[] ba = HexString.hexToBuffer(hexadecimal);
		return new String(ba);
	}

	public static byte[] hexToBuffer(String hexadecimal) throws NumberFormatException {
		byte[] bArray;
		int length = hexadecimal.length();
		bArray = new byte[(length + 1) / 2];
		boolean evenByte = true;
		byte nextByte = 0;
		int bytePointer = 0;
		// an odd-length string starts with a lone low nibble
		if (length % 2 == 1) {
			evenByte = false;
		}
		for (int c = 0; c < length; c++) {
			char nextChar = hexadecimal.charAt(c);
			int iValue = -1;
			if (nextChar >= '0' && nextChar <= '9') {
				iValue = nextChar - '0';
			} else if (nextChar >= 'A' && nextChar <= 'F') {
				iValue = nextChar - 'A' + 10;
			} else if (nextChar >= 'a' && nextChar <= 'f') {
				iValue = nextChar - 'a' + 10;
			} else {
				throw new NumberFormatException("Invalid hex digit '" + nextChar + "'.");
			}
			if (evenByte) {
				nextByte = (byte) (iValue << 4);
			} else {
				nextByte += (byte) iValue;
				bArray[bytePointer++] = nextByte;
			}
			evenByte = !evenByte;
		}
		return bArray;
	}

	private static void appendHexPair(byte b, StringBuffer hexBuffer) {
		char highHexChar = kHexChars[(b & 0xF0) >> 4];
		char lowHexChar = kHexChars[b & 0x0F];
		hexBuffer.append(highHexChar);
		hexBuffer.append(lowHexChar);
	}

	public static String toHexString(byte[] ba) {
		String str = "";
		for (int i = 0; i < ba.length; i++)
			str += String.format("%02X", ba[i]);
		return str;
	}

	public static byte[] strToByte(String s) {
		byte[] decodedBytes = Base64.getDecoder().decode(s);
		return decodedBytes;
	}

	public static byte[] hexStrToByte(String xx) {
		int m = 0, n = 0;
		byte byteValue = 0;
		byte[] out = new byte[xx.length() / 2];
		for (int i = 0; i < xx.length(); i = i + 2) {
			m = i;
			n = i + 2;
			int intValue = Integer.parseInt(xx.substring(m, n), 16);
			byteValue = (byte) intValue;
			out[i / 2] = byteValue;
		}
		return out;
	}
}
