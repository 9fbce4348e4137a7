/*
 * Form page for the PROCESS_CALIBRATION_READING_CAPTURED and
 * SCALING_CALIBRATION_STABILITY_CONFIRMED states. Refresh follows the same pattern as the other
 * form pages: a state change clears the layout and the huds, and populateReadings rebuilds or
 * reloads them. Proceed is disabled in the measuring, measured and write states, and needs both
 * stability and a valid form in the others. A click parses each numeric hud, passes the values to
 * confirmSetVariables and refreshes the parent dialog. It neither captures a reading nor resets
 * the sensor.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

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
import com.bravotra.iOne.sensors.ODO;

import java.util.ArrayList;

public class ODOCalibrationStabilityConfirmed extends ODOCalibrationWizardState {
    /**
     * Calibration state seen at the previous refresh; null until the first refresh that has a
     * view.
     */
    ODO.StateCalibration lastState;
    private static String TAG = "ODOCalibrationStabilityConfirmed";
    @Override
    protected void dismissDialog() {
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the one-point page, with readings placed in dialog_readings.
        View v = inflater.inflate(R.layout.odo_calibration_get_and_check, container, false);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int)getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        return v;
    }
    @Override
    public void refresh() {
        // On a state change the huds are discarded so they are rebuilt. With no view it returns
        // before lastState is stored, so a later refresh retries.
        if(lastState != getSensor().getStateCalibration()){
            View v = getView();
            if(v == null){
                return;
            }
            LinearLayout lay = (LinearLayout)v.findViewById(R.id.dialog_readings);
            lay.removeAllViews();
            huds = null;
            lastState = getSensor().getStateCalibration();
        }
        Log.d(TAG, "Laststate: " + lastState.toString());

        switch(lastState){
            case MEASURING:
            case MEASURED:
            // While a write is in progress the readings stay shown but proceed is disabled.
            case PROCESS_CALIBRATION_WRITE:
            case SCALING_CALIBRATION_WRITE:
                if(proceedButton != null)
                    proceedButton.setEnabled(false);
                populateReadings();
                break;
            case PROCESS_CALIBRATION_READING_CAPTURED:
            case SCALING_CALIBRATION_STABILITY_CONFIRMED:
                if(proceedButton != null){
                    Log.e(TAG, "PROCESS CAL STABLE: " + getSensor().isProcessCalStable());
                    Log.e(TAG, "FORM VALID: " + formValid);
                    proceedButton.setEnabled(getSensor().isProcessCalStable() && formValid);
                }
                populateReadings();
                break;
            // States not listed enable proceed by stability and form validity but don't populate
            // readings.
            default:
                Log.d(TAG, "Default");
                if(proceedButton != null){
                    Log.e(TAG, "PROCESS CAL STABLE: " + getSensor().isProcessCalStable());
                    Log.e(TAG, "FORM VALID: " + formValid);
                    proceedButton.setEnabled(getSensor().isProcessCalStable() && formValid);
                }
            break;
        }
    }


    /**
     * Rebuilds the huds when they were cleared and otherwise only reloads their values.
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
        // formValid is read after the inherited handler has run; an invalid form sends nothing.
        if(!formValid)
            return;
        if(getSensor().getStateCalibration() == ODO.StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED ||
                getSensor().getStateCalibration() == ODO.StateCalibration.SCALING_CALIBRATION_STABILITY_CONFIRMED){
            if(getSensor().isProcessCalStable()){
            // One NumericalReading per HudInputNumber, in huds order. Unparsable text such as
            // "abc" becomes 0.
            ArrayList<Reading> formReadings = new ArrayList<>();
            for (Hud hud : huds) {
                if (hud instanceof HudInputNumber) {
                    HudInputNumber hudInputNumber = (HudInputNumber) hud;
                    float val = 0;
                    try {
                        val = Float.parseFloat(hudInputNumber.getValue());
                    } catch(NumberFormatException e){
                    }
                    formReadings.add(new NumericalReading(val, "", "", "", true));
                }
            }
            // The values go to the sensor first. The parent dialog is then refreshed so it shows
            // whatever state the sensor has moved to.
            sensor.confirmSetVariables(formReadings);

                ((ODOCalibrationDialog)this.getParentFragment()).refresh();
            } 
        }
    }
}
