/*
 * Reads or sets the scaling of an endpoint as a 12-byte block: a low scaling float at bytes 0 to
 * 3, a high scaling float at bytes 4 to 7, and an integer value unit at bytes 8 to 11. Every
 * accessor uses an absolute index, so they can be called in any order without touching the buffer
 * position. A GET request carries no payload, so the getters read a reply built through the
 * five-argument constructor.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

public class CE100 extends CommandForEndpointM100 {

    private static int lowScalingValueOffset = 0;
    private static int lowScalingValueBytes = 4;
    /**
     * Each offset follows on from the previous field: 0 + 4 = 4 for the high value, then 4 + 4 = 8
     * for the unit.
     */
    private static int highScalingValueOffset = lowScalingValueOffset + lowScalingValueBytes;
    private static int highScalingValueBytes = 4;
    private static int valueUnitOffset = highScalingValueOffset + highScalingValueBytes;
    private static int valueUnitBytes = 4;

    public CE100(Type type, int supposedEndpoint) {
        super(type, new byte[type == Type.GET ? 0 : 12], supposedEndpoint);
        // Logs the endpoint stored by the superclass next to the one passed in, so the two can be
        // compared.
        Log.e("CE100 Constructor", "Endpoint: " + this.endpoint);
        Log.e("CE100 Constructor", "Supposed endpoint: " + supposedEndpoint);
    }

    public CE100(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public void setLowScalingValue(float lowScalingValue) {
        Log.d("CE100", "Set low scaling value");
        this.buffer.putFloat(lowScalingValueOffset, lowScalingValue);
    }

    public float getLowScalingValue() {
        Log.d("CE100", "Get low scaling value");
        return this.buffer.getFloat(lowScalingValueOffset);
    }

    public void setHighScalingValue(float highScalingValue) {
        Log.d("CE100", "Set high scaling value");
        this.buffer.putFloat(highScalingValueOffset, highScalingValue);
    }

    public float getHighScalingValue() {
        Log.d("CE100", "Get high scaling value");
        return this.buffer.getFloat(highScalingValueOffset);
    }

    public void setValueUnit(int valueUnit) {
        Log.d("CE100", "Set value unit");
        this.buffer.putInt(valueUnitOffset, valueUnit);
    }

    public int getValueUnit() {
        Log.d("CE100", "Get value unit");
        return this.buffer.getInt(valueUnitOffset);
    }
}
