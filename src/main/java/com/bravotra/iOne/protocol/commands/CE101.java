/*
 * Reads or sets the alarm current configuration of an endpoint: byte 0 is the selector, byte 1 is
 * the number of flag sets, and each set follows as a four-byte integer from byte 2. The count byte
 * and the flag list are written separately, so a caller must store the count with setNumberOfSets
 * for getFlagSet to read the same sets back.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

import java.util.ArrayList;

public class CE101 extends CommandForEndpointM100 {

    private static int alarmCurrentSelectorOffset = 0;
    private static int alarmCurrentSelectorBytes = 1;
    private static int numberOfSetsOffset = alarmCurrentSelectorOffset + alarmCurrentSelectorBytes;
    private static int numberOfSetsBytes = 1;
    /**
     * Adds the count offset to itself, 1 + 1 = 2, which lands right after the selector and count
     * bytes.
     */
    private static int flagSetOffset = numberOfSetsOffset + numberOfSetsOffset;

    public CE101(Type type, int endpointNumber, int numberOfSets) {
        // A SET needs 2 header bytes plus 4 per set, so 3 sets give 14 bytes, with the flags at 2,
        // 6 and 10.
        super(type, new byte[ type == Type.GET ? 0 : numberOfSets * 4 + 2], endpointNumber);
        Log.d("C101", "Constructor");
    }

    public CE101(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public byte getAlarmCurrentSelector() {
        return buffer.get(alarmCurrentSelectorOffset);
    }

    public byte getNumberOfSets() {
        return buffer.get(numberOfSetsOffset);
    }

    public ArrayList<Integer> getFlagSet() {
        Log.d("CE101", "get flagset");
        ArrayList<Integer> flagSetList = new ArrayList<>();
        byte numberOfSets = getNumberOfSets();
        // The count is read as a signed byte, so a stored value of 0x80 or more reads as negative
        // and yields an empty list.
        for(int i = 0; i < numberOfSets; i++){
            flagSetList.add(buffer.getInt(flagSetOffset+i*4));
        }

        return flagSetList;
    }

    public void setAlarmCurrentSelector(byte alarmCurrentSelector) {
        Log.d("CE101", "set alarm current selector");
        buffer.put(alarmCurrentSelectorOffset, alarmCurrentSelector);
    }

    public void setNumberOfSets(byte numberOfSets) {
        buffer.put(numberOfSetsOffset, numberOfSets);
    }

    public void setFlagSet(ArrayList<Integer> flagSetList) {
        Log.d("CE101", "set flagset");
        // Writes only the list entries, so the list must not hold more sets than the constructor
        // sized the buffer for.
        for(int i = 0; i < flagSetList.size(); i++){
            Integer currentInt = flagSetList.get(i);
            int currentOffset = flagSetOffset + i*4;
            buffer.putInt(currentOffset, currentInt);
        }
    }
}
