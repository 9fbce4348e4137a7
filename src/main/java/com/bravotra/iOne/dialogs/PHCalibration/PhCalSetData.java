/*
 * A wizard page that collects typed values while the sensor is waiting for input during one-point
 * or process calibration. Each refresh checks the sensor's calibration state and clears the input
 * fields when it has changed. It then either builds the fields again or reloads them, and enables
 * Proceed from formValid. On Proceed, the values of the number fields are turned into readings and
 * passed to the sensor. The parent dialog is then refreshed so it can switch pages for the
 * sensor's next state.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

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

public class PhCalSetData extends PhCalibrationWizardState {
    private static String TAG = "PhCalSetData";
    /**
     * The calibration state this page last drew for; refresh compares it with the sensor's current
     * state to decide whether to clear the fields.
     */
    AbstractOneWireSensor.StateCalibration lastState;

    @Override
    protected void dismissDialog() {
        // Cancelling returns the sensor to its measured state; both buttons are then disabled so
        // neither can be pressed again.
        getSensor().resetToMeasured(true);

        // Disable buttons
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.odo_calibration_get_and_check, container, false);

        // Fills the inherited layoutParams field: full width, height that wraps the content, and
        // the button margin on all four sides.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // getDimension returns pixels as a float, and the cast truncates it, so 8.75 becomes 8.
        int margin = (int) this.getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        return v;
    }

    @Override
    public void refresh() {
        // If the state has changed
        if (lastState != getSensor().getStateCalibration()) {

            View view = getView();
            // Returning before lastState is updated means the next refresh still sees the change
            // and clears the fields then.
            if (view == null) return;

            LinearLayout forReadings = (LinearLayout) view.findViewById(R.id.dialog_readings);

            // Clear current dialog fields
            forReadings.removeAllViews();

            // Setting huds to null makes refreshReadings call rebuildReadings rather than
            // loadCalibrationReadings.
            huds = null;
            lastState = getSensor().getStateCalibration();
        }
        Log.d(TAG, "Laststate: " + lastState.toString());

        // MEASURING keeps Proceed off. The two input states enable it only while the form is
        // valid. Any other state does the same without refreshing readings.
        switch (lastState) {
            case MEASURING:

                if (proceedButton != null) {
                    proceedButton.setEnabled(false);
                }

                refreshReadings();
                break;
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
            case PROCESS_CALIBRATION_REQUEST_INPUT:

                if (proceedButton != null) {
                    Log.e("TEST", "Formvalid: " + formValid);
                    proceedButton.setEnabled(formValid);
                }

                refreshReadings();
                break;
            default:
                Log.d(TAG, "Default");
                if (proceedButton != null) {
                    Log.e("TEST", "Formvalid: " + formValid);
                    proceedButton.setEnabled(formValid);
                }
        }

    }

    // Here we draw the menu with the data text boxes

    protected void refreshReadings() {
        // The readings are fetched on every call but used only when the fields are rebuilt.
        ArrayList<Reading> readings = sensor.getCalibrationDialogReadings();
        if (huds == null) {
            rebuildReadings(readings);
        } else
            loadCalibrationReadings();
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();

        // The parent handler runs first; nothing reaches the sensor unless the form is valid.
        if (!formValid)
            return;

        if (getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT || getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) {

            ArrayList<Reading> readings = new ArrayList<>();
            for (Hud hud : huds) {
                // Only number inputs count, taken in huds order. For example, fields [display,
                // "7.01", "abc"] give readings [7.01, 0].
                if (hud instanceof HudInputNumber) {

                    float valIn = 0;
                    try {
                        valIn = Float.parseFloat(((HudInputNumber) hud).getValue());
                    } catch (NumberFormatException ex) {
                        // not a number; the input is sent as 0
                    }

                    readings.add(new NumericalReading(valIn, "", "", "", true));
                }
            }

            // Disable buttons while the sensor is busy
            cancelButton.setEnabled(false);
            // Both buttons are disabled before the values are sent, so a second click can't send
            // them twice.
            proceedButton.setEnabled(false);

            // The dialog is refreshed right away so it can react to the state the sensor moves
            // into.
            sensor.confirmSetVariables(readings);
            ((PhCalibrationDialog) getParentFragment()).refresh();
        }
    }
}
