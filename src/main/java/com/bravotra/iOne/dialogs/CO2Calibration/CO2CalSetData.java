/*
 * Shows the calibration readings while the CO2 sensor asks for one-point or process calibration
 * input, and hands the numbers the user types to the parent CO2CalibrationDialog. refresh clears
 * the reading views whenever the sensor's calibration state differs from the last one seen, then
 * loadReadings builds them afresh or updates them in place, and proceed follows the inherited
 * formValid flag. Proceeding parses each number input into a NumericalReading and passes the list
 * to confirmSetVariables, while cancelling resets the sensor to measuring.
 */
package com.bravotra.iOne.dialogs.CO2Calibration;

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

public class CO2CalSetData extends CO2CalibrationWizardState
{
    private static String TAG = "CO2CalSetData";

    /**
     * Last state this page laid out views for; it starts null, so the first refresh that finds a
     * view clears the container and records the state.
     */
    AbstractOneWireSensor.StateCalibration calibrationState;

    public CO2CalSetData() {
    }


    /**
     * The dialog is not dismissed here: the sensor goes back to measuring and both buttons are
     * disabled so no further click reaches it while it resets.
     */
    @Override
    protected void onCancelClicked() {
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the dialog_readings LinearLayout that refresh clears and the
        // view builders fill.
        View view = inflater.inflate(R.layout.odo_calibration_get_and_check, container, false);

        // layoutParams is used by the view builders for every hud they add, so it has to be set
        // here, before onStart triggers the first refresh.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);


        return view;
    }
    @Override
    public void refresh()
    {
        // A state change invalidates the current huds; the container is emptied and huds nulled so
        // loadReadings rebuilds for the new readings instead of updating by index.
        if(calibrationState != getSensor().getStateCalibration())
        {
            View view = getView();

            if(view == null)
            {
                // Without a view, calibrationState stays unchanged, so the next refresh retries
                // the rebuild.
                return;
            }

            // remove all views from the content view
            LinearLayout container = (LinearLayout) view.findViewById(R.id.dialog_readings);
            container.removeAllViews();
            huds = null;

            calibrationState = getSensor().getStateCalibration();
        }

        Log.d(TAG, "Laststate: " + calibrationState.toString());
        switch (calibrationState)
        {
            case MEASURING:

                if(proceedButton != null)
                    proceedButton.setEnabled(false);

                loadReadings();
                break;
            // Both input states show editable fields; proceed is enabled only if the last
            // validation passed.
            case PROCESS_CALIBRATION_REQUEST_INPUT:
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:


                if(proceedButton != null) {
                    proceedButton.setEnabled(formValid);
                }

                loadReadings();

                break;
            // Other states build no views here but still keep proceed in step with formValid.
            default:
                Log.d(TAG, "Default");

                if(proceedButton != null) {
                    Log.e("TEST", "Formvalid: " + formValid);
                    proceedButton.setEnabled(formValid);
                }
                break;

        }
    }





    protected void loadReadings() {
        // Builds the reading views on the first call, afterwards only updates them

        ArrayList<Reading> readings = this.sensor.getCalibrationDialogReadings();
        // huds is null after construction or after a state change; otherwise the existing huds are
        // updated by index from a fresh fetch of the sensor's readings.
        if(this.huds == null)
        {
            rebuildReadings(readings);
        }
        else
        {
            loadCalibrationReadings();
        }

    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();

        // formValid is checked after the super call, so a failed validation there stops the
        // request.
        if(formValid == false)
        {
            return;
        }

        // Values are sent only in an input-request state; in any other state the click does
        // nothing more.
        if(getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT
                || getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) {
            // Convert the Numerical Reading Objects to a List of Reading objects to set it to
            // the input Variables
            ArrayList<Reading> readings = new ArrayList<Reading>();
            for (Hud hud : huds) {
                // Only number inputs contribute, so the list index counts inputs only and
                // read-only or text huds are skipped.
                if (hud instanceof HudInputNumber) {
                    float v;
                    try {
                        v = Float.parseFloat(((HudInputNumber) hud).getValue());
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field such as "" or "abc" is sent as 0.0 rather
                        // than stopping the request.
                        v = 0.0f;
                    }
                    Reading r = new NumericalReading(v, "", "", "", true);
                    readings.add(r);
                }

            }
            // A later refresh in the same input state re-enables proceed from formValid, but not
            // cancel.
            cancelButton.setEnabled(false);
            proceedButton.setEnabled(false);

            ((CO2CalibrationDialog) getParentFragment()).confirmSetVariables(readings);

        }
    }
}
