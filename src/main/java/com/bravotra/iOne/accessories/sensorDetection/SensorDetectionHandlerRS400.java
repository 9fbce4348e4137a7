/*
 * Detects one RS400 sensor by sending a C200 that wraps an M124 GET. Each getDetectionCMD call
 * clears the result list, and onCMDResponse stores the parsed sensor at index 0. Detection counts
 * as finished on a valid RS400 reply or a C200FailComstat, which leaves the list empty.
 */
package com.bravotra.iOne.accessories.sensorDetection;

import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.commands.C200FailComstat;
import com.bravotra.iOne.protocol.m400Commands.M124;

import java.util.ArrayList;
import java.util.List;

public class SensorDetectionHandlerRS400 implements SensorDetectionHandler
{
    List<SensorData> sensors = new ArrayList<>();

    @Override
    public Command getDetectionCMD()
    {
        M124 m124 = new M124(M400Command.Type.GET);
        C200 c200 = new C200(m124);
        // Clearing here drops the previous result, so a failed probe leaves no stale sensor.
        sensors.clear();
        return c200;
    }

    @Override
    public void resetDetection()
    {

    }

    @Override
    public boolean onCMDResponse(final Command comm)
    {
        if (SensorData.isCmdValidForRS400(comm))
        {
            SensorData sensorData = SensorData.sensorDataFromC200((C200)comm);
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
        // Any reply other than valid RS400 data or a C200FailComstat returns false, so the caller
        // keeps waiting.
        return SensorData.isCmdValidForRS400(comm) || comm instanceof C200FailComstat;
    }

    @Override
    public List<SensorData> getSensorsInformation()
    {
        // Returns the live list, which the next getDetectionCMD call empties.
        return sensors;
    }
}
