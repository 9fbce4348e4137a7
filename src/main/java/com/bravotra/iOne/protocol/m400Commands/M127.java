/*
 * Command with a one-byte payload for non-GET requests, whose setter writes a counter code into
 * byte 0 through the inherited writeBytes.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

public class M127 extends M400Command{
	public M127(M127 command) {
		super(command);
	}
	
	public M127(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M127(Type type) {
		super(type, new byte[(type == Type.GET)? 0 : 1]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G127";
		}else {
			return "S127";
		}
	}
	
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g127";
		}else {
			return "s127";
		}
	}
	
	/**
	 * Wraps the code in a one-element array because writeBytes takes an array and an offset.
	 */
	public void setCounterCode(byte code) {
		byte[] counterCodeArray = new byte[1];
		counterCodeArray[0] = code;
		this.writeBytes(counterCodeArray, 0);
	}
}
