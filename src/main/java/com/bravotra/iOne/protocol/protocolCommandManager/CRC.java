package com.bravotra.iOne.protocol.protocolCommandManager;

import java.nio.ByteBuffer;

/**
 * 16-bit frame CRC. The algorithm is this project's choice: CRC-16/CCITT-FALSE (polynomial
 * 0x1021, initial value 0xFFFF, no reflection, no final xor).
 */
public class CRC {

	/**
	 * CRC over the bytes from offset up to the buffer's current position. Absolute reads are used,
	 * so the position is left where it was and the caller writes the CRC there.
	 */
	public static short calculateCRC(ByteBuffer buffer, int offset) {
		int crc = 0xFFFF;
		for (int i = offset; i < buffer.position(); i++) {
			crc ^= (buffer.get(i) & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return (short) crc;
	}
}
