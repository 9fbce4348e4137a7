package com.bravotra.iOne.accessories.sensorDetection;

import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.protocol.Command;

import java.util.List;

/**
 * onCMDResponse returns true once this handler's detection round is finished.
 */
public interface SensorDetectionHandler
{
    Command getDetectionCMD();
    void resetDetection();
    boolean onCMDResponse(Command comm);
    List<SensorData> getSensorsInformation();
}
