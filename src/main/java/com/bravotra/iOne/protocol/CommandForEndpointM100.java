package com.bravotra.iOne.protocol;

/**
 * Adds no state or behaviour; both constructors pass straight to CommandForEndpoint.
 */
public class CommandForEndpointM100 extends CommandForEndpoint {

	/**
	 * 
	 * @param type Type of command 
	 * @param buffer Message body, with command byte as first byte.
	 * @param endpoint The endpoint of the command
	 */
	public CommandForEndpointM100(Type type, byte[] buffer, int endpoint) {
		super(type, buffer, endpoint);
	}

	public CommandForEndpointM100(int size, byte[] buffer, byte comstat, Type commandType, int endpoint) throws ComstatError {
        super(size, buffer, comstat, commandType, endpoint);
	}
}
