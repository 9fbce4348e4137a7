/*
 * Asks what to do with a reading that was already captured. Proceed simply advances the sensor a
 * step, while cancel first removes the sensor's captured reading and then advances.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;

public class ODOCalibrationNotifyCapturedReadingExists extends ODOCalibrationWizardState {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calibration_notify_captured_reading_exists, container, false);
    }

    @Override
    protected void onProceedClicked() {
        sensor.advanceToNextStep();
    }

    @Override
    protected void onCancelClicked() {
        sensor.removeCapturedReadingForSensor();
        sensor.advanceToNextStep();
    }
}
