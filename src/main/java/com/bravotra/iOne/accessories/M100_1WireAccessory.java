package com.bravotra.iOne.accessories;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;

public class M100_1WireAccessory extends M100Abstract {

    private String TAG = "M100 1Wire Accessory";

    public M100_1WireAccessory(String devName, int type, String address, String serialNumber, boolean connectable) {
        // A part from the specific characteristic of this specific device type, all the rest is designed
        // by the abstract mother class
        super(devName, type, address, serialNumber, connectable);
    }

    /**
     * Field initializers run after the M100Abstract constructor returns, so this array is still
     * null during construction.
     */
    private String[] possibleSensorSelections = {"pH", "CO2", "O2"};

    @Override
    public void onResponse(Command command, Context context) {
        //M100 handles all base functionality so always call
        super.onResponse(command, context);

        Log.d(TAG, "onResponse");
    }

    @Override
    public String[] getPossibleSensorSelectionsForAnalogSettings() {
        // Returns the array itself; changes made by a caller affect later calls.
        return possibleSensorSelections;
    }

    public String getAccessoryTypeName() {
        return "M100 1-wire";
    }

    public int getAccessoryMenuId() {
        return R.menu.sensor_selection_accessory_menu_m100_1wire;
    }

    public String getAccessoryResourceImage() {
        return "m100bt_1wire_front";
    }

    public String getProductNumber() { return String.valueOf(30365366); }
}
