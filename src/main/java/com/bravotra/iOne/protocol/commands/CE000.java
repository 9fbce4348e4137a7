/*
 * Reads or sets the lock state of one endpoint. A GET sends nothing, and a SET sends the lock code
 * as a single byte at index 0.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

public class CE000 extends CommandForEndpointM100 {

    public CE000(Type type, int endpointNumber) {
        super(type, new byte[type == Type.GET ? 0 : 1], endpointNumber);
    }

    public CE000(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public void setLockCode(byte lockCode) {
        Log.d("CE000", "SET LOCK: " + lockCode);
        // This is an absolute put, so the buffer position stays where it was.
        buffer.put(0, lockCode);
    }

    public byte getLockStatus() {
        return buffer.get(0);
    }
}
