package com.bravotra.iOne.protocol;

import android.util.Log;

import com.bravotra.iOne.protocol.m400Commands.M026;
import com.bravotra.iOne.protocol.m400Commands.M100;
import com.bravotra.iOne.protocol.m400Commands.M112;
import com.bravotra.iOne.protocol.m400Commands.M113;
import com.bravotra.iOne.protocol.m400Commands.M124;
import com.bravotra.iOne.protocol.m400Commands.M127;
import com.bravotra.iOne.protocol.m400Commands.M129;
import com.bravotra.iOne.protocol.m400Commands.M131;
import com.bravotra.iOne.protocol.m400Commands.M132;
import com.bravotra.iOne.protocol.m400Commands.M133;
import com.bravotra.iOne.protocol.m400Commands.M134;
import com.bravotra.iOne.protocol.protocolCommandManager.CRC;
import com.bravotra.iOne.protocol.protocolCommandManager.ProtocolCommandManager;
import com.bravotra.iOne.protocol.utilities.HexToByteArray;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base for M400 commands. The buffer holds only the data bytes; generateHex wraps them in the
 * frame, and subclasses supply the four-character names.
 */
public abstract class M400Command {
    private static final ByteOrder ENDIANNESS = ByteOrder.BIG_ENDIAN;
    private static final String TAG = "M400Command";

    public enum Type { GET, SET }

    protected Type type;

    protected ByteBuffer buffer;

    /**
     * Returns the buffer of the command
     * @return A byte array with the buffer of space
     */
    public byte[] getBuffer() {
        byte[] buf = new byte[buffer.capacity()];
        buffer.position(0);
        buffer.get(buf);
        return buf;
    }

    // generates the full hex command to send to M400, based on the M400 command
    public byte[] generateHex() {
        byte[] buffer = new byte[this.buffer.capacity()];
        this.buffer.position(0);
        this.buffer.get(buffer);

        // the length covers the 4 command name bytes, the data and the 2 CRC bytes
        int commandLength = buffer.length + 6;

        // The extra 4 bytes are STX, COMSTAT and the two length bytes, which the length field does
        // not count.
        ByteBuffer messageBuffer = ByteBuffer.allocate(commandLength+4); // generate the buffer we will send the command through
        messageBuffer.order(ENDIANNESS); // may or may not need this

        // write our start byte and COMSTAT byte to the buffer
        messageBuffer.put(HexToByteArray.hexStringToByteArray("03")); // STX
        messageBuffer.put(HexToByteArray.hexStringToByteArray("01")); // COMSTAT

        // write our length to the buffer
        messageBuffer.putShort((short)commandLength);

        // write our command name to the buffer
        String commandName = getCommandName();
        byte[] commandNameAsByteArray = null;
        try {
            // The name must be exactly four ASCII characters. A longer name overflows the frame,
            // and a shorter one moves the CRC and leaves zero bytes at the end.
            commandNameAsByteArray = commandName.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        messageBuffer.put(commandNameAsByteArray);

        // write our command data to the buffer
        if(buffer != null && buffer.length > 0) {
            messageBuffer.put(buffer);
        }

        // calculate our CRC code and write it to the buffer
        messageBuffer.putShort(CRC.calculateCRC(messageBuffer, 4)); // write CRC


        // all done, return the buffer as a byte array
        byte[] tmpBuf= new byte[messageBuffer.capacity()];
        messageBuffer.position(0);
        messageBuffer.get(tmpBuf);
        return tmpBuf;
    }

    // generates the M400Command object based on the passed in received message
    public static M400Command generateCommand(ByteBuffer messageToGenerateCommandFrom) {
        String commandName = null;

        try {
            commandName = getCommandString(messageToGenerateCommandFrom);
        } catch (UnsupportedEncodingException e1) {
            Log.d(TAG, "Error when trying to get M400 command name");
            e1.printStackTrace();
        }

        // TODO: find a neater way of doing this? Might not be possible, will do for now
        M400Command returnCommand = null;
        if(commandName.equals("g026")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M026 (M400Command.Type.GET, data);
        } else if(commandName.equals("s112")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M112 (M400Command.Type.SET, data);
        } else if(commandName.equals("g100")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M100(M400Command.Type.GET, data);
        } else if(commandName.equals("g113")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M113(M400Command.Type.GET, data);
        } else if(commandName.equals("g124")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M124(M400Command.Type.GET, data);
        } else if(commandName.equals("s127")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M127(M400Command.Type.SET, data);
        } else if(commandName.equals("g129")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M129(M400Command.Type.GET, data);
        } else if(commandName.equals("g131")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M131(M400Command.Type.GET, data);
        } else if(commandName.equals("s131")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M131(M400Command.Type.SET, data);
        } else if(commandName.equals("g132")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M132(M400Command.Type.GET, data);
        } else if(commandName.equals("g133")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M133(M400Command.Type.GET, data);
        } else if(commandName.equals("s133")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M133(M400Command.Type.SET, data);
        } else if(commandName.equals("g134")) {
            byte[] data = extractDataFromByteBuffer(messageToGenerateCommandFrom, commandName);
            returnCommand = new M134(M400Command.Type.GET, data);
        }

        return returnCommand;
    }
    /**
     * Frames shorter than 8 bytes give empty data. Otherwise the length is read at offset 2 and
     * the data starts at offset 8, after STX, COMSTAT, the length and the name. The position is
     * left at the end of the data.
     */
    public static byte[] extractDataFromByteBuffer(ByteBuffer byteBuffer, String commandName) {
        if (byteBuffer.limit() < 8) {
            return new byte[0];
        }
        byte[] lengthBytes = new byte[2]; // get the length of the message
        byteBuffer.position(2);
        byteBuffer.get(lengthBytes);

        ByteBuffer tempByteBuffer = ByteBuffer.wrap(lengthBytes);
        tempByteBuffer.order(ByteOrder.BIG_ENDIAN);
        // Read the length as unsigned, so 0x8000 gives 32768, not -32768.
        int responseLength = tempByteBuffer.getShort() & 0xffff;
        int dataLength = responseLength - 7; // length field minus the non-data bytes it covers
        int availableLength = byteBuffer.limit() - 8;
        if (dataLength < 0) {
            dataLength = 0;
        } else if (dataLength > availableLength) {
            dataLength = availableLength;
        }

        // get data
        byteBuffer.position(8);
        Log.d(TAG, "Command: " + commandName + " Length: " + dataLength);
        byte[] data = new byte[dataLength];
        byteBuffer.get(data);
        return data;
    }

    /**
     * Constructor for M400Command
     * @param type Type of command
     * @param buffer Buffer with the body of the command
     */
    protected M400Command(Type type, byte[] buffer) {
        this.type = type;

        // The body buffer is exactly the data length, so subclass write offsets must stay inside
        // it.
        this.buffer = ByteBuffer.allocate(buffer.length);
        this.buffer.order(ENDIANNESS);
        if(buffer != null && buffer.length > 0) {
            this.buffer.put(buffer);
        }
    }

    /**
     * Copies the bytes into new storage, so changes to the copy never reach the original. The
     * original's position moves to its end.
     */
    protected M400Command(M400Command commandToCopy) {
        this.type = commandToCopy.getType();
        byte[] tmp = commandToCopy.getBuffer();
        buffer = ByteBuffer.allocate(tmp.length);
        buffer.order(ENDIANNESS);
        buffer.put(tmp);
    }

    // ================
    //  STATIC METHODS
    // ================

    public static void checkCorrectness (ByteBuffer buffer) throws ProtocolCommandManager.UnknownCommandError, UnsupportedEncodingException {

        // get and check our length
        if (buffer.capacity() == 0)
        {
            // An empty buffer returns here without any check.
            return;
        }

        // The length field must equal the total size minus the four header bytes, the same rule
        // generateHex uses when building frames.
        if(getMessageLength(buffer) != buffer.capacity() - 4) {
            Log.i(TAG, "ERROR IN LENGTH MESSAGE");
            throw new ProtocolCommandManager.UnknownCommandError("Don't know how to handle command.");
        }

        // get the Command string
        String commandString = getCommandString(buffer);
        // TODO: check CRC here

        // get ETX and get CRC
        int etxByte = buffer.get(buffer.capacity() - 3);
        int crcByte = buffer.capacity();


    }

    private static int getMessageLength(ByteBuffer buffer) {
        // get our length bytes
        byte[] lengthBytes = new byte[2];
        // Buffers of four bytes or fewer report a length of 0.
        if(buffer.capacity() <= 4)
        {
            return 0;
        }
        buffer.position(2);
        buffer.get(lengthBytes);

        // convert length bytes to a short (in big endian format) and return it
        ByteBuffer tempByteBuffer = ByteBuffer.wrap(lengthBytes);
        tempByteBuffer.order(ENDIANNESS);
        int responseLength = tempByteBuffer.getShort() & 0xffff;
        return responseLength;
    }

    public static String getCommandString(ByteBuffer buffer) throws UnsupportedEncodingException {
        // get the Command string
        if (buffer.capacity() < 4 + 4)
            return "";
        // The name occupies bytes 4 to 7. Frames shorter than 8 bytes give "", which
        // generateCommand matches to nothing.
        int stringLength = 4;
        byte[] commandStringBytes = new byte[stringLength];

        buffer.position(4);
        buffer.get(commandStringBytes);
        String commandString = new String(commandStringBytes, "US-ASCII");
        return commandString;
    }

    // =============
    //  END STATICS
    // =============


    public Type getType() { return type; }

    /**
     * The arguments are size then offset, the reverse of Command.readString(offset, size).
     */
    protected String readString(int size, int offset) {
        byte[] b = new byte[size];

        buffer.position(offset);
        buffer.get(b);
        String str = "";
        try {
            // If the encoding fails, the empty string is returned.
            str = new String(b, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.d(TAG,"Error in serial shaft number string conversion");
        }
        return str;
    }

    /**
     * size should be 4. Fewer bytes make getFloat throw BufferUnderflowException, and extra bytes
     * are ignored. The read moves the shared position.
     */
    protected float readFloat(int size, int offset) {
        buffer.position(offset);
        byte[] b = new byte[size];
        buffer.get(b);
        ByteBuffer tmpBuffer = ByteBuffer.wrap(b);
        tmpBuffer.order(ByteOrder.BIG_ENDIAN);
        return tmpBuffer.getFloat();
    }

    /**
     * size should be 2, with the same rules as readFloat.
     */
    protected short readShort(int size, int offset) {
        buffer.position(offset);
        byte[] b = new byte[size];
        buffer.get(b);
        ByteBuffer tmpBuffer = ByteBuffer.wrap(b);
        tmpBuffer.order(ByteOrder.BIG_ENDIAN);
        return tmpBuffer.getShort();
    }

    /**
     * Absolute puts leave the position unchanged, and the same is true of writeShort and
     * writeFloat. Note that these take the value first and the index second.
     */
    protected void writeBytes(byte[] array, int offset) {
        for(int i = 0; i < array.length; i++) {
            buffer.put(offset + i, array[i]);
        }
    }

    protected void writeShort(short shortToWrite, int index) {
        buffer.putShort(index, shortToWrite);
    }

    protected void writeFloat(float floatToWrite, int index) {
        buffer.putFloat(index, floatToWrite);
    }

    /**
     * Must be four ASCII characters, since generateHex sizes the frame for exactly four name
     * bytes.
     */
    public abstract String getCommandName();
    public abstract String getResponseCommandName();

}
