/*
 * Reads two 4-byte floats from the reply: phi0 at offset 24 and phi100 directly after it at 28. A
 * non-GET request is given 80 zero bytes and a GET none.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

public class M132 extends M400Command {
	
	private static int phi0TrefBytes = 4;
	private static int phi100TrefBytes = 4;
	
	private static int phi0TrefOffset = 24;
	private static int phi100TrefOffset = phi0TrefOffset + phi0TrefBytes;

	public M132(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M132(Type type) {
		super(type, new byte[(type == Type.GET)? 0 : (80)]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G132";
		}else {
			return "S132";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g132";
		}else {
			return "s132";
		}
	}
	
	public float getPhi0Tref(){
		return readFloat(phi0TrefBytes, phi0TrefOffset);
	}
	
	public float getPhi100Tref(){
		return readFloat(phi100TrefBytes, phi100TrefOffset);
	}
}
