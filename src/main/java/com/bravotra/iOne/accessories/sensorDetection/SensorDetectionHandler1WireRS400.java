/*
 * Detects sensors on two buses by alternating probes: a C101 for a 1-wire sensor and a C200
 * wrapping an M124 GET for an RS400 sensor. The next probe is chosen inside getDetectionCMD, so
 * callers just keep requesting commands. onCMDResponse marks a bus as checked on either valid data
 * or a fail comstat, and returns true only once both buses are checked. resetDetection clears the
 * checked flags but keeps the last sensors and the alternation position. The state field is
 * static, so every instance shares it, and each constructor sets it back to the 1-wire probe.
 */
package com.bravotra.iOne.accessories.sensorDetection;

import android.util.Log;

import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.commands.C101FailComstat;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.commands.C200FailComstat;
import com.bravotra.iOne.protocol.m400Commands.M124;

import java.util.ArrayList;
import java.util.List;

public class SensorDetectionHandler1WireRS400 implements SensorDetectionHandler
{
    private enum DetectCommandState {
        SEND_ONE_WIRE_COMMAND, SEND_RS400_COMMAND
    }

    SensorData oneWireSensor = null;
    SensorData rs400Sensor = null;
    boolean oneWireChecked = false;
    boolean rs400Checked = false;

    /**
     * Static, so shared by all instances; creating a new handler resets the alternation for any
     * older one too.
     */
    private static DetectCommandState detectCommandState;

    public SensorDetectionHandler1WireRS400()
    {
        detectCommandState = DetectCommandState.SEND_ONE_WIRE_COMMAND;
    }

    @Override
    public Command getDetectionCMD()
    {
        // Calls alternate C101, C200, C101, and so on, whatever replies arrive in between.
        if (detectCommandState == DetectCommandState.SEND_ONE_WIRE_COMMAND)
        {
            detectCommandState = DetectCommandState.SEND_RS400_COMMAND;
            return new C101(new int[]{ 0, 2}); // jBox sensor
        }
        else
        {
            detectCommandState = DetectCommandState.SEND_ONE_WIRE_COMMAND;
            M124 m124 = new M124(M400Command.Type.GET);
            return new C200(m124); // m400 sensor
        }
    }

    @Override
    public void resetDetection()
    {
        oneWireChecked = false;
        rs400Checked = false;
    }

    @Override
    public boolean onCMDResponse(final Command comm)
    {
        // Replies are tested in this order; a reply matching none of the four cases leaves both
        // flags unchanged.
        if (SensorData.isCmdValidForRS400(comm)) // rs400 response
        {
            rs400Checked = true;
            rs400Sensor = SensorData.sensorDataFromC200((C200)comm);
            // A null parse still marks the bus as checked, so detection can finish with no sensor
            // from it.
            if (rs400Sensor == null)
            {
                Log.e("Sensor detection", "m400 null");
            }
        }
        else if (SensorData.isCmdValidFor1Wire(comm)) // oneWire response
        {
            oneWireChecked = true;
            oneWireSensor = SensorData.sensorDataFromC101((C101)comm);
            if (oneWireSensor == null)
            {
                Log.e("Sensor detection", "c101 null");
            }
        }
        else if (comm instanceof C200FailComstat)
        {
            Log.e("Sensor detection", "C200 fail comstat");
            rs400Checked = true;
            rs400Sensor = null;
        }
        else if (comm instanceof C101FailComstat)
        {
            Log.e("Sensor detection", "C101 fail comstat");
            oneWireChecked = true;
            oneWireSensor = null;
        }

        Log.d("RespCommandHandlerJBox", "M400SensorCheked == " + rs400Checked + ", oneWireSensorChecked == " + oneWireChecked);
        // Example: a valid C101 reply, then a C200FailComstat, returns true, and only the 1-wire
        // sensor is listed.
        return rs400Checked && oneWireChecked;
    }

    @Override
    public List<SensorData> getSensorsInformation()
    {
        // A new list on each call: the 1-wire sensor comes first, then the RS400 sensor, and the
        // list is empty if neither was found.
        List<SensorData> data = new ArrayList<>();
        if (oneWireSensor != null)
        {
            data.add(oneWireSensor);
        }
        if (rs400Sensor != null)
        {
            data.add(rs400Sensor);
        }
        return data;
    }
}
