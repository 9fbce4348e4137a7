/*
 * Builds and parses RS400 frames. An outgoing command becomes a 0xFF lead byte, a one-byte
 * endpoint, a big-endian total length, a four-letter ASCII command code, the payload and a CRC.
 * Incoming frames are read field by field from a stream and mapped by their lowercase code to a
 * command object. Endpoints for RS485 and one-wire commands come from the endpoint table stored by
 * updateEndPointsData, so requiresEndPoints stays true until that table arrives. Every field of an
 * incoming frame shares one deadline, and each read polls the stream in 50 ms steps.
 */
package com.bravotra.iOne.protocol.protocolCommandManager;

import android.util.Log;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandForEndpoint;
import com.bravotra.iOne.protocol.CommandForEndpointM100;
import com.bravotra.iOne.protocol.commands.C000;
import com.bravotra.iOne.protocol.commands.C002;
import com.bravotra.iOne.protocol.commands.C010;
import com.bravotra.iOne.protocol.commands.C011;
import com.bravotra.iOne.protocol.commands.C020;
import com.bravotra.iOne.protocol.commands.C021;
import com.bravotra.iOne.protocol.commands.C030;
import com.bravotra.iOne.protocol.commands.C031;
import com.bravotra.iOne.protocol.commands.C040;
import com.bravotra.iOne.protocol.commands.C090;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C102;
import com.bravotra.iOne.protocol.commands.C150;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.commands.CE000;
import com.bravotra.iOne.protocol.commands.CE010;
import com.bravotra.iOne.protocol.commands.CE100;
import com.bravotra.iOne.protocol.commands.CE101;
import com.bravotra.iOne.protocol.commands.CE102;
import com.bravotra.iOne.protocol.commands.CE103;
import com.bravotra.iOne.protocol.commands.CE200;
import com.bravotra.iOne.protocol.commands.CE201;
import com.bravotra.iOne.protocol.commands.CE600;
import com.bravotra.iOne.protocol.utilities.HexToByteArray;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Command manager for the RS400 protocol.
 */

public class RS400ProtocolCM implements ProtocolCommandManager{
	
	/**
	 * Endpoint type table indexed by endpoint number, where 0x01 marks RS485 and 0x02 one-wire. It
	 * is null until updateEndPointsData is called, and whether it is null also decides if commands
	 * carrying their own endpoint get to use it.
	 */
	private short[] endPointsData = null;
	
	/**
	 * Used for the outgoing length field and CRC and for reading incoming multi-byte fields, so a
	 * length of 13 is sent as 00 0D.
	 */
	private static final ByteOrder ENDIANNESS = ByteOrder.BIG_ENDIAN;
	
	/**
	 * The frame is the payload plus 10 fixed bytes, so a 3-byte payload gives a 13-byte array. The
	 * endpoint is chosen by testing the command class in order: C200 first, then C100 or C101,
	 * then any CommandForEndpoint, and otherwise "00".
	 */
	public byte[] generateHexFromCommand(Command command) {
		
		byte[] commandData = command.getBuffer();
		
		int payload_size = commandData.length;		// size here is the payload size
		
		// 0xFF + endpoint + 2 length + 4 command + 2 CRC = 10
		ByteBuffer buffer = ByteBuffer.allocate(payload_size + 10);	
		buffer.order(ENDIANNESS);
		
		// First byte will be 0xFF
		buffer.put(HexToByteArray.hexStringToByteArray("FF"));
		
		// append the endpoint; handle M400 and RS485 special.
		String endPoint;
		// The order of these tests sets precedence, so the RS485 and one-wire table lookups win
		// over a command's own endpoint.
		if(command instanceof C200 ) {
			// This is RS485; find the highest byte enabled.
			endPoint = getEndPointForRS485();
			buffer.put(HexToByteArray.hexStringToByteArray(endPoint));
		} else if (command instanceof C100 || command instanceof C101) {
			// This is onewire; find the highest byte enabled.
			endPoint = getEndPointForOneWire();
			buffer.put(HexToByteArray.hexStringToByteArray(endPoint));
		} else {
			// Otherwise use the command's own endpoint, or the default one
			if (command instanceof CommandForEndpoint) {
				int commandEndPoint = ((CommandForEndpoint) command).getEndpoint();	
				String strEndPoint = convertIntToEndpoint(commandEndPoint);
				buffer.put(HexToByteArray.hexStringToByteArray(strEndPoint));
			} else {
				endPoint = getDefaultEndPoint();
				buffer.put(HexToByteArray.hexStringToByteArray(endPoint));
			}
		}
		
		
		// The length field counts the whole frame, lead byte and CRC included, so it matches the
		// allocation above.
		int totalLength = payload_size + 10;	
		
		buffer.putShort((short)totalLength);			// Total length of the whole frame
						
		// For a recognised class this is four ASCII characters, such as "W011", filling the 4-byte
		// command slot counted in the 10.
		String hexCommand = generateCommandString(command);
		byte [] hexCommandBuffer = null;
		try {
			hexCommandBuffer = hexCommand.getBytes("US-ASCII");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		buffer.put(hexCommandBuffer);						// Hex command
				
		if(commandData != null && commandData.length >0) {
			buffer.put(commandData);					// Command data
		}
		
		// The checksum is computed with offset 0 and written big-endian after the payload; the
		// iLink manager passes offset 2 instead.
		short crc = CRC.calculateCRC(buffer, 0);
		buffer.putShort(crc);
		
		// Copies the whole backing capacity, so the returned array is exactly payload_size + 10
		// bytes long.
		byte[] dump = new byte[buffer.capacity()];
		buffer.position(0);
		buffer.get(dump);
				
		StringBuilder sb = new StringBuilder();
		for (byte b : dump) {
			sb.append(String.format("%02X ", b));
		}
		
		Log.d("JBOX.HEXFROMCOMMAND", sb.toString());
		return dump;		
	}
	
	/**
	 * Delegates to the static reader; the endpoint table plays no part in parsing.
	 */
	public Command generateCommandFromInputStream(InputStream connectionInputStream, int timeout) throws IOException {
		return fromWire(connectionInputStream, timeout);
	}
	
	/**
	 * Passing null here makes requiresEndPoints true again and sends one-wire and per-command
	 * endpoints back to "00".
	 */
	@Override
	public void updateEndPointsData(short[] endPointsData) {
		this.endPointsData = endPointsData;
	}
	
	@Override
	public boolean requiresEndPoints() {
		// True means the caller still has to supply the endpoint table before RS485 commands can
		// be framed.
		return endPointsData == null;
	}
	
	/**
	 * The loop does not stop at the first match, so the highest index marked 0x01 wins. The index
	 * is written as two hex digits, so 5 becomes "05" and 12 "0c". Returns "00" when nothing matches.
	 * Expects endPointsData to have been supplied.
	 */
	private String getEndPointForRS485() {
		String endPoint = null;
		for(int endPointIndex = 0; endPointIndex < endPointsData.length; ++endPointIndex) {
			short endPointType = endPointsData[endPointIndex];
			if (endPointType == 0x01) {		// RS485 endpoints denoted by the value of 01 in SHT.
				endPoint = (endPointIndex < 16 ? "0" : "") +  Integer.toHexString(endPointIndex);
			}
		}
		if(endPoint == null) {
			return getDefaultEndPoint();
		} else {
			return endPoint;
		}
	}
	
	/**
	 * Uses the same highest-index search as the RS485 lookup, but for type 0x02 and with a missing
	 * table allowed. With data {0,2,1,2} the result is "03"; with no table it is "00".
	 */
	private String getEndPointForOneWire() {
		String endPoint = null;
		if(endPointsData != null) {
			for(int endPointIndex = 0; endPointIndex < endPointsData.length; ++endPointIndex) {
				short endPointType = endPointsData[endPointIndex];
				if (endPointType == 0x02) {		// one-wire endpoints denoted by the value of 02.
					endPoint = (endPointIndex < 16 ? "0" : "") +  Integer.toHexString(endPointIndex);
				}
			}
		}
		if(endPoint == null) {
			return getDefaultEndPoint();
		} else {
			return endPoint;
		}
	}
	
	/**
	 * The command's own endpoint is used only once endpoint data has been stored; before that,
	 * every such command goes to "00". It is written as two hex digits, so 7 becomes "07".
	 */
	private String convertIntToEndpoint(int endpoint) {
		String endPoint = null;
		if (endPointsData != null) {
			endPoint = (endpoint < 16 ? "0" : "") + Integer.toHexString(endpoint);
		}
		if (endPoint == null) {
			return getDefaultEndPoint();
		} else {
			return endPoint;
		}
	}
	
	/**
	 * Reads one frame in this order: lead byte, endpoint, length, command code, data, status byte,
	 * CRC. The length field counts all of these, so 11 fixed bytes are subtracted; a length of 16
	 * leaves 5 data bytes. The whole frame is consumed before the code is matched, so an
	 * UnknownCommandError leaves the stream at the start of the next frame.
	 */
	public static Command fromWire(InputStream connectionInputStream, int timeout) throws IOException {
		Log.d("JBoxProtocolCommand", "Beginning reading fromWire");
		// One deadline covers the whole frame, and each field read gets only the time left, so a
		// slow early field shortens the wait for later ones.
		long finish_time = System.nanoTime() + (1000000L * timeout);
		
		// skip the first byte.
		ByteBuffer.wrap(readMultipleBytes(1, connectionInputStream, getRemainingTimeMillis(finish_time))).order(ENDIANNESS);
		
		byte[] array = readMultipleBytes(1, connectionInputStream, getRemainingTimeMillis(finish_time));
		ByteBuffer endPointBuffer = ByteBuffer.wrap(array);
		endPointBuffer.order(ENDIANNESS);
		// Masked to 0–255 so that endpoints above 127 do not come out negative.
		int endpoint = endPointBuffer.get(0) & 0xff;
		
		// read the two bytes with total length
		ByteBuffer lengthBuffer = ByteBuffer.wrap(readMultipleBytes(2, connectionInputStream, getRemainingTimeMillis(finish_time)));
		lengthBuffer.order(ENDIANNESS);
		// Masked so that lengths up to 65535 stay positive.
		int length = lengthBuffer.getShort() & 0xffff;
		
		
		// read the next 4 bytes as command string
		byte[] commandBuffer = readMultipleBytes(4, connectionInputStream, getRemainingTimeMillis(finish_time));
		String cmdString = new String(commandBuffer, "US-ASCII");
		Log.d("JBoxProtocolCommand", "Command: " + cmdString);
		// From here on, length holds only the data size, and that data size is what each command
		// constructor receives.
		length -= 7 + 4;
		
		Command returnedCommand = null;
		
		Log.i("Command", "message length = " + (length + 11));
		
		// A length field below 11 makes length negative. readMultipleBytes then returns an empty
		// array without consuming anything, so the status and CRC reads take the bytes that
		// follow.
		byte[] commandData = readMultipleBytes(length, connectionInputStream, getRemainingTimeMillis(finish_time));
		
		Log.i("Command", "data length = " + commandData.length);
		if(commandData.length>=1) Log.i("Command", "first byte is " + (0xff & commandData[0]));
		
		byte[] comstatArray = readMultipleBytes(1, connectionInputStream, getRemainingTimeMillis(finish_time));
		// The status byte is kept raw and passed to the command unchanged.
		byte comstat = comstatArray[0];
		
		Log.i("Command", "comstat = " + (0xff & comstat));

		ByteBuffer crc_buffer = ByteBuffer.wrap(readMultipleBytes(2, connectionInputStream, getRemainingTimeMillis(finish_time)));
		crc_buffer.order(ENDIANNESS);
		// CRC is read but not verified
		crc_buffer.getShort();
		
		Log.i("Command", "cmd string = " + cmdString + " with " + (length + 11) + " bytes");
		// Replies use lowercase codes: r/w for plain commands and x/z for endpoint-addressed ones,
		// which also receive the frame's endpoint, as do r600 and w600. r100/w100 and r101/w101
		// each build the same object with no GET/SET type passed.
		if(cmdString.equals("r002")) {
			returnedCommand = new C002(length, commandData, comstat);
		} else if(cmdString.equals("r011")) {	
			returnedCommand = new C011(length, commandData, comstat, Command.Type.GET);
		} else if(cmdString.equals("w011")) {
			returnedCommand = new C011(length, commandData, comstat, Command.Type.SET);
		} else if(cmdString.equals("r020")) {
			returnedCommand = new C020(length, commandData, comstat, Command.Type.GET);
		} else if(cmdString.equals("r090")) {
			returnedCommand = new C090(length, commandData, comstat, Command.Type.GET);
		}  else if(cmdString.equals("w090")) {
			returnedCommand = new C090(length, commandData, comstat, Command.Type.SET);
		} else if(cmdString.equals("r100")) {
			returnedCommand = new C100(length, commandData, comstat);
		} else if(cmdString.equals("w100")) {
			returnedCommand = new C100(length, commandData, comstat);
		} else if(cmdString.equals("r101") || cmdString.equals("w101")) {
			returnedCommand = new C101(length, commandData, comstat);
		}  else if(cmdString.equals("r200")) {
			returnedCommand = new C200(length, commandData, comstat);
		}  else if(cmdString.equals("x000")) {
			returnedCommand = new CE000(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z000")) {
			returnedCommand = new CE000(length, commandData, comstat, Command.Type.SET, endpoint);
		} else if(cmdString.equals("x010")) {
			returnedCommand = new CE010(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z010")) {
			returnedCommand = new CE010(length, commandData, comstat, Command.Type.SET, endpoint);
		}  else if(cmdString.equals("x100")) {
			returnedCommand = new CE100(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z100")) {
			returnedCommand = new CE100(length, commandData, comstat, Command.Type.SET, endpoint);
		}  else if(cmdString.equals("x101")) {
			returnedCommand = new CE101(length, commandData, comstat, Command.Type.GET, endpoint);
		}  else if(cmdString.equals("z101")) {
			returnedCommand = new CE101(length, commandData, comstat, Command.Type.SET, endpoint);
		}  else if(cmdString.equals("x102")) {
			returnedCommand = new CE102(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z102")) {
			returnedCommand = new CE102(length, commandData, comstat, Command.Type.SET, endpoint);
		}  else if(cmdString.equals("x103")) {
			returnedCommand = new CE103(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z103")) {
			returnedCommand = new CE103(length, commandData, comstat, Command.Type.SET, endpoint);
		}  else if(cmdString.equals("x200")) {
			returnedCommand = new CE200(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("z201")) {
			returnedCommand = new CE201(length, commandData, comstat, Command.Type.SET, endpoint);
		} else if(cmdString.equals("r600")) {
			returnedCommand = new CE600(length, commandData, comstat, Command.Type.GET, endpoint);
		} else if(cmdString.equals("w600")) {
			returnedCommand = new CE600(length, commandData, comstat, Command.Type.SET, endpoint);
		} else {
			throw new UnknownCommandError("Don't know how to handle command " + cmdString + ".");
		}
		
		if(returnedCommand instanceof C100) {
			C100 pc = (C100) returnedCommand;
			// Only pages 3 and 4 of a C100 get a hex dump in the log.
			if(pc.getPage() == 4 || pc.getPage() == 3) {
				StringBuilder sb = new StringBuilder();
				for (byte b : returnedCommand.getBuffer()) {
					sb.append(String.format("%02X ", b));
				}
				Log.d("JBOXFROMWIRE", sb.toString());
			}
		}
		
		return returnedCommand;		
	}
	
	/**
	 * Fills exactly length bytes, possibly over several reads. Waiting is measured by counting 50
	 * ms sleeps while available() reports nothing, not by the clock, and the count runs over the
	 * whole call. The check comes before each sleep, so a timeout of 200 throws after three
	 * sleeps, about 150 ms of idle time. A zero or negative timeout throws on the first empty
	 * poll, yet data already waiting is still read.
	 */
	private static byte[] readMultipleBytes(int length, InputStream connectionInputStream, int timeout) throws IOException {
		// A negative length is not treated as an error: an empty array comes back and the stream
		// is left untouched.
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
			// A zero-byte read is treated like end of stream, because available() has just
			// reported data.
			if(currentRead == -1 || currentRead == 0) {
				throw new EOFException("Unexpected EOF mid read met. Read " + bytesRead + " bytes out of " + length + ".");
			} 
			bytesRead += currentRead;
		}
		return toBeRead;
	}
	
	/**
	 * Integer division truncates toward zero, and once the deadline has passed the result is
	 * negative, which readMultipleBytes treats as no time left.
	 */
	private static int getRemainingTimeMillis(long finish_time) {
		long delta_t_nano = finish_time - System.nanoTime();
		return (int) (delta_t_nano / 1000000L);
	}
	
	/**
	 * The prefix letter gives family and direction: X/Z for a CommandForEndpointM100 and R/W
	 * otherwise, with any type other than GET getting the write letter. The first matching
	 * instanceof supplies the three digits, so a GET of C011 gives "R011". A class matching no
	 * test yields only the letter.
	 */
	private String generateCommandString(Command command) {
		String commandString = "";
		if (command instanceof CommandForEndpointM100) {
			if(command.getType() == Command.Type.GET) {
				commandString += "X";
			} else {		// SET or nil
				commandString += "Z";
			}
		} else {
			if(command.getType() == Command.Type.GET) {
				commandString += "R";
			} else {		// SET or nil
				commandString += "W";
			}
		}
		
		if(command instanceof C000) {
			commandString += "000";
		} else if(command instanceof C010) {
			commandString += "010";
		} else if(command instanceof C011) {
			commandString += "011";
		} else if(command instanceof C020) {
			commandString += "020";
		} else if(command instanceof C021) {
			commandString += "021";
		} else if(command instanceof C030) {
			commandString += "030";
		} else if(command instanceof C031) {
			commandString += "031";
		} else if(command instanceof C040) {
			commandString += "040";
		} else if(command instanceof C090) {
			commandString += "090";
		} else if(command instanceof C100) {
			commandString += "100";
		} else if(command instanceof C101) {
			commandString += "101";
		} else if(command instanceof C102) {
			commandString += "102";
		} else if(command instanceof C150) {
			commandString += "150";
		} else if(command instanceof C200) {
			commandString += "200";
		} else if(command instanceof CE000) {
			commandString += "000";
		} else if(command instanceof CE010) {
			commandString += "010";
		} else if(command instanceof CE100) {
			commandString += "100";
		} else if(command instanceof CE101) {
			commandString += "101";
		} else if(command instanceof CE102) {
			commandString += "102";
		} else if(command instanceof CE103) {
			commandString += "103";
		} else if(command instanceof CE200) {
			commandString += "200";
		} else if(command instanceof CE201) {
			commandString += "201";
		} else if(command instanceof CE600) {
			commandString += "600";
		}	
		
		return commandString;
	}
		
	/**
	 * Used whenever neither a table entry nor a stored table applies.
	 */
	private String getDefaultEndPoint(){
		return "00";
	}

	

}
