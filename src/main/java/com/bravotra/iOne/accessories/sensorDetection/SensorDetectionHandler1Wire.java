/*
 * Detects one 1-wire sensor. Each getDetectionCMD call clears the result list and returns a C101
 * probe, and onCMDResponse puts the parsed sensor at index 0. Detection counts as finished on
 * either a valid 1-wire reply or a C101FailComstat; after a failure the list stays empty.
 */
package com.bravotra.iOne.accessories.sensorDetection;

import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C101FailComstat;

import java.util.ArrayList;
import java.util.List;

public class SensorDetectionHandler1Wire implements SensorDetectionHandler
{
    List<SensorData> sensors = new ArrayList<>();

    @Override
    public Command getDetectionCMD()
    {
        C101 c101 = new C101(new int[]{ 0, 2});
        // Clearing here drops the previous result, so a failed probe leaves no stale sensor.
        sensors.clear();
        return c101;
    }

    @Override
    public void resetDetection()
    {

    }

    @Override
    public boolean onCMDResponse(final Command comm)
    {
        if (SensorData.isCmdValidFor1Wire(comm))
        {
            SensorData sensorData = SensorData.sensorDataFromC101((C101)comm);
            if (sensors.size() >= 1)
            {
                // Overwriting index 0 keeps the list at no more than one entry.
                sensors.set(0, sensorData);
            }
            else
            {
                sensors.add(0, sensorData);
            }
        }
        // A fail comstat also ends detection, with nothing stored; any other reply returns false
        // so the caller keeps waiting.
        return SensorData.isCmdValidFor1Wire(comm) || comm instanceof C101FailComstat;
    }

    @Override
    public List<SensorData> getSensorsInformation()
    {
        // Returns the live list, which the next getDetectionCMD call empties.
        return sensors;
    }
}
