package com.bravotra.iOne.accessories;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.CE600;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class M100_RS400Accessory extends M100Abstract {

    private String TAG = "M100 RS400 Accessory";

    public M100_RS400Accessory(String devName, int type, String address, String serialNumber, boolean connectable) {
        // A part from the specific characteristic of this specific device type, all the rest is designed
        // by the abstract mother class
        super(devName, type, address, serialNumber, connectable);
    }

    //Internal RS400 Accessory implementation

    private static int ledFrequencyVID = 262165;

    /**
     * Flow: startChangeLEDFrequency sets GET_DATA, the get reply moves to GOT_DATA,
     * setLEDFrequency moves to SET_DATA_NEW_VALUE, and the set reply returns to NONE; each step
     * notifies listeners.
     */
    public enum StateLEDFrequencyConfiguration { NONE, GET_DATA, GOT_DATA, SET_DATA_NEW_VALUE };

    private String [] possibleSensorSelections = {"oDO"};

    /**
     * Null until the first get or set reply.
     */
    private Float currentLEDFrequency;
    private float newLEDFrequencyToSet;
    private StateLEDFrequencyConfiguration stateLEDFrequencyConfiguration = StateLEDFrequencyConfiguration.NONE;

    @Override
    public String[] getPossibleSensorSelectionsForAnalogSettings() {
        return possibleSensorSelections;
    }

    @Override
    public Command getPulseCommand() {
        // always check base class (M100 and/or typical base functionality) here
        Command cmd = super.getPulseCommand();

        // A pending name change from the base class takes priority; LED commands go out only when
        // it returns null.
        if (cmd != null) {
            // we have command returned from base -> use it now
            return cmd;
        }
        //RS400 only command
        else
        {

            //otherwise we are in our own handling

            switch (stateLEDFrequencyConfiguration) {
                case GET_DATA:
                    Log.d(TAG, "stateLEDFrequencyConfiguration: GET DATA");
                    return getGetLEDFrequencyCommand();
                // GOT_DATA keeps re-reading the frequency each pulse; only the first reply
                // notifies listeners.
                case GOT_DATA:
                    Log.d(TAG, "stateLEDFrequencyConfiguration: GOT DATA");
                    return getGetLEDFrequencyCommand();
                case SET_DATA_NEW_VALUE:
                    Log.d(TAG, "stateLEDFrequencyConfiguration: SET DATA");
                    return getSetLEDFrequencyCommand();
                default:
                    break;
            }

        }

        return null;
    }

    public void onResponse(Command command, Context context) {
        //M100 handles all base functionality so always call
        super.onResponse(command, context);

        Log.d(TAG, "onResponse");

        //RS400 specific handling
        if (command instanceof CE600 && command.getType() == Command.Type.GET) {
            CE600 cmd = (CE600) command;
            // CE600 replies for any other value id are ignored here.
            if (cmd.getValueId() == ledFrequencyVID) {
                onGetLEDFrequencyResponse(cmd);
            }
        } else if (command instanceof CE600 && command.getType() == Command.Type.SET) {
            CE600 cmd = (CE600) command;
            if (cmd.getValueId() == ledFrequencyVID) {
                onSetLEDFrequencyResponse();
            }
        }
    }

    private void onGetLEDFrequencyResponse(CE600 cmd) {
        currentLEDFrequency = 0f;
        // The reply's width decides the decoding: 1 byte as a signed byte, 2 as a short, 4 as a
        // float; any other width reads as 0.
        int ledFrequencyStorageClassDimension = CE600.calculateStorageClassDimension(cmd.getStorageClass());
        ByteBuffer data = cmd.getValueDataAsByteArray(ledFrequencyStorageClassDimension);
        ((Buffer) data).position(0);
        switch (ledFrequencyStorageClassDimension) {
            case 0:
            default:
                currentLEDFrequency = 0f;
                break;
            case 1:
                currentLEDFrequency = (float)data.get();
                break;
            case 2:
                currentLEDFrequency = (float)data.getShort();
                break;
            case 4:
                currentLEDFrequency = data.getFloat();
                break;
        }

        if (stateLEDFrequencyConfiguration == StateLEDFrequencyConfiguration.GET_DATA) {
            //Notify user that get LED frequency operation was done
            //Current Frequency is visible by invoking 'getCurrentLEDFrequency' or 'getCurrentLEDFrequencyInSeconds'
            setStateLEDFrequency(StateLEDFrequencyConfiguration.GOT_DATA);
        }
    }

    private void onSetLEDFrequencyResponse() {
        Log.d(TAG, "GOT SET COMMAND CE600 FOR LED");

        // The requested value is taken as current without reading it back from the device.
        currentLEDFrequency = newLEDFrequencyToSet;

        setStateLEDFrequency(StateLEDFrequencyConfiguration.NONE);
    }

    private Command getGetLEDFrequencyCommand() {
        CE600 cmd = new CE600(Command.Type.GET, 0);
        cmd.setValueId(ledFrequencyVID);

        return cmd;
    }

    private Command getSetLEDFrequencyCommand() {
        // Set always sends a FLOAT value, while get decodes whatever storage class the device
        // reports.
        CE600 cmd = new CE600(Command.Type.SET, 0, CE600.StorageClass.FLOAT, ledFrequencyVID);
        cmd.setFloatValueData(newLEDFrequencyToSet);

        return cmd;
    }

    private void setStateLEDFrequency(StateLEDFrequencyConfiguration newState) {
        this.stateLEDFrequencyConfiguration = newState;

        notifyStatusChanged();
    }


    //Get LED frequency time value in milliseconds
    public Float getCurrentLEDFrequency() {
        return this.currentLEDFrequency;
    }

    public Float getCurrentLEDFrequencyInSeconds() {
        // Example: 2500 ms gives 2.5 s. Unboxing needs a value, so call only after a get or set
        // reply.
        return (this.currentLEDFrequency/1000);
    }

    //Set a new LED frequency time value in milliseconds
    public void setLEDFrequency(float newLEDFrequency) {
        // Stored before the state change so listeners and the next pulse see the new value.
        this.newLEDFrequencyToSet = newLEDFrequency;

        openEEPROM();

        setStateLEDFrequency(StateLEDFrequencyConfiguration.SET_DATA_NEW_VALUE);
    }

    //Set a new LED frequency time value in seconds
    public void setLEDFrequencyInSeconds(float newLEDFrequencyInSeconds) {
        // Example: 1.5 s becomes 1500 ms.
        this.newLEDFrequencyToSet = newLEDFrequencyInSeconds*1000;

        openEEPROM();
        setStateLEDFrequency(StateLEDFrequencyConfiguration.SET_DATA_NEW_VALUE);
    }

    public StateLEDFrequencyConfiguration getStateLEDFrequencyConfiguration() {
        return stateLEDFrequencyConfiguration;
    }

    //Start the change. Whenever the state changes, the registered change listeners are notified
    public void startChangeLEDFrequency() {
        setStateLEDFrequency(StateLEDFrequencyConfiguration.GET_DATA);
    }

    // if state is reset, all states should go back to default
    public void resetToDefaultStates()
    {
        super.resetToDefaultStates();

        // Clears both the name and LED states without notifying listeners.
        stateLEDFrequencyConfiguration = StateLEDFrequencyConfiguration.NONE;
    }

    public String getAccessoryTypeName() {
        return "M100 RS485";
    }

    public int getAccessoryMenuId() {
        return R.menu.sensor_selection_accessory_menu_m100_rs400;
    }

    public String getAccessoryResourceImage() {
        return "m100bt_rs485_front";
    }

    public String getProductNumber() { return String.valueOf(30365367); }
}
