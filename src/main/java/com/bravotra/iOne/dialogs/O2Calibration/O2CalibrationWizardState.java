/*
 * Base for O2 calibration pages: setSensor accepts only an O2 and throws a RuntimeException
 * otherwise, which lets getSensor return the stored sensor cast to O2.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import com.bravotra.iOne.dialogs.WizardDialogFragmentContentWithForm;
import com.bravotra.iOne.sensors.O2;
import com.bravotra.iOne.sensors.Sensor;

public abstract class O2CalibrationWizardState extends WizardDialogFragmentContentWithForm {
	@Override
	public void setSensor(Sensor sensor) {
		if(sensor instanceof O2) {
			super.setSensor(sensor);
		} else {
			throw new RuntimeException("This dialog received a wrong sensor");
		}
	}

	@Override
	public O2 getSensor() {
		return (O2) super.getSensor();
	}
	
}
