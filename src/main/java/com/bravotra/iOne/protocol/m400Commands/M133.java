/*
 * Carries one 4-byte float at offset 0, the sample time, which the getter reads and the setter
 * writes. A non-GET request gets exactly those 4 bytes and a GET none.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

public class M133 extends M400Command {
	
	public M133(Type type, byte[] data) {
		super(type, data);
	}
	
	public M133(Type type) {
		super(type, new byte[(type == Type.GET)? 0 : 4]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G133";
		}else {
			return "S133";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g133";
		}else {
			return "s133";
		}
	}

	public float getSampleTimeMs(){
		return readFloat(4,0);
	}
	
	public void setSampleTimeMs(float sampleTime){
		writeFloat(sampleTime,0);
	}
}
