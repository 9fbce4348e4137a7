/*
 * Reads or sets the LED alarm configuration of an endpoint: byte 0 is the LED alarm mode, byte 1
 * is the number of flag sets, and each set follows as a four-byte integer from byte 2. The mode,
 * the count and the flags each have their own setter, so a SET payload holds all three only after
 * all three are called.
 */
package com.bravotra.iOne.protocol.commands;

import android.util.Log;

import com.bravotra.iOne.protocol.CommandForEndpointM100;

import java.util.ArrayList;

public class CE201 extends CommandForEndpointM100 {

    private static int ledAlarmModeOffset = 0;
    private static int ledAlarmModeBytes = 1;
    private static int numberOfSetsOffset = ledAlarmModeOffset + ledAlarmModeBytes;
    private static int numberOfSetsBytes = 1;
    /**
     * Evaluates to 1 + 1 = 2, the first byte after the mode and count bytes.
     */
    private static int flagSetOffset = numberOfSetsOffset + numberOfSetsOffset;

    public CE201(Type type, int endpointNumber, int numberOfSets) {
        // Sized as 2 header bytes plus 4 per set; for example, 2 sets give 10 bytes.
        super(type, new byte[ type == Type.GET ? 0 : numberOfSets * 4 + 2], endpointNumber);
        Log.d("C201", "Constructor");
    }

    public CE201(int size, byte[] payload, byte returnedComstat, Type type, int expectedEndpoint) throws ComstatError {
        super(size, payload, returnedComstat, type, expectedEndpoint);
    }

    public void setLedAlarmMode(byte ledAlarmMode) {
        buffer.put(ledAlarmModeOffset, ledAlarmMode);
    }

    public byte getNumberOfSets() {
        return buffer.get(numberOfSetsOffset);
    }

    public ArrayList<Integer> getFlagSet() {
        Log.d("C201", "get flagset");
        ArrayList<Integer> flagSetList = new ArrayList<>();
        byte numberOfSets = getNumberOfSets();
        for(int i = 0; i < numberOfSets; i++){
            flagSetList.add(buffer.getInt(flagSetOffset+i*4));
        }

        return flagSetList;
    }

    public void setNumberOfSets(byte numberOfSets) {
        buffer.put(numberOfSetsOffset, numberOfSets);
    }

    public void setFlagSet(ArrayList<Integer> flagSetList) {
        Log.d("C201", "set flagset");
        // The count byte is not written here; setNumberOfSets must store it for getFlagSet to
        // return these entries.
        for(int i = 0; i < flagSetList.size(); i++){
            Integer currentInt = flagSetList.get(i);
            int currentOffset = flagSetOffset + i*4;
            buffer.putInt(currentOffset, currentInt);
        }
    }

}
