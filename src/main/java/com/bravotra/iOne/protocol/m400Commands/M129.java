/*
 * Decodes a reply that starts with a 1-byte range-check status followed by six 4-byte floats of
 * phase and KSV values. Because the status byte comes first, the floats sit at unaligned offsets
 * 1, 5, 9, 13, 17 and 21, ending at byte 25. Each getter passes the width and offset of its field
 * to the inherited readFloat.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

import java.nio.Buffer;

public class M129 extends M400Command {
	
	private static int calRangeCheckStatusBytes = 1;
	private static int tmpPhi0TbBytes = Float.SIZE/8;
	private static int tmpPhi100TbBytes = Float.SIZE/8;
	private static int tmpPhi0TrefBytes = Float.SIZE/8;
	private static int tmpPhi100TrefBytes = Float.SIZE/8;
	private static int tmpKSVBytes = Float.SIZE/8;
	private static int tmpKSVTrefBytes = Float.SIZE/8;
	
	private static int calRangeCheckStatusOffset = 0;
	private static int tmpPhi0TbOffset = calRangeCheckStatusOffset + calRangeCheckStatusBytes;
	private static int tmpPhi100TbOffset = tmpPhi0TbOffset + tmpPhi0TbBytes;
	private static int tmpPhi0TrefOffset = tmpPhi100TbOffset + tmpPhi100TbBytes;
	private static int tmpPhi100TrefOffset = tmpPhi0TrefOffset + tmpPhi0TrefBytes;
	private static int tmpKSVOffset = tmpPhi100TrefOffset + tmpPhi100TrefBytes;
	private static int tmpKSVTrefOffset = tmpKSVOffset + tmpKSVBytes;
	
	/**
	 * Uses a relative get after positioning at 0, so the buffer position ends at 1.
	 */
	public byte getCalRangeCheckStatus(){
		((Buffer) buffer).position(calRangeCheckStatusOffset);
		return buffer.get();
	}
	
	public float getTmpPhi0TbCorr(){
		return readFloat(tmpPhi0TbBytes, tmpPhi0TbOffset);
	}
	
	public float getTmpPhi100TbCorr(){
		return readFloat(tmpPhi100TbBytes, tmpPhi100TbOffset);
	}
	
	public float getTmpPhi0Tref(){
		return readFloat(tmpPhi0TrefBytes, tmpPhi0TrefOffset);
	}
	
	public float getTmpPhi100Tref(){
		return readFloat(tmpPhi100TrefBytes, tmpPhi100TrefOffset);
	}
	
	public float getTmpKSV(){
		return readFloat(tmpKSVBytes, tmpKSVOffset);
	}
	
	public float getTmpKSVTref(){
		return readFloat(tmpKSVTrefBytes, tmpKSVTrefOffset);
	}

	public M129(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M129(Type type) {
		// A non-GET request gets 54 zero bytes; a GET gets an empty payload.
		super(type, new byte[(type == Type.GET)? 0 : 54]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G129";
		}else {
			return "S129";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g129";
		}else {
			return "s129";
		}
	}
}
