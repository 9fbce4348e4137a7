/*
 * Common base for CO2 calibration pages: setSensor rejects any sensor that is not a CO2 with a
 * RuntimeException, which lets getSensor return the stored sensor cast to CO2.
 */
package com.bravotra.iOne.dialogs.CO2Calibration;

import com.bravotra.iOne.dialogs.WizardDialogFragmentContentWithForm;
import com.bravotra.iOne.sensors.CO2;
import com.bravotra.iOne.sensors.Sensor;

public abstract class CO2CalibrationWizardState extends WizardDialogFragmentContentWithForm{
	@Override
	public void setSensor(Sensor sensor) {
		if(sensor instanceof CO2) {
			super.setSensor(sensor);
		} else {
			throw new RuntimeException("This dialog received a wrong sensor");
		}
	}

	@Override
	public CO2 getSensor() {
		return (CO2) super.getSensor();
	} 
	
}
