package com.bravotra.iOne.protocol;

/**
 * Command tagged with an endpoint number, which defaults to 0 and can be changed later. The number
 * is kept beside the buffer, not written into it.
 */
public class CommandForEndpoint extends Command {
	protected int endpoint = 0;
	
	/**
	 * 
	 * @param size Size of the buffer to read
	 * @param buffer Message body, including command byte
	 * @param endpoint Enpoint from  the command received
	 */
    public CommandForEndpoint(int size, byte[] buffer, byte comstat, Type commandType, int endpoint) throws ComstatError {
        super(size, buffer, comstat, commandType);
        this.endpoint = endpoint;
    }
	
	/**
	 * 
	 * @param type Type of command 
	 * @param buffer Message body, with command byte as first byte.
	 * @param endpoint The endpoint of the command
	 */
	public CommandForEndpoint(Type type, byte[] buffer, int endpoint) {
		super(type, buffer);
		
		this.endpoint = endpoint;
	}

	
	public void setEndpoint(int endpoint) {
		this.endpoint = endpoint;
	}
	
	public int getEndpoint() {
		return this.endpoint;
	}
}
