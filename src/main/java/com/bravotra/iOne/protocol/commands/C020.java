/*
 * Decodes the endpoint list reply: byte 0 holds the endpoint count, and a two-byte type for each
 * endpoint follows it.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C020 extends Command {

    public C020() {
        super(Type.GET, new byte[] { });
    }

    public C020(int size, byte[] frame_payload, byte returnedComstat, Type type) throws ComstatError {
        super(size, frame_payload, returnedComstat, type);
    }

    public int getNumberOfEndPoints() {
        buffer.position(0);
        return Byte.valueOf(buffer.get()).intValue();
    }

    public short getEndPointType(int endPointNumber) {
        // Endpoint n starts at 2n + 1, so endpoint 0 reads bytes 1 and 2, and endpoint 2 reads
        // bytes 5 and 6.
        return buffer.getShort(((2 *endPointNumber)+ 1));
    }
}
