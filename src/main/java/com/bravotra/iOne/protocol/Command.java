package com.bravotra.iOne.protocol;

import com.bravotra.iOne.protocol.commands.C200;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base for commands whose body sits in a fixed-size big-endian buffer. getBuffer always returns
 * the whole capacity, whatever the current position.
 */
public class Command {
    public enum Type { GET, SET }
    private Type type;
	protected ByteBuffer buffer;

	private static final ByteOrder ENDIANNESS = ByteOrder.BIG_ENDIAN;
    protected byte comstat;
    public Type getType() { return type; }

	/**
	 * Constructor for OCMCommands
	 * @param type Type of command
	 * @param buffer Buffer with the body of the command
	 */
	protected Command(Type type, byte[] buffer) {
		this.type = type;
		this.buffer = ByteBuffer.allocate(buffer.length);
		this.buffer.order(ENDIANNESS);
		if(buffer != null && buffer.length > 0) {
			this.buffer.put(buffer);
		}
	}
	
	// Dummy command constructor
	protected Command() {
		this.buffer = null;
	}
	
	/**
	 * The dummy has a null buffer and a null type, so only getType, getComstat and
	 * isAccessoryCommand can be used on it.
	 */
	public static Command createDummyCommand() {
		return new Command();
	}
	
	/**
	 * Constructor for commands generated from reading a buffer
	 * @param size Size in bytes of the buffer to read from
	 * @param buffer Either the whole message or the body of the command, including the first byte as command ID.
	 */
	protected Command(int size, byte[] buffer, byte comstat) throws ComstatError {
		this(size, buffer, comstat, null);
	}

    protected Command(int size, byte[] buffer, byte comstat, Type commandType) throws ComstatError {
        // A body longer than size throws BufferOverflowException. A shorter body leaves zero bytes
        // at the end.
        this.buffer = ByteBuffer.allocate(size);
        this.buffer.order(ENDIANNESS);
        this.buffer.put(buffer);
        this.comstat = comstat;

        // only C200 commands report a communication error through the comstat bits
        if( (comstat & 0xff & 0x3f) != 0 && this instanceof C200) {
            // Masking with 0xff keeps toBinaryString from sign-extending, so 0xC1 prints as
            // "11000001".
            throw new ComstatError("Communication error: comstat = " + Integer.toBinaryString(comstat & 0xff), "Command");
        }
        this.type = commandType;
    }

	/**
	 * Returns the buffer of the command
	 * @return A byte array with the buffer of space
	 */
	public byte[] getBuffer() {
		byte[] buf = new byte[buffer.capacity()];
		// Rewind first, because readString and writeString leave the position wherever they
		// stopped.
		buffer.position(0);
		buffer.get(buf);
		return buf;
	}
	
	/**
	 * Reads of extracts a string from the buffer
	 * @param offset Position of the buffer to start reading
	 * @param size Number of bytes to read
	 * @return The string read
	 */
	protected String readString(int offset, int size) {
		byte[] b = new byte[size];
		// offset + size must stay within the capacity. This read moves the shared position.
		buffer.position(offset);
		buffer.get(b);
		try {
			return new String(b, "US-ASCII");
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Writes a string into the buffer, padded with spaces up to maxSize
	 * @param offset Position to start writing
	 * @param str The string to write
	 * @param maxSize Number of bytes to write
	 */
	protected void writeString(int offset, String str, int maxSize) {
		buffer.position(offset);
		byte[] b;
		try {
			b = str.getBytes("US-ASCII");
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
		// Strings longer than maxSize are cut. Shorter ones are padded with spaces, so "AB" with
		// maxSize 4 becomes 41 42 20 20.
		byte[] tmp = new byte[maxSize];
		for(int i = 0; i < tmp.length; i++) {
			if(i < b.length) tmp[i] = b[i];
			else tmp[i] = 0x20;
		}
		buffer.put(tmp);
	}

    public byte getComstat() {
        return comstat;
    }

    public boolean isAccessoryCommand() { return true; }

    /**
     * Subclassing IOException lets callers that already handle I/O failures catch comstat errors
     * too.
     */
    public static class ComstatError extends IOException {
        public String commandType;

        public ComstatError(String message, String commandType) {
            super(message);
            this.commandType = commandType;
        }
    }
}
