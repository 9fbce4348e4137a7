/*
 * Shows the reading form for the process-calibration capture step and turns a valid form into a
 * captured reading while the sensor is stable. On each refresh, if the sensor's calibration state
 * differs from the one last seen, the readings layout and the huds list are cleared;
 * populateReadings then either rebuilds the huds from the sensor's calibration dialog readings or
 * reloads them. Proceed is enabled only in PROCESS_CALIBRATION_CAPTURE_READING. Clicking it hands
 * the parsed values to the sensor, captures the current reading and calls resetToMeasured(false).
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.ODO;

import java.util.ArrayList;

public class ODOCalibrationCaptureReading extends ODOCalibrationWizardState {
    /**
     * Calibration state seen at the previous refresh. It starts null, so the first refresh that
     * has a view always clears the layout and rebuilds the huds.
     */
    ODO.StateCalibration lastState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.calibration_capture_reading, container, false);
        // Sets the inherited layoutParams to full width and wrapped height, with the button_margin
        // dimension on all four sides.
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int)getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        return v;
    }
    @Override
    public void refresh() {
        // A state change drops the huds so that populateReadings rebuilds them. If there is no
        // view yet, the method returns without storing the state, so the next refresh tries again.
        if(lastState != getSensor().getStateCalibration()){
            View v = getView();
            if(v == null)
                return;
            LinearLayout lay = (LinearLayout)v.findViewById(R.id.dialog_readings);
            lay.removeAllViews();
            huds = null;
            lastState = getSensor().getStateCalibration();
        }

        switch(lastState){
            // In these states the readings stay visible but proceed is disabled.
            case MEASURING:
            case MEASURED:
            case PROCESS_CALIBRATION_CHECK_AND_GET:
            case PROCESS_CALIBRATION_READING_CAPTURED:
                if(proceedButton != null)
                    proceedButton.setEnabled(false);
                populateReadings();
                break;
            case PROCESS_CALIBRATION_CAPTURE_READING:
                if(proceedButton != null)
                    proceedButton.setEnabled(getSensor().isProcessCalStable() && formValid);
                populateReadings();
            default:
                break;
        }
    }


    /**
     * Rebuilds the huds from the sensor's readings when they were cleared (null). Otherwise it
     * only reloads their values, so a refresh in the same state keeps the existing controls.
     */
    protected void populateReadings(){
        ArrayList<Reading> data = sensor.getCalibrationDialogReadings();

        if(huds == null){
            rebuildReadings(data);
        } else {
            loadCalibrationReadings();
        }
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();
        // Goes by formValid as left after the inherited handler has run; an invalid form stops
        // here and nothing is sent to the sensor.
        if(!formValid)
            return;
        if(getSensor().getStateCalibration() == ODO.StateCalibration.PROCESS_CALIBRATION_CAPTURE_READING){
            if(getSensor().isProcessCalStable()){
                captureReading();
                // After the capture, resetToMeasured(false) is called and both buttons are
                // disabled, so the same reading can't be submitted twice.
                getSensor().resetToMeasured(false);
                cancelButton.setEnabled(false);
                proceedButton.setEnabled(false);
            } 
        }
    }
    
    @Override
    protected void dismissDialog() {
        // Dismissing calls resetToMeasured(true), unlike the false passed after a successful
        // capture.
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    /**
     * Builds one NumericalReading per HudInputNumber, in huds order, and skips other hud types.
     * Text that doesn't parse becomes 0: "12.5" gives 12.5f, "abc" gives 0. The values are
     * confirmed on the sensor before captureCurrentReading is called.
     */
    private void captureReading() {
        ArrayList<Reading> formReadings = new ArrayList<>();
        // Expects huds to have been built by an earlier refresh.
        for (Hud hud : huds) {
            if (hud instanceof HudInputNumber) {
                HudInputNumber hudInputNumber = (HudInputNumber) hud;
                float val = 0;
                try {
                    val = Float.parseFloat(hudInputNumber.getValue());
                } catch(NumberFormatException e){}
                formReadings.add(new NumericalReading(val, "", "", "", true));
            }
        }
        sensor.confirmSetVariables(formReadings);
        getSensor().captureCurrentReading();
    }
}
