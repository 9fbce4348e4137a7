/*
 * Final wizard page, which announces success. onStart picks the message: the scaling text when the
 * process calibration type is "SCALING", otherwise the adjustment or calibration text depending on
 * the sensor's last selected operation. Proceed in FINISHED_CALIBRATION calls
 * resetToMeasured(false) and disables the button.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.sensors.ODO;

public class ODOCalibrationFinished extends ODOCalibrationWizardState {
    private TextView successfulMessage;

    @Override
    public void onStart() {
        super.onStart();
        successfulMessage = (TextView)getView().findViewById(R.id.dialog_calibration_success);

        // The constant is compared first, so a null last operation falls through to the
        // calibration message.
        if (getSensor().getProcessCalibrationType().equals("SCALING"))
            successfulMessage.setText(R.string.scaling_successful);
        else if ("adjustment".equals(getSensor().getLastCalibrationSelectedOperation())) {
            successfulMessage.setText(R.string.dialog_adjustment_calibration_success);
        } else
            successfulMessage.setText(R.string.dialog_calibration_calibration_success);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calibration_finished, container, false);
    }

    @Override
    protected void onProceedClicked() {
        // Clicks in any other state are ignored.
        if(getSensor().getStateCalibration() == ODO.StateCalibration.FINISHED_CALIBRATION){
            getSensor().resetToMeasured(false);
            proceedButton.setEnabled(false);
        }
    }
}
