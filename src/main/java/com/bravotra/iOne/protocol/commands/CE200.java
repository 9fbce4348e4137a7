/*
 * Requests the flag sets of an endpoint with an empty GET and decodes the reply: byte 0 is the set
 * count, and each set follows as a four-byte integer from byte 1.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

import java.util.ArrayList;

public class CE200 extends CommandForEndpointM100 {

    private static int numberOfSetsOffset = 0;
    private static int numberOfSetsBytes = 1;
    private static int flagSetOffset = numberOfSetsOffset + numberOfSetsBytes;

    public CE200(int endpointNumber) {
        super(Type.GET, new byte[0], endpointNumber);
    }

    public CE200(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public byte getNumberOfSets() {
        Log.d("CE200", "get number of sets");
        return buffer.get(numberOfSetsOffset);
    }

    public ArrayList<Integer> getFlagSet() {
        Log.d("CE200", "get flagset");
        ArrayList<Integer> flagSetList = new ArrayList<>();
        byte numberOfSets = getNumberOfSets();
        // Set i starts at 1 + 4i, so a count of 2 reads bytes 1 to 4 and 5 to 8. The count is
        // signed, so a stored count of 0x80 or above gives an empty list.
        for(int i = 0; i < numberOfSets; i++){
            int currentOffset = flagSetOffset+i*4;
            flagSetList.add(buffer.getInt(currentOffset));
        }

        return flagSetList;

    }
}
