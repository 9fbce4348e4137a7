package com.bravotra.iOne.protocol.utilities;

public class HexToByteArray {

	/**
	 * Two hex digits per byte, high nibble first: "FF" gives {(byte) 0xFF}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}
}
