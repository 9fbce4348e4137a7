/*
 * Probes for attached sensors: getDetectionCMD yields the next probe command, onCMDResponse takes
 * each reply, and getSensorsInformation reports what was found.
 */
package com.bravotra.iOne.accessories.sensorDetection;

import com.bravotra.iOne.activities.utils.SensorData;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.Page;

import java.util.List;

public interface SensorDetectionHandler
{
    Command getDetectionCMD();
    void resetDetection();
    boolean onCMDResponse(Command comm) throws Page.IncompletePageException, Page.WrongChecksumException;
    List<SensorData> getSensorsInformation();
}
