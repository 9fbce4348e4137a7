/*
 * Models the J-Box accessory, whose user-visible name is a user tag read and written with C090
 * commands, and whose endpoint types are read with C020. onResponse first lets the base class
 * handle C011 identity replies, then stores the tag in shared preferences under
 * "abstractAccessory" plus the address, moves the name-change state on and notifies listeners. The
 * base pulse logic picks getGetNameCommand or getSetNameCommand by that state.
 */
package com.bravotra.iOne.accessories;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C020;
import com.bravotra.iOne.protocol.commands.C090;

public class JBoxAccessory extends AbstractAccessory {

	private String TAG = "JBOX Accessory";

    private boolean gotEndPointData = false;
    private String userTag = "";
    /**
     * Slot 0 holds the marker -100 and slots 1 to 9 hold endpoint types, so at most nine types are
     * kept.
     */
    private short[] endPointsData = new short[10];
	
    public JBoxAccessory(String devName, int type, String address, String serialNumber, boolean connectable) {
        // A part from the specific characteristic of this specific device type, all the rest is designed
    	// by the abstract mother class
        super(devName, type, address, serialNumber, connectable);
    }

    @Override
    public void onResponse(Command command, Context context) {

        // handle name change first
        super.onResponse(command, context);

        if(command instanceof C090 && command.getType() == Command.Type.GET) {
            Log.d(TAG, "Received command C090 of type GET");
            userTag = ((C090)command).getUserTag();

            //save to preferences
            saveToPreferences("abstractAccessory" + address, userTag, context);

            Log.d(TAG, "Should change from GET TO SET information");

            //if get was for a name change then set new state and notify accordingly
            if(nameChangeState == StateNameChange.GET_INFORMATION) {
                // Only a read started through startNameRequest moves on to GOT_INFORMATION; other
                // C090 reads leave the state unchanged.
                Log.d(TAG, "changing state name change value");
                nameChangeState = StateNameChange.GOT_INFORMATION;
                notifyStatusChanged();
            }
        } else if(command instanceof C090 && command.getType() == Command.Type.SET) {
            // The tag sent by getSetNameCommand becomes the current one, and NONE makes the base
            // pulse command return null, so no further set is sent.
            userTag = newName;

            //save to preferences
            saveToPreferences("abstractAccessory" + address, userTag, context);

            nameChangeState = StateNameChange.NONE;

            notifyStatusChanged();

        } else if (command instanceof C020) {
            C020 endPointCommand = (C020) command;

            int len = endPointCommand.getNumberOfEndPoints();
            Log.d(TAG, "Endpoints: " + len);

            endPointsData[0] = -100;
            // With 12 endpoints, count is 9 and slots 1 to 9 are filled; with 3, only slots 1 to 3
            // are written and the rest keep earlier values.
            int count = Math.min(len, endPointsData.length - 1);
            for (int i=0;i < count;i++) {
                endPointsData[i+1] = endPointCommand.getEndPointType(i);
            }

            // Set even when the reply reports zero endpoints.
            gotEndPointData = true;

        }
    }  
    
	@Override
	public String getAccessoryTypeName() {
		return "J-Box BTLE";
	}

    public String getSensorImage(){
        return "bluetooth_default";
    }

	@Override
	public String getAccessoryResourceImage() {
		return "jbox_btle_front";
	}

    public int getAccessoryMenuId(){
        return R.menu.sensor_selection_accessory_menu_jbox;
    }

    @Override
    public boolean endPointDataAcquired()
    {
        return gotEndPointData;
    }

    @Override
    public short[] getEndPointsData()
    {
        return endPointsData;
    }

    @Override
    public Command getEndPointDataCommand()
    {
        return new C020();
    }

    @Override
    public Command getGetNameCommand() {
        Log.d(TAG, "get get name command");

        // if we don't know what type of device we have, get identity first.
        if(deviceSerial == null)
            return getUpdateDataCommand();

        // Reached once a C011 identity reply has filled deviceSerial.
        return new C090();
    }

    @Override
    public Command getSetNameCommand() {
        Log.d(TAG, "get set name command");

        C090 cmd = new C090(Command.Type.SET);

        cmd.setUserTag(newName);

        return cmd;
    }

    public String getProductNumber(){
        return String.valueOf(30365368);
    }

    @Override
    public String getDeviceDescription()
    {
        // Shows the user tag, not the C011 description; it is empty until a C090 reply or a
        // completed set.
        return userTag;
    }
}
