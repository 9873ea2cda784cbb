/*
 * Converts between byte arrays and hex text, plus one Base64 decode. bufferToHex gives lowercase
 * digits through appendHexPair, and toHexString gives uppercase. hexToBuffer accepts either case
 * and odd lengths, while hexStrToByte expects an even-length string.
 */
package org.quateria.kalimamq.crypto;

import java.util.Base64;

public class HexString {

	/*
	 * Hex-encodes the bytes of a string in the platform charset (lowercase).
	 */
	public static String stringToHex(String str) {
		return bufferToHex(str.getBytes());
	}

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e',
			'f' };

	public static String bufferToHex(byte[] buffer) {
		return bufferToHex(buffer, 0, buffer.length);
	}

	public static String bufferToHex(byte[] buffer, int startOffset, int length) {
		StringBuffer hexBuffer = new StringBuffer(2 * length);
		// Offsets are not checked; a range past the array end throws
		// ArrayIndexOutOfBoundsException.
		int endOffset = startOffset + length;
		for (int i = startOffset; i < endOffset; i++) {
			appendHexPair(buffer[i], hexBuffer);
		}
		return hexBuffer.toString();
	}

	public static String hexToString(String hexadecimal) throws NumberFormatException {
		// Decodes the bytes with the platform charset.
		return new String(hexToBuffer(hexadecimal));
	}

	public static byte[] hexToBuffer(String hexadecimal) throws NumberFormatException {
		byte[] bArray;
		int length = hexadecimal.length();
		// Rounds up for odd lengths, so "abc" gives 2 bytes.
		bArray = new byte[(length + 1) / 2];
		boolean evenByte = true;
		byte nextByte = 0;
		int bytePointer = 0;
		// an odd-length string starts with a lone low nibble
		if (length % 2 == 1) {
			// An odd-length string's first digit is the low nibble of a byte, so "abc" gives 0x0a,
			// 0xbc.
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
				// Stores the high nibble; the low nibble is added on the next digit.
				nextByte = (byte) (iValue << 4);
			} else {
				// Adding the low nibble gives the full byte, e.g. "7f" is 0x70 + 0x0f = 0x7f. Byte
				// wraparound keeps the bit pattern right for high nibbles of 8 and above.
				nextByte += (byte) iValue;
				bArray[bytePointer++] = nextByte;
			}
			evenByte = !evenByte;
		}
		return bArray;
	}

	private static void appendHexPair(byte b, StringBuffer hexBuffer) {
		// The mask comes before the shift because b is sign-extended to int. For example, (byte)-1
		// & 0xF0 is 0xF0, and shifted right 4 it gives index 15, 'f'.
		char highHexChar = HEX_CHARS[(b & 0xF0) >> 4];
		char lowHexChar = HEX_CHARS[b & 0x0F];
		hexBuffer.append(highHexChar);
		hexBuffer.append(lowHexChar);
	}

	public static String toHexString(byte[] bytes) {
		String str = "";
		for (int i = 0; i < bytes.length; i++)
			str += String.format("%02X", bytes[i]);
		return str;
	}

	public static byte[] strToByte(String s) {
		// Decodes Base64, not hex; invalid input throws IllegalArgumentException.
		return Base64.getDecoder().decode(s);
	}

	public static byte[] hexStrToByte(String hex) {
		// With an odd length, the final substring(i, i + 2) goes past the end and throws.
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i = i + 2) {
			out[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return out;
	}
}
