/*
 * Reads calibration values from a reply with a 2-byte pressure at offset 50 and a 1-byte humidity
 * at 52. A non-GET request is given 55 zero bytes and a GET none.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

import java.nio.Buffer;

public class M113 extends M400Command {
	
	private static int calPressureBytes = 2;
	private static int calHumidityBytes = 1;
	
	private static int calPressureOffset = 50;
	private static int calHumidityOffset = calPressureOffset + calPressureBytes;

	public M113(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M113(Type type) {
		super(type, new byte[(type == Type.GET)? 0 : 55]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G113";
		}else {
			return "S113";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g113";
		}else {
			return "s113";
		}
	}
	
	public short getCalPressure(){
		return readShort(calPressureBytes, calPressureOffset);
	}
	
	/**
	 * Positions first because the get is relative; the position ends at 53.
	 */
	public byte getCalHumidity(){
		((Buffer) buffer).position(calHumidityOffset);
		return buffer.get();
	}
}
