/*
 * Wizard page where the user enters values for one-point or process calibration of an O2 sensor.
 * refresh rebuilds the reading views when the sensor's calibration state changes, otherwise
 * reloads them into the existing huds, and enables proceed by form validity. On proceed the
 * numeric inputs are parsed into readings for confirmSetVariables, and the parent
 * O2CalibrationDialog is refreshed.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;

import java.util.ArrayList;

public class O2CalSetData extends O2CalibrationWizardState {
    /**
     * Last sensor state this page rendered for; null until the first refresh that has a view.
     */
    AbstractOneWireSensor.StateCalibration calibrationState;
    private static String TAG = "O2CalSetData";

    @Override
    protected void dismissDialog() {
        // Dismissing aborts calibration, and both buttons go off so the page cannot act
        // afterwards.
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.odo_calibration_get_and_check, container, false);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        return v;
    }

    @Override
    public void refresh() {
        if(calibrationState != getSensor().getStateCalibration()) {
            View view = getView();
            // Without a view nothing is cleared and calibrationState stays as it was, so the next
            // refresh retries the rebuild.
            if(view == null) {
                return;
            }

            // if the sensor state has changed, force a rebuild of the view
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.dialog_readings);
            ll.removeAllViews();
            huds = null; // Force view rebuild
            calibrationState = getSensor().getStateCalibration();
        }

        Log.d(TAG, "Laststate: " + calibrationState.toString());
        switch(calibrationState) {
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
            case PROCESS_CALIBRATION_REQUEST_INPUT:
                if (proceedButton != null) {
                    proceedButton.setEnabled(formValid);
                }
                refreshReadings();
                break;
            // While measuring, proceed stays off but readings keep updating; the default branch
            // below refreshes no readings.
            case MEASURING:
                if (proceedButton != null) {
                    proceedButton.setEnabled(false);
                }
                refreshReadings();
                break;
            default:
                Log.d(TAG, "Default");
                if(proceedButton != null) {
                    Log.e("TEST", "Formvalid: " +formValid);
                    proceedButton.setEnabled(formValid);
                }
        }
    }

    protected void refreshReadings() {
        ArrayList<Reading> readings = this.sensor.getCalibrationDialogReadings();

        // huds is null after a state change in refresh, so the views are rebuilt from the sensor's
        // readings; otherwise values are reloaded into the existing huds.
        if(huds == null) {
            rebuildReadings(readings);
        } else {
            loadCalibrationReadings();
        }
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();

        // Don't proceed if form is invalid
        if(!this.formValid) {
            return;
        }

        // Only the two input states submit values.
        if(getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT ||
                getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) {

            ArrayList<Reading> inputReadings = new ArrayList<Reading>();

            // One NumericalReading per numeric input, in hud order; unparsable text gives 0, so
            // inputs "20.9" and "abc" send 20.9 and 0.
            for (Hud hud : huds) {
                if(hud instanceof HudInputNumber) {
                    float value = 0;
                    try {
                        value = Float.parseFloat(((HudInputNumber) hud).getValue());
                    } catch(NumberFormatException e) {}

                    inputReadings.add(new NumericalReading(value, "" , "", "", true));
                }
            }
            // Buttons go off before sending so a second press cannot submit again; the parent
            // dialog is refreshed afterwards to follow the sensor's new state.
            this.cancelButton.setEnabled(false);
            this.proceedButton.setEnabled(false);
            this.sensor.confirmSetVariables(inputReadings);

            ((O2CalibrationDialog) getParentFragment()).refresh();
        }
    }
}
