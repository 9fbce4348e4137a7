/*
 * Reads or sets the sensor type of an endpoint as a two-byte short at index 0. A SET payload is
 * exactly those 2 bytes, and a GET sends none.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

public class CE010 extends CommandForEndpointM100 {

    public CE010(Type type, int endpointNumber) {
        super(type, new byte[type == Type.GET ? 0 : 2], endpointNumber);
    }

    public CE010(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public void setSensorType(short sensorType) {
        Log.e("CE010", "SET SENSOR TYPE: " + sensorType);
        // The write and the read both use absolute index 0, so the buffer position is neither used
        // nor moved.
        buffer.putShort(0, sensorType);
    }

    public short getSensorType() {
        return buffer.getShort(0);
    }
}
