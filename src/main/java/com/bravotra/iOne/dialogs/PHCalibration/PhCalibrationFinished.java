/*
 * The last wizard page, which shows a success message once calibration has finished. Proceed
 * returns the sensor to its measured state only if it is still in FINISHED_CALIBRATION, then
 * disables Proceed.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;

public class PhCalibrationFinished extends PhCalibrationWizardState {

    private TextView successfulMessage;

    @Override
    public void onStart() {
        super.onStart();
        // The view exists by onStart because onCreateView always returns the inflated layout.
        successfulMessage = (TextView) getView().findViewById(R.id.dialog_calibration_success);
        successfulMessage.setText(R.string.dialog_calibration_success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        return inflater.inflate(R.layout.calibration_finished, container, false);
    }

    @Override
    protected void onProceedClicked() {
        if (getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.FINISHED_CALIBRATION) {
            // The argument here is false, unlike the true passed when the other pages are
            // cancelled.
            getSensor().resetToMeasured(false);
            proceedButton.setEnabled(false);
        }

    }

}
