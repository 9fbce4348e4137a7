package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

/**
 * Process parameters stored in the sensor. The layout is this project's choice (5 data bytes):
 * pressure (short, mbar) at 0, humidity (byte) at 2, salinity (short) at 3.
 */
public class M131 extends M400Command {

	public M131(Type type, byte[] buffer) {
		super(type, buffer);
	}

	public M131(Type type) {
		// GET sends no payload.
		super(type, new byte[(type == Type.GET)? 0 : 5]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G131";
		}else {
			return "S131";
		}
	}

	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g131";
		}else {
			return "s131";
		}
	}

	public short getProcPressure() {
		return readShort(2, 0);
	}

	public void setProcPressure(short pressure) {
		writeShort(pressure, 0);
	}

	public byte getProcHumidity() {
		return buffer.get(2);
	}

	public void setProcHumidity(byte humidity) {
		buffer.put(2, humidity);
	}

	public short getProcSalinity() {
		return readShort(2, 3);
	}

	public void setProcSalinity(short salinity) {
		writeShort(salinity, 3);
	}
}
