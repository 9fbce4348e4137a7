/*
 * A process-calibration page that shows the sensor's readings and, on Proceed, asks the sensor to
 * capture its current reading. It follows the same pattern as the data-entry page: on each refresh
 * a change in calibration state clears the reading fields. They are then rebuilt or reloaded, and
 * Proceed is enabled from formValid. Cancel returns the sensor to its measured state.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;

import java.util.ArrayList;

public class PhCalibrationCaptureReading extends PhCalibrationWizardState {

    /**
     * The state this page last drew for; a change clears the fields on the next refresh.
     */
    AbstractOneWireSensor.StateCalibration lastState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View v = inflater.inflate(R.layout.calibration_capture_reading, container, false);

        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int margin = (int) this.getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        return v;
    }

    @Override
    public void refresh() {
        // If the state has changed
        if (lastState != getSensor().getStateCalibration()) {

            View view = getView();
            // With no view yet, lastState stays unchanged, so the clearing is retried on the next
            // refresh.
            if (view == null) return;

            LinearLayout forReadings = (LinearLayout) view.findViewById(R.id.dialog_readings);

            // Clear current dialog fields
            forReadings.removeAllViews();

            // A null huds makes refreshReadings rebuild the fields from scratch.
            huds = null;
            lastState = getSensor().getStateCalibration();
        }

        // Only MEASURING and the capture state are handled; any other state leaves the buttons and
        // readings as they are.
        switch (lastState) {
            case MEASURING:

                if (proceedButton != null) {
                    proceedButton.setEnabled(false);
                }

                refreshReadings();
                break;

            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:

                if (proceedButton != null) {
                    proceedButton.setEnabled(formValid);
                }
                refreshReadings();
                break;
        }

    }

    // Here we draw the menu with the data text boxes

    protected void refreshReadings() {
        // The list is used only when the fields are rebuilt; otherwise the existing fields are
        // reloaded.
        ArrayList<Reading> readings = sensor.getCalibrationDialogReadings();
        if (huds == null) {
            rebuildReadings(readings);
        } else
            loadCalibrationReadings();
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();

        if (!formValid)
            return;

        // The capture request is sent only in the capture state. Unlike the data-entry page, this
        // handler doesn't refresh the parent dialog.
        if (getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING) {
            getSensor().captureCurrentReading(true);

            // Disable buttons while the sensor is busy
            cancelButton.setEnabled(false);
            proceedButton.setEnabled(false);

        }

    }

    @Override
    protected void dismissDialog() {
        // Cancelling resets the sensor to measured and disables both buttons.
        getSensor().resetToMeasured(true);

        // Disable buttons
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);

    }


}
