/*
 * A base class for the pH wizard pages that accepts only a Ph sensor, so the narrowed getSensor
 * cast always succeeds for its subclasses.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

import com.bravotra.iOne.dialogs.WizardDialogFragmentContentWithForm;
import com.bravotra.iOne.sensors.Ph;
import com.bravotra.iOne.sensors.Sensor;

public abstract class PhCalibrationWizardState extends WizardDialogFragmentContentWithForm {
    @Override
    public void setSensor(Sensor sensor) {
        if (!(sensor instanceof Ph)) {
            throw new RuntimeException("This dialog received a wrong sensor");
        }
        super.setSensor(sensor);
    }

    @Override
    public Ph getSensor() {
        return (Ph) super.getSensor();
    }
}
