/*
 * Builds and reads an endpoint command payload laid out as a 4-byte value id at offset 0, a 1-byte
 * storage-class code at offset 4 and value data from offset 5. The constructors size the payload
 * from the request type and, for non-GET requests, from the width of the storage class.
 * setStorageClass and getStorageClass translate the enum to and from wire codes 0x10 to 0x17. Some
 * accessors use absolute offsets, while relative puts and gets set the shared buffer position
 * first.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandForEndpoint;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CE600 extends CommandForEndpoint{
	
		
	private static int valueIdBytes = Integer.SIZE/8;
	private static int storageClassBytes = 1;
		
	private static int valueIdOffset = 0;
	private static int storageClassOffset = valueIdOffset + valueIdBytes;
	private static int valueDataOffset = storageClassOffset + storageClassBytes;
	
	/**
	 * Looks up the width by enum ordinal, so the array must follow the declaration order of
	 * StorageClass. For example, UINT16 has ordinal 2 and yields 2, FLOAT has ordinal 7 and yields
	 * 4, and NOT_PRESENT yields 0.
	 */
	public static int calculateStorageClassDimension(StorageClass s) {
		return new int[]{0, 1, 2, 4, 1, 2, 4, 4, 1}[s.ordinal()];
	}
	
	/*
	 * Class for storage class enum.
	 */
	public enum StorageClass {
		NOT_PRESENT, // Dummy, 0 for not present
		UINT8,
		UINT16,
		UINT32,
		INT8,
		INT16,
		INT32,
		FLOAT,
		STRING
	}

	/*
	 * Constructor for response Commands.
	 */
	public CE600(int size, byte[] data, byte comstat, Type type, int endpoint)
																	throws ComstatError {
		super(size, data, comstat, type, endpoint);
	}
	

	/*
	 * Constructor for get command.
	 */
	public CE600(Type type, int endpoint){
		// A GET carries only the 4-byte id, while any other type gets 5 bytes: the id plus the
		// storage class.
		super(type, new byte[(type == Type.GET)? valueIdBytes : (valueIdBytes + storageClassBytes)], endpoint); // No value data for set requests with this command.
	}



	/*
	 * Constructor for setparameter command.
	 */
	public CE600(Type type, int endpoint, StorageClass storageClass, int valueId){
		// For a non-GET FLOAT request the payload is 4 + 1 + 4 = 9 bytes.
		super(type, (type == Type.GET)? new byte[valueIdBytes] : new byte[(valueIdBytes +	storageClassBytes + calculateStorageClassDimension(storageClass))], endpoint);
		setValueId(valueId);
		if (type != Type.GET)
			setStorageClass(storageClass);
	}
	
	/**
	 * Resets the position because putInt here is relative; afterwards the position is 4.
	 */
	public void setValueId(int id){
		((Buffer) buffer).position(0);
		buffer.putInt(id);
	}
	
	public int getValueId(){
		return buffer.getInt(valueIdOffset);
	}
	
	
	/*
	 * Methods for setting storing different storage classes.
	 */
	public void setFloatValueData(float value){
		// This is an absolute write at offset 5, so the payload needs at least 9 bytes.
		buffer.putFloat(valueDataOffset, value);
	}
	public void setShortValueData(short value){
		buffer.putShort(valueDataOffset, value);
	}
	public void setByteValueData(byte value){
		((Buffer) buffer).position(valueDataOffset);
		buffer.put(value);
	}

	public void setStorageClass(StorageClass storageClass) {
		byte storageClassToSet = 0;
		switch(storageClass){
			case NOT_PRESENT:
				storageClassToSet = 0; //Dummy: "Not present"
				break;
			case UINT8:
				storageClassToSet = 0x10;
				break;
			case UINT16:
				storageClassToSet = 0x11;
				break;
			case UINT32:
				storageClassToSet = 0x12;
				break;
			case INT8:
				storageClassToSet = 0x13;
				break;
			case INT16:
				storageClassToSet = 0x14;
				break;
			case INT32:
				storageClassToSet = 0x15;
				break;
			case FLOAT:
				storageClassToSet = 0x16;
				break;
			case STRING:
				storageClassToSet = 0x17;
				break;
		}
		((Buffer) buffer).position(storageClassOffset);
		buffer.put(storageClassToSet);
	}

	public StorageClass getStorageClass(){
		// Any byte other than 0 or 0x10 to 0x17 falls back to NOT_PRESENT.
		byte scInTransport = buffer.get(storageClassOffset);
		StorageClass scReturned = StorageClass.NOT_PRESENT;
		switch(scInTransport){
			case 0:
				scReturned = StorageClass.NOT_PRESENT; //Dummy: "Not present"
				break;
			case 0x10:
				scReturned = StorageClass.UINT8;
				break;
			case 0x11:
				scReturned = StorageClass.UINT16;
				break;
			case 0x12:
				scReturned = StorageClass.UINT32;
				break;
			case 0x13:
				scReturned = StorageClass.INT8;
				break;
			case 0x14:
				scReturned = StorageClass.INT16;
				break;
			case 0x15:
				scReturned = StorageClass.INT32;
				break;
			case 0x16:
				scReturned = StorageClass.FLOAT;
				break;
			case 0x17:
				scReturned = StorageClass.STRING;
				break;
		}
		return scReturned;
	}

	/**
	 * Copies dataSize bytes from offset 5 into a new big-endian buffer. The result's position is
	 * left at dataSize, so read it with absolute gets or flip it first. A dataSize beyond the
	 * remaining payload throws BufferUnderflowException.
	 */
	public ByteBuffer getValueDataAsByteArray(int dataSize){
		byte[] data = new byte[dataSize];
		((Buffer) buffer).position(valueDataOffset);
		buffer.get(data);
		
		ByteBuffer output = ByteBuffer.allocate(dataSize);
		output.order(ByteOrder.BIG_ENDIAN);
		output.put(data);
		
		return output;
	}
}
