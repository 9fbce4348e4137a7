/*
 * Form page for one-point calibration. Refresh follows the shared pattern: a state change clears
 * the readings layout and the huds, and populateReadings rebuilds or reloads them. Unlike the
 * process pages, proceed depends only on formValid and never on sensor stability. It is disabled
 * in the measuring, measured and one-point write states. In ONE_POINT_CALIBRATION_CHECK_AND_GET a
 * click parses each numeric hud, passes the values to confirmSetVariables and refreshes the parent
 * dialog.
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

public class ODOOnePointCalSetData extends ODOCalibrationWizardState {
    /**
     * Calibration state seen at the previous refresh; null until the first refresh that has a
     * view.
     */
    ODO.StateCalibration lastState;
    private static String TAG = "ODOOnePointCalSetData";
    @Override
    protected void dismissDialog() {
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.odo_calibration_get_and_check, container, false);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = (int)getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        return v;
    }
    @Override
    public void refresh() {
        // A changed state drops the huds so they are rebuilt. If there is no view, it returns
        // early and leaves lastState unchanged, so the next refresh retries.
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
                if(proceedButton != null)
                    proceedButton.setEnabled(false);
                populateReadings();
                break;
            // Enabled by form validity alone; no stability check applies here.
            case ONE_POINT_CALIBRATION_CHECK_AND_GET:
                if(proceedButton != null)
                    proceedButton.setEnabled(formValid);
                populateReadings();
                break;
            // While the one-point write runs, the readings remain visible and proceed stays
            // disabled.
            case ONE_POINT_CALIBRATION_WRITE:
                if(proceedButton != null)
                    proceedButton.setEnabled(false);
                populateReadings();
                break;
            // Any other state enables proceed by formValid but leaves the readings as they are.
            default:
                Log.d(TAG, "Default");
                if(proceedButton != null){
                    Log.e("TEST", "Formvalid: " + formValid);
                    proceedButton.setEnabled(formValid);
                }
            break;
        }
    }


    /**
     * Builds the huds from the sensor's readings after they were cleared, and otherwise only
     * reloads their values.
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
        // Outside ONE_POINT_CALIBRATION_CHECK_AND_GET, a click does nothing beyond the inherited
        // handler.
        if(getSensor().getStateCalibration() == ODO.StateCalibration.ONE_POINT_CALIBRATION_CHECK_AND_GET){
            ArrayList<Reading> formReadings = new ArrayList<>();
            // One NumericalReading per HudInputNumber, in huds order. Text that doesn't parse,
            // such as "abc", becomes 0.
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

            // The values are confirmed on the sensor before the parent dialog refreshes and picks
            // a page for the resulting state.
            sensor.confirmSetVariables(formReadings);
            ((ODOCalibrationDialog)this.getParentFragment()).refresh();
        }
    }
}
