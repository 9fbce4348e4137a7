package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

import java.nio.charset.Charset;

/**
 * Calibration write. The layout is this project's choice (55 data bytes, the M113 table size):
 * O2 selector at 0, adjustment selector at 1, the floats phi0 Tb, phi100 Tb, phi0 Tref,
 * phi100 Tref, Tm0, Tm100 and Tb at 2 to 26, temperature unit at 30, O2 value (float) at 31,
 * O2 unit at 35, date (8 ASCII) at 36, time (6 ASCII, space padded) at 44, pressure (short) at
 * 50, humidity (byte) at 52 and salinity (short) at 53. Pressure and humidity sit where M113
 * reads them.
 */
public class M112 extends M400Command {

	public M112(M112 command) {
		super(command);
	}

	public M112(Type type, byte[] buffer) {
		super(type, buffer);
	}

	public M112(Type type) {
		// GET sends no payload.
		super(type, new byte[(type == Type.GET)? 0 : 55]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G112";
		}else {
			return "S112";
		}
	}

	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g112";
		}else {
			return "s112";
		}
	}

	public void setO2CalSelector(byte selector) { buffer.put(0, selector); }
	public void setAdjCalSelector(byte selector) { buffer.put(1, selector); }
	public void setPhi0TbCorr(float value) { writeFloat(value, 2); }
	public void setPhi100TbCorr(float value) { writeFloat(value, 6); }
	public void setPhi0TrefCorr(float value) { writeFloat(value, 10); }
	public void setPhi100TrefCorr(float value) { writeFloat(value, 14); }
	public void setTm0(float value) { writeFloat(value, 18); }
	public void setTm100(float value) { writeFloat(value, 22); }
	public void setTb(float value) { writeFloat(value, 26); }
	public void setTempUnitCode(byte code) { buffer.put(30, code); }
	public void setO2ValuePerc(float value) { writeFloat(value, 31); }
	public void setO2UnitCode(byte code) { buffer.put(35, code); }
	public void setCalDate(String date) { writeText(date, 8, 36); }
	public void setCalTime(String time) { writeText(time, 6, 44); }
	public void setPressure(short pressure) { writeShort(pressure, 50); }
	public void setHumidity(byte humidity) { buffer.put(52, humidity); }
	public void setSalinity(short salinity) { writeShort(salinity, 53); }

	// Pads with spaces or cuts to exactly size characters.
	private void writeText(String text, int size, int offset) {
		writeBytes(String.format("%-" + size + "." + size + "s", text).getBytes(Charset.forName("US-ASCII")), offset);
	}
}
