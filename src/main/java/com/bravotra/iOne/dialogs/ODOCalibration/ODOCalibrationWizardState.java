/*
 * Base for every ODO wizard page. It narrows the sensor to ODO: setSensor throws a
 * RuntimeException for any other sensor type, so the cast in getSensor holds for sensors set
 * through it.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import com.bravotra.iOne.dialogs.WizardDialogFragmentContentWithForm;
import com.bravotra.iOne.sensors.ODO;
import com.bravotra.iOne.sensors.Sensor;

public abstract class ODOCalibrationWizardState extends WizardDialogFragmentContentWithForm {

    @Override
    public void setSensor(Sensor sensor) {
        if (sensor instanceof ODO) {
            this.sensor = sensor;
        } else {
            throw new RuntimeException("This dialog received a wrong sensor");
        }
    }

    @Override
    public ODO getSensor() {
        return (ODO) sensor;
    }

}
