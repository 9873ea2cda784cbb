package org.quateria.kalimamq.message;

import java.io.ByteArrayOutputStream;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.UUID;

/**
 * A growing array of bytes, with its CRC-64, and byte helpers.
 */
public class BytesArray {

	/* CRC-64/ECMA-182 polynomial */
	private static final long POLY = 0x42F0E1EBA9EA3693L;

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public void putBytes(byte[] data) {
		bytes.writeBytes(data);
	}

	public byte[] getBytes() {
		return bytes.toByteArray();
	}

	public long crc64() {
		long crc = 0;
		for (byte b : bytes.toByteArray()) {
			crc ^= (long) (b & 0xFF) << 56;
			for (int i = 0; i < 8; i++) {
				crc = (crc < 0) ? (crc << 1) ^ POLY : crc << 1;
			}
		}
		return crc;
	}

	public static byte[] concatByteArrays(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/**
	 * The device id: the hex MAC address of the first interface that has one, or a random one when
	 * generateMac is set or no interface has an address.
	 */
	public static String getDevID(boolean generateMac) {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (!generateMac && interfaces != null && interfaces.hasMoreElements()) {
				byte[] mac = interfaces.nextElement().getHardwareAddress();
				if (mac != null && mac.length > 0) {
					StringBuilder id = new StringBuilder();
					for (byte b : mac) {
						id.append(String.format("%02X", b));
					}
					return id.toString();
				}
			}
		} catch (Exception e) {
			// no readable interface: a random id follows
		}
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
	}
}
