/*
 * Prompt for an O2 sensor that already holds a captured reading: proceed keeps it, cancel deletes
 * it, and either way the sensor is told to advance to its next step.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;

public class O2CalibrationNotifyCapturedReadingExists extends O2CalibrationWizardState {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calibration_notify_captured_reading_exists, container, false);
	}
	
	@Override
	protected void onProceedClicked() {
		this.sensor.advanceToNextStep();
	}

    @Override
    protected void onCancelClicked() {
        this.sensor.removeCapturedReadingForSensor();
        this.sensor.advanceToNextStep();
    }
}
