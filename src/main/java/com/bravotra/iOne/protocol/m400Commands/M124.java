package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

/**
 * Sensor identification. The layout is this project's choice (26 data bytes): primary sensor
 * type at 0, secondary sensor type at 1, serial number at 2 (12 ASCII characters) and article
 * number at 14 (12 ASCII characters). The text fields are padded with spaces or NULs.
 */
public class M124 extends M400Command {

	public M124(Type type, byte[] buffer) {
		super(type, buffer);
	}

	public M124(Type type) {
		// GET sends no payload.
		super(type, new byte[(type == Type.GET)? 0 : 26]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G124";
		}else {
			return "S124";
		}
	}

	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g124";
		}else {
			return "s124";
		}
	}

	public byte getSensorTypePrimary() {
		return buffer.get(0);
	}

	// The padding is trimmed, so the callers can parse the numbers.
	public String getSerialNumber() {
		return readString(12, 2).trim();
	}

	public String getArticleNumber() {
		return readString(12, 14).trim();
	}
}
