/*
 * Reads or sets the hold mode of an endpoint: a one-byte selector at index 0, followed by a
 * four-byte float fixed current at index 1. That makes five bytes for a SET and none for a GET.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

public class CE102 extends CommandForEndpointM100 {

    private static int holdModeSelectorOffset = 0;
    private static int holdModeSelectorBytes = 1;
    private static int holdFixedCurrentOffset = holdModeSelectorOffset + holdModeSelectorBytes;
    private static int holdFixedCurrentBytes = 4;

    public CE102(Type type, int endpointNumber) {
        super(type, new byte[type == Type.GET ? 0 : 5], endpointNumber);
    }

    public CE102(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public byte getHoldModeSelector() {
        return buffer.get(holdModeSelectorOffset);
    }

    public float getHoldFixedCurrent() {
        // Offset 1 is the selector offset plus its width, 0 + 1, so changing the selector width
        // moves this float.
        return buffer.getFloat(holdFixedCurrentOffset);
    }

    public void setHoldModeSelector(byte holdModeSelector) {
        buffer.put(holdModeSelectorOffset, holdModeSelector);
    }

    public void setHoldFixedCurrent(float holdFixedCurrent) {
        buffer.putFloat(holdFixedCurrentOffset, holdFixedCurrent);
    }
}
