/*
 * Reads or forces the hold mode of an endpoint through a single byte at index 0. That byte carries
 * the status or acknowledgment in a reply, and the forced flag in a SET.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

public class CE103 extends CommandForEndpointM100 {

    public CE103(Type type, int endpointNumber) {
        super(type, new byte[type == Type.GET ? 0 : 1], endpointNumber);
    }

    public CE103(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public byte getHoldModeStatus() {
        buffer.position(0);
        return buffer.get();
    }

    public byte getAck() {
        // Reads the same byte as getHoldModeStatus, so both getters always return the same value.
        buffer.position(0);
        return buffer.get();
    }

    public void setHoldModeForcedActive(boolean forced) {
        buffer.position(0);
        byte forcedFlag = (byte)(forced ? 0x01 : 0x00);
        buffer.put(forcedFlag);
    }

}
