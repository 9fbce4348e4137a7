package com.bravotra.iOne.accessories;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C011;

public class ILinkAccessory extends AbstractAccessory {

    private String TAG = "ILinkAccessory";

    public ILinkAccessory(String devName, int type, String address, String serialNumber, boolean connectable) {
        // A part from the specific characteristic of this specific device type, all the rest is designed
        // by the abstract mother class
        super(devName, type, address, serialNumber, connectable);
    }

    @Override
    public String getProductNumber(){
        return String.valueOf(30126791);
    }

    @Override
    public void onResponse(Command command, Context context) {
        //call base class first
        super.onResponse(command, context);

        // super.onResponse has already copied the C011 description, so the saved value is the one
        // just read. Only GET_INFORMATION advances, with a notification; a re-read in
        // GOT_INFORMATION just refreshes the stored name.
        if(command instanceof C011 && command.getType() == Command.Type.GET) {
            //save to preferences
            saveToPreferences("abstractAccessory" + address, deviceDescription, context);

            //if get was for a name change then set new state and notify accordingly
            if(nameChangeState == StateNameChange.GET_INFORMATION)
                setNameChangeState(StateNameChange.GOT_INFORMATION);
        }
    }


    public short[] getEndPointsData() {
        // No endpoints, so an empty array; endPointDataAcquired is always true.
        return new short[0];
    }

    //Override protocol virtual Commands

    public Command getGetNameCommand() {
        Log.d(TAG, "get get name command");
        return new C011();
    }

    public Command getSetNameCommand() {
        Log.d(TAG, "get set name command");

        // Firmware version and serial number might not be shared information
        // if get was not done by this device before
        C011 cmd = new C011(Command.Type.SET);
        // Firmware version is not copied into the set command; the other fields stay null unless a
        // get reply arrived first.
        cmd.setDeviceDescription(newName);
        cmd.setManufacturer(manufacturer);
        cmd.setSerialNumber(deviceSerial);
        cmd.setHardwareVersion(hardwareVersion);

        return cmd;
    }

    @Override
    public boolean endPointDataAcquired()
    {
        //ILINK has no endpoints
        return true;
    }

    @Override
    //virtual methods
    public String getAccessoryTypeName() {
        return "iLink";
    }

    public String getSensorImage(){
        return "ilink";
    }

    @Override
    public String getAccessoryResourceImage() {
        return "ilink_bt_front";
    }

    public Command getEndPointDataCommand(){
        // Null: this device has no endpoint command.
        return null;
    }

    public int getAccessoryMenuId(){
        return R.menu.sensor_selection_accessory_menu_ilink;
    }
}
