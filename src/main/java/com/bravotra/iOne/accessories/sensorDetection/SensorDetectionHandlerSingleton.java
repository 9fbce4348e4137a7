/*
 * Keeps one process-wide SensorDetectionHandler chosen by accessory type. iLink and M100 1-wire
 * accessories get the 1-wire handler, M100 RS400 accessories the RS400 handler, and JBox
 * accessories the combined handler. createNew must run before getInstance, which throws
 * IOException while no handler exists. A handler of the right type is reused via resetDetection
 * instead of being replaced, and an unrecognised accessory leaves the current handler untouched.
 */
package com.bravotra.iOne.accessories.sensorDetection;

import android.util.Log;

import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.ILinkAccessory;
import com.bravotra.iOne.accessories.JBoxAccessory;
import com.bravotra.iOne.accessories.M100_1WireAccessory;
import com.bravotra.iOne.accessories.M100_RS400Accessory;

import java.io.IOException;

public class SensorDetectionHandlerSingleton
{
    private static SensorDetectionHandler instance;

    private static String TAG = "SensorDetectionHandlerSingleton";

    /**
     * Everything is static; the constructor only exists to stop direct use.
     */
    protected SensorDetectionHandlerSingleton()
    {
    }

    public static SensorDetectionHandler getInstance() throws IOException
    {
        if(instance == null)
        {
            // A checked exception tells callers that createNew has not run yet.
            throw new IOException("Instance not existing");
        }
        else
        {
            return instance;
        }
    }

    public static void createNew(AbstractAccessory accessory)
    {
        if(accessory instanceof ILinkAccessory || accessory instanceof M100_1WireAccessory)
        {
            // The 1-wire and RS400 handlers have empty resetDetection methods, so their sensor
            // lists persist until the next getDetectionCMD call.
            if(instance instanceof SensorDetectionHandler1Wire)
            {
                instance.resetDetection();
            }
            else
            {
                instance = new SensorDetectionHandler1Wire();
            }
            Log.d(TAG, "create response command handler iLink / M100 1-wire");
        }
        else if(accessory instanceof M100_RS400Accessory)
        {
            if(instance instanceof SensorDetectionHandlerRS400)
            {
                instance.resetDetection();
            }
            else
            {
                instance = new SensorDetectionHandlerRS400();
            }
            Log.d(TAG, "create response command handler M100RS");
        }
        else if(accessory instanceof JBoxAccessory)
        {
            Log.d(TAG, "create response command handler jBox");
            // Reuse clears only the checked flags; a new instance also resets the shared
            // alternation to the 1-wire probe.
            if(instance instanceof SensorDetectionHandler1WireRS400)
            {
                instance.resetDetection();
            }
            else
            {
                instance = new SensorDetectionHandler1WireRS400();
            }
        }
        else
        {
            // A null accessory also ends here, because instanceof is false for null; the previous
            // handler remains in place.
            Log.i(TAG, "No device selected!");
        }
    }
}
