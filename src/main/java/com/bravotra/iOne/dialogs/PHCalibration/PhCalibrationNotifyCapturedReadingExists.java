/*
 * A page shown when a captured reading already exists. Proceed keeps that reading and moves the
 * sensor on; Cancel deletes it first, then advances.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;

public class PhCalibrationNotifyCapturedReadingExists extends PhCalibrationWizardState {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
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
