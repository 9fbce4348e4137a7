/*
 * Builds and parses iLink frames. Unlike RS400 frames, they have no lead or endpoint byte, and
 * their length field leaves out the CRC. An outgoing command becomes a big-endian length, a
 * four-letter ASCII code starting with G or S, the payload and a CRC. Incoming frames are read
 * field by field under one shared deadline and mapped by lowercase code to one of four command
 * classes. Endpoint data is never needed, so the endpoint methods do nothing.
 */
package com.bravotra.iOne.protocol.protocolCommandManager;

import android.util.Log;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C002;
import com.bravotra.iOne.protocol.commands.C011;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C101;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class iLinkProtocolCM implements ProtocolCommandManager {
	
	private static final ByteOrder ENDIANNESS = ByteOrder.BIG_ENDIAN;

	@Override
	public byte[] generateHexFromCommand(Command command) {
		byte[] commandData = command.getBuffer();
		
		int payload_size = commandData.length;
		
		// Eight fixed bytes: 2 for the length, 4 for the code and 2 for the CRC, so a 4-byte
		// payload gives a 12-byte array.
		ByteBuffer buffer = ByteBuffer.allocate(payload_size + 8);
		buffer.order(ENDIANNESS);

		// Counts the length field itself, the code and the payload but not the CRC, so 4 payload
		// bytes give 10.
		int totalLength = 2 + 4 + payload_size;
		buffer.putShort((short)totalLength); // Total length of length field + command + data, without CRC
		
		String hexCommand = "";
		// Any type other than GET is sent as S.
		if (command.getType() == Command.Type.GET) {
			hexCommand += "G";
		} else { // SET or nil
			hexCommand += "S";
		}
		
		// Only C002, C011, C100 and C101 get digits; any other class produces just the letter.
		if (command instanceof C002) {
			hexCommand += "002";
		} else if (command instanceof C011) {
			hexCommand += "011";
		} else if (command instanceof C100) {
			hexCommand += "100";
		} else if (command instanceof C101) {
			hexCommand += "101";
		}
		
		byte[] hexCommandBuffer = null;
		try {
			hexCommandBuffer = hexCommand.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		buffer.put(hexCommandBuffer); 
		if(commandData != null && commandData.length >0) {
			buffer.put(commandData); // Command data
		}
		
		// Called with offset 2, where the RS400 manager passes 0; the CRC is then written
		// big-endian after the payload.
		short crc = CRC.calculateCRC(buffer, 2);
		buffer.putShort(crc);

		byte[] dump = new byte[buffer.capacity()];
		buffer.position(0);
		buffer.get(dump);
		
		StringBuilder sb = new StringBuilder();
		for (byte b : dump) {
			sb.append(String.format("%02X ", b));
		}
		Log.d("ILINKPROTOCOLCM",sb.toString());
		return dump;
	}
	
	public Command generateCommandFromInputStream(InputStream connectionInputStream, int timeout) throws IOException {
		return fromWire(connectionInputStream, timeout);
	}
	
	/**
	 * The incoming length counts the length field, code, data and status byte, so 7 is subtracted:
	 * a length of 10 leaves 3 data bytes, and the CRC follows outside that count. The frame is
	 * fully read before the code is matched, so an unknown code leaves the stream at the next
	 * frame.
	 */
	public static Command fromWire(InputStream connectionInputStream, int timeout) throws IOException {
		// One deadline covers every field of the frame, and each read gets only the time left.
		long finish_time = System.nanoTime() + (1000000L * timeout);
		
		ArrayList<Byte> flatInput = new ArrayList<Byte>();
		// read the two bytes with total length
		byte[] array = readMultipleBytes(2, connectionInputStream, getRemainingTimeMillis(finish_time));
		for(byte b : array) {
			flatInput.add(b);
		}
		ByteBuffer lengthBuffer = ByteBuffer.wrap(array);
		lengthBuffer.order(ENDIANNESS);
		int length = lengthBuffer.getShort() & 0xffff;
		// read the next 4 bytes as command string
		byte[] commandBuffer = readMultipleBytes(4, connectionInputStream, getRemainingTimeMillis(finish_time));
		String cmdString = new String(commandBuffer, "US-ASCII");
		for(byte b : commandBuffer) {
			flatInput.add(b);
		}
		// A length below 7 goes negative here, and the data read then returns an empty array
		// without consuming bytes.
		length -= 7;
		
		Command returnedCommand = null;
		
		byte[] commandData = readMultipleBytes(length, connectionInputStream, getRemainingTimeMillis(finish_time));
		
		Log.i("Command", "data length = " + commandData.length);
		if(commandData.length>=1) Log.i("Command", "first byte is " + (0xff & commandData[0]));
		
		for(byte b : commandData) {
			flatInput.add(b);
		}
		
		byte[] comstatArray = readMultipleBytes(1, connectionInputStream, getRemainingTimeMillis(finish_time));
		byte comstat = comstatArray[0];
		
		Log.i("Command", "comstat = " + (0xff & comstat));

		flatInput.add(comstat);
		
		byte[] crc_buffer = readMultipleBytes(2, connectionInputStream, getRemainingTimeMillis(finish_time));
		ByteBuffer crc_byteBuffer = ByteBuffer.wrap(crc_buffer);
		crc_byteBuffer.order(ENDIANNESS);
		// CRC is read but not verified
		crc_byteBuffer.getShort();
		
		for(byte b : crc_buffer) {
			flatInput.add(b);
		}
		
		Log.i("Command", "cmd string = " + cmdString + " with " + (length + 7) + " bytes");
		// Replies use g/s; g100/s100 and g101/s101 each build the same object with no type given,
		// and no frame endpoint is passed to any constructor.
		if(cmdString.equals("g002")) {
			returnedCommand = new C002(length, commandData, comstat);
		} else if(cmdString.equals("g011")) {	
			returnedCommand = new C011(length, commandData, comstat, Command.Type.GET);
		} else if(cmdString.equals("s011")) {
			returnedCommand = new C011(length, commandData, comstat, Command.Type.SET);
		} else if(cmdString.equals("g100")) {
			returnedCommand = new C100(length, commandData, comstat);
		} else if(cmdString.equals("s100")) {
			returnedCommand = new C100(length, commandData, comstat);
		} else if(cmdString.equals("g101") || cmdString.equals("s101")) {
			returnedCommand = new C101(length, commandData, comstat);
		} else {
			throw new UnknownCommandError("Don't know how to handle command " + cmdString + ".");
		}
		
		StringBuilder sb = new StringBuilder();
		for (byte b : returnedCommand.getBuffer()) {
			sb.append(String.format("%02X ", b));
		}
		Log.d("ILINKFROMWIRE", sb.toString());
		
		return returnedCommand;
		
	}
	
	/**
	 * Waiting is counted in 50 ms sleeps while available() reports nothing, and the check comes
	 * before each sleep, so a 100 ms timeout throws after one sleep. Zero-byte or end-of-stream
	 * reads raise EOFException, and a negative length returns an empty array.
	 */
	private static byte[] readMultipleBytes(int length, InputStream connectionInputStream, int timeout) throws IOException {
		if(length < 0) {
			Log.e("Read Multiple Bytes", "Negative array dimension");
			return new byte[0];
		}
		byte[] toBeRead = new byte[length];
		int bytesRead = 0;
		int delta_t = 0;
		while(bytesRead < length) {
			while(connectionInputStream.available() == 0) {
				delta_t += 50L;
				try {
					if(delta_t >= timeout) 
						throw new TimeoutError("Wire read timeout of " + timeout + " ms lapsed.");
					Thread.sleep(50L);
				} catch (InterruptedException e) {}
			}
			int currentRead = connectionInputStream.read(toBeRead, bytesRead, length - bytesRead);
			if(currentRead == -1 || currentRead == 0) {
				throw new EOFException("Unexpected EOF mid read met. Read " + bytesRead + " bytes out of " + length + ".");
			} 
			bytesRead += currentRead;
		}
		return toBeRead;
	}
	
	/**
	 * Truncates to whole milliseconds and turns negative once the deadline has passed.
	 */
	private static int getRemainingTimeMillis(long finish_time) {
		long delta_t_nano = finish_time - System.nanoTime();
		return (int) (delta_t_nano / 1000000L);
	}

	@Override
	public boolean requiresEndPoints() {
		// iLink needs no endpoint table, so this never asks for one and updateEndPointsData
		// ignores its argument.
		return false;
	}

	@Override
	public void updateEndPointsData(short[] endPointsData) {
		
	}

}
