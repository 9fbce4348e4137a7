/*
 * Lets the user choose between adjustment and calibration and writes the calibration to the
 * sensor, passing 1 for adjustment and 2 for calibration. The parent dialog is then refreshed so
 * it moves on with the sensor's new state. refresh does nothing, so the page stays as it was
 * inflated.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.bravotra.iOne.R;

public class ODOCalibrationValid extends ODOCalibrationWizardState {
    @Override
    protected void dismissDialog() {
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.odo_calibration_valid, container, false);
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();
        // formValid is read after the inherited handler has run; an invalid form writes nothing.
        if(!formValid)
            return;
        RadioButton adjustment = (RadioButton) getView().findViewById(R.id.radio_adjustment);
        RadioButton calibration = (RadioButton) getView().findViewById(R.id.radio_calibration);

        // The checks run in order, so if both radios were checked, adjustment wins. If neither is
        // checked, a RuntimeException is thrown.
        if(adjustment.isChecked())
            getSensor().writeCalToSensor((byte)1);
        else if(calibration.isChecked())
            getSensor().writeCalToSensor((byte)2);
        else
            throw new RuntimeException("There should always be a radio checked");

        ((ODOCalibrationDialog)this.getParentFragment()).refresh();
    }

    @Override
    public void refresh() {
    }
}
