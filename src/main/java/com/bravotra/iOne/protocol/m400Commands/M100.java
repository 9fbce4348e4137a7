/*
 * Decodes a fixed-layout measurement reply whose fields sit back to back. It holds nine 4-byte
 * floats giving the oxygen reading in different units, three phase values and temperatures, then a
 * unit code, counters, operating times and status words. Each offset is the previous offset plus
 * the previous width, so changing one width shifts every later field. Getters pass width and
 * offset to the inherited readFloat or readShort, and getO2ValueForUnit picks one oxygen getter by
 * a unit string.
 */
package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

import java.nio.Buffer;

public class M100 extends M400Command {
	
	private static int o2ValueAIRBytes = Float.SIZE/8;
	private static int o2ValuePercentageBytes = Float.SIZE/8; //Byte 4
	private static int o2ValueMgLBytes = Float.SIZE/8; //Byte 8
	private static int o2ValueUgLBytes = Float.SIZE/8; //Byte 12
	private static int o2ValuePPMBytes = Float.SIZE/8; //Byte 16
	private static int o2ValuePPBBytes = Float.SIZE/8; //Byte 20
	private static int o2ValueMbarBytes = Float.SIZE/8; //Byte 24
	private static int o2ValuePPMGasBytes = Float.SIZE/8; //Byte 28
	private static int o2ValuePercentageGasBytes = Float.SIZE/8; //Byte 32
	private static int phiRawFilteredBytes = Float.SIZE/8; //Byte 36
	private static int phiTbCorrBytes  = Float.SIZE/8; //Byte 40
	private static int phiTRefBytes  = Float.SIZE/8; //Byte 44
	private static int tmBytes = Float.SIZE/8; //Byte 48
	private static int tbBytes  = Float.SIZE/8; //Byte 52
	private static int maxBoardTempBytes = Float.SIZE/8;
	private static int maxSpotTempBytes = Float.SIZE/8;
	private static int tempUnitCodeBytes = 1;
	private static int sipCounterBytes = 2;
	private static int cipCounterBytes = 2;
	private static int autoclavingCounterBytes = 2;
	private static int membranCounterBytes = 2;
	private static int membranWearInfoBytes = 1;
	private static int actRemainCounterBytes = 2;
	private static int dliRemainCounterBytes = 2;
	private static int sensorOperationTimeBytes = 7;
	private static int spotOperationTimeBytes = 7;
	private static int statusBytes = 2;
	private static int extStatusBytes = 2;
	
	/**
	 * Worked offsets: maxBoardTemp is at 56, maxSpotTemp at 60, tempUnitCode at 64 and sipCounter
	 * at 65, so the 2-byte counters that follow start at odd offsets. dliRemainCounter lands at 76
	 * and exStatus at 94.
	 */
	private static int o2ValueAIROffset = 0;
	private static int o2ValuePercentageOffset = o2ValueAIROffset + o2ValueAIRBytes;
	private static int o2ValueMgLOffset = o2ValuePercentageOffset + o2ValuePercentageBytes;
	private static int o2ValueUgLOffset = o2ValueMgLOffset + o2ValueMgLBytes;
	private static int o2ValuePPMOffset = o2ValueUgLOffset + o2ValueUgLBytes;
	private static int o2ValuePPBOffset = o2ValuePPMOffset + o2ValuePPMBytes;
	private static int o2ValueMbarOffset = o2ValuePPBOffset + o2ValuePPBBytes;
	private static int o2ValuePPMGasOffset = o2ValueMbarOffset + o2ValueMbarBytes;
	private static int o2ValuePercentageGasOffset = o2ValuePPMGasOffset + o2ValuePPMGasBytes;
	private static int phiRawFilteredOffset = o2ValuePercentageGasOffset + o2ValuePercentageGasBytes;
	private static int phiTbCorrOffset = phiRawFilteredOffset + phiRawFilteredBytes;
	private static int phiTRefOffset = phiTbCorrOffset + phiTbCorrBytes;
	private static int tmOffset = phiTRefOffset + phiTRefBytes;
	private static int tbOffset = tmOffset + tmBytes;
	private static int maxBoardTempOffset = tbOffset + tbBytes;
	private static int maxSpotTempOffset = maxBoardTempOffset + maxBoardTempBytes;
	private static int tempUnitCodeOffset = maxSpotTempOffset + maxSpotTempBytes;
	private static int sipCounterOffset = tempUnitCodeOffset + tempUnitCodeBytes;
	private static int cipCounterOffset = sipCounterOffset + sipCounterBytes;
	private static int autoclavingCounterOffset = cipCounterOffset + cipCounterBytes;
	private static int membranCounterOffset = autoclavingCounterOffset + autoclavingCounterBytes;
	private static int membranWearInfoOffset = membranCounterOffset + membranCounterBytes;
	private static int actRemainCounterOffset = membranWearInfoOffset + membranWearInfoBytes;
	private static int dliRemainCounterOffset = actRemainCounterOffset + actRemainCounterBytes;
	private static int sensorOperationTimeOffset = dliRemainCounterOffset + dliRemainCounterBytes;
	private static int spotOperationTimeOffset = sensorOperationTimeOffset + sensorOperationTimeBytes;
	private static int statusOffset = spotOperationTimeOffset + spotOperationTimeBytes;
	private static int exStatusOffset = statusOffset + statusBytes;


	public M100(Type type, byte[] buffer) {
		super(type, buffer);
	}
	
	public M100(Type type){
		// A GET request carries an empty payload; any other type gets 80 zero bytes.
		super(type, new byte[(type == Type.GET)? 0 : 80]);
	}

	public float getO2ValueAir(){
		return readFloat(o2ValueAIRBytes, o2ValueAIROffset);
	}
	
	public float getO2ValuePercentage(){
		return readFloat(o2ValuePercentageBytes, o2ValuePercentageOffset);
	}
	
	public float getO2ConcentrationMgL(){
		return readFloat(o2ValueMgLBytes, o2ValueMgLOffset);
	}
	
	public float getO2ConcentrationUgL(){
		return readFloat(o2ValueUgLBytes, o2ValueUgLOffset);
	}
	
	public float getO2ConcentrationPPM(){
		return readFloat(o2ValuePPMBytes, o2ValuePPMOffset);
	}
	
	public float getO2ConcentrationPPB(){
		return readFloat(o2ValuePPBBytes, o2ValuePPBOffset);
	}
	
	public float getO2ValueMbar(){
		return readFloat(o2ValueMbarBytes, o2ValueMbarOffset);
	}
	
	public float getO2ValuePPMGas(){
		return readFloat(o2ValuePPMGasBytes, o2ValuePPMGasOffset);
	}
	
	public float getO2ValuePercentageGas(){
		return readFloat(o2ValuePercentageGasBytes, o2ValuePercentageGasOffset);
	}
	
	/**
	 * Reads the float at offset 44, the third phase value after those at 36 and 40.
	 */
	public float getPhiTrefValue(){
		return readFloat(phiTRefBytes, phiTRefOffset);
	}

	/**
	 * Any type other than GET is named as a set command; the response name is the same code in
	 * lower case.
	 */
	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G100";
		}else {
			return "S100";
		}
	}
	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g100";
		}else {
			return "s100";
		}
	}
	
	/**
	 * tm sits at 48 and tb at 52, the last two floats before the maximum temperatures.
	 */
	public float getTempM(){
		return readFloat(tmBytes, tmOffset);
	}
	
	/**
	 * Reads the 2-byte counter at offset 76; getACT reads the one at 74.
	 */
	public short getDLI(){
		return readShort(dliRemainCounterBytes,dliRemainCounterOffset);
	}
	
	public short getACT(){
		return readShort(actRemainCounterBytes,actRemainCounterOffset);
	}
	
	public float getPhiTbCorr(){
		return readFloat(phiTbCorrBytes, phiTbCorrOffset);
	}
	
	/**
	 * Uses a relative get after positioning, which leaves the buffer position at 65.
	 */
	public byte getTempUnitCode(){
		((Buffer) buffer).position(tempUnitCodeOffset);
		return buffer.get();
	}
	
	public float getTempB(){
		return readFloat(tbBytes,tbOffset);
	}
	
	/**
	 * Reads the 2-byte word at offset 94, right after status at 92.
	 */
	public short getExtStatus(){
		return readShort(extStatusBytes, exStatusOffset);
	}
	
	/**
	 * Matches the unit by exact, case-sensitive string; for example "mg/l" returns the float at
	 * offset 8. An unknown unit returns 0, which cannot be told apart from a real zero reading,
	 * and a null unit throws NullPointerException.
	 */
	public float getO2ValueForUnit(String o2Unit){
		if(o2Unit.equals("%air")){
			return getO2ValueAir();
		}
		else if(o2Unit.equals("%O2")){
			return getO2ValuePercentage();
		}
		else if(o2Unit.equals("mg/l")){
			return getO2ConcentrationMgL();
		}
		else if(o2Unit.equals("ug/l")){
			return getO2ConcentrationUgL();
		}
		else if(o2Unit.equals("ppm")){
			return getO2ConcentrationPPM();
		}
		else if(o2Unit.equals("ppb")){
			return getO2ConcentrationPPB();
		}
		else if(o2Unit.equals("mbar")){
			return getO2ValueMbar();
		}
		else if(o2Unit.equals("ppm Gas")){
			return getO2ValuePPMGas();
		}
		else if(o2Unit.equals("%O2 Gas")){
			return getO2ValuePercentageGas();
		}
		else 
			return 0;
	}
}
