/*
 * Lays out six 2-byte maximum counters back to back at offsets 0, 2, 4, 6, 8 and 10; only the act
 * and dli maxima at 8 and 10 have getters. A non-GET request is given 80 zero bytes and a GET
 * none. GET is named G134 and any other type S134, with lower-case response names.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

public class M134 extends M400Command {
	
	private static int sipCounterMaxBytes = 2;
	private static int cipCounterMaxBytes = 2;
	private static int autoclavingCounterMaxBytes = 2;
	private static int membranCounterMaxBytes = 2;
	private static int actRemainCounterMaxBytes = 2;
	private static int dliRemainCounterMaxBytes = 2;
	
	
	private static int sipCounterMaxOffset = 0;
	private static int cipCounterMaxOffset = sipCounterMaxOffset + sipCounterMaxBytes;
	private static int autoclavingCounterMaxOffset = cipCounterMaxOffset + cipCounterMaxBytes;
	private static int membranCounterMaxOffset = autoclavingCounterMaxOffset + autoclavingCounterMaxBytes;
	private static int actRemainCounterMaxOffset = membranCounterMaxOffset + membranCounterMaxBytes;
	private static int dliRemainCounterMaxOffset = actRemainCounterMaxOffset + actRemainCounterMaxBytes;

	public M134(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M134(Type type) {
		super(type, new byte[(type == Type.GET)? 0 : 80]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G134";
		}else {
			return "S134";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g134";
		}else {
			return "s134";
		}
	}
	
	/**
	 * Reads offset 10, the sum of the five 2-byte fields before it.
	 */
	public short getDliMax(){
		return readShort(dliRemainCounterMaxBytes,dliRemainCounterMaxOffset);
	}

	public short getActMax(){
		return readShort(actRemainCounterMaxBytes,actRemainCounterMaxOffset);
	}
}
