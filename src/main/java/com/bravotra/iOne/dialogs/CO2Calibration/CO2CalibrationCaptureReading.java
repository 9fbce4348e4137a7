/*
 * Lets the user enter values while the CO2 sensor is ready to capture a process calibration
 * reading, and passes every edit straight to the sensor. refresh clears the reading views when the
 * sensor's state differs from the last one seen, then loadReadings builds or updates them and
 * attaches one text watcher per number input. Each watcher reparses all inputs and calls
 * setCaptureCalibrationInputReadings. Proceeding, when formValid holds after the super call, asks
 * the sensor to capture the current reading; dismissing resets the sensor to measuring instead.
 */
package com.bravotra.iOne.dialogs.CO2Calibration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class CO2CalibrationCaptureReading extends CO2CalibrationWizardState
{

    /**
     * Last state views were built for; null at first, so the first refresh with a view clears the
     * container and records the state.
     */
    AbstractOneWireSensor.StateCalibration calibrationState;

    public CO2CalibrationCaptureReading() {
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must hold the dialog_readings LinearLayout that refresh clears and the view
        // builders fill.
        View view = inflater.inflate(R.layout.calibration_capture_reading, container, false);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);

        return view;
    }

    @Override
    public void refresh()
    {
        // A new state empties the container and nulls huds so the following loadReadings builds
        // views for the new readings.
        if(calibrationState != getSensor().getStateCalibration())
        {
            View view = getView();

            if(view == null)
            {
                // Without a view the state is not recorded, so the next refresh tries again.
                return;
            }

            // remove all views from the content view
            LinearLayout container = (LinearLayout) view.findViewById(R.id.dialog_readings);
            container.removeAllViews();
            huds = null;

            calibrationState = getSensor().getStateCalibration();


        }


        switch (calibrationState)
        {
            case MEASURING:
                if(proceedButton != null) {
                    proceedButton.setEnabled(false);

                }
                loadReadings();


                break;
            // Only in the capture state can proceed be enabled, and then only if the last
            // validation passed.
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:

                if(proceedButton != null){
                    proceedButton.setEnabled(formValid);
                }

                loadReadings();

                break;
            // Other states leave the buttons and views untouched.
            default:
                break;

        }
    }

    protected void loadReadings() {
        // Builds the reading views on the first call, afterwards updates them and makes sure
        // every input field passes its values to the sensor when changed

        ArrayList<Reading> readings = this.sensor.getCalibrationDialogReadings();

        // The first call builds the views; every call then updates them and attaches the text
        // watchers still missing, so an edit right after the build reaches the sensor.
        if(this.huds == null)
        {
            rebuildReadings(readings);
        }


        // Runs even right after a build, updating each hud by index from a fresh fetch of the
        // sensor's readings.
        loadCalibrationReadings();


        // Null slots left for null readings fail instanceof and are skipped.
        for(Hud hud : huds)
        {
            if(hud instanceof HudInputNumber)
            {

                HudInputNumber v = (HudInputNumber)hud;
                // Adding a watcher only when none is present keeps repeated refreshes from
                // stacking watchers, which would push the values once per watcher on every
                // keystroke.
                if(v.hasTextChangedListener() == false)
                {
                    v.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        // The watcher reads the huds field at edit time, not when it was attached,
                        // and sends every number input in huds order, not just the edited one.
                        @Override
                        public void afterTextChanged(Editable editable) {

                            Log.e("CO2CalReading", "Input changed");

                            // set the Values to the Sensor
                            ArrayList<Reading> readings = new ArrayList<Reading>();
                            for (Hud hud : huds) {
                                if (hud instanceof HudInputNumber) {
                                    float v;
                                    try {
                                        v = Float.parseFloat(((HudInputNumber) hud).getValue());
                                    } catch (NumberFormatException e) {
                                        // Unparsable text, such as a field just cleared, is sent
                                        // as 0.0.
                                        v = 0.0f;
                                    }
                                    Reading r = new NumericalReading(v, "", "", "", true);
                                    readings.add(r);
                                }

                            }
                            // onProceedClicked sends no values itself; it relies on these pushes
                            // having happened on each edit.
                            getSensor().setCaptureCalibrationInputReadings(readings);

                        }
                    });
                }



            }
        }
    }
    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();
        // Check if the calibration state is in PROCESS_CALIBRATION_CAN_CAPTURE_READING
        // and proceed

        if(formValid == false)
        {
            return;
        }

        // Capture is requested only in the capture state; in any other state the click does
        // nothing more.
        if(getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING)
        {
            getSensor().captureCurrentReading(true);
            cancelButton.setEnabled(false);
            // Proceed comes back only when a refresh in the capture state re-enables it from
            // formValid.
            proceedButton.setEnabled(false);
        }
    }

    /**
     * The parent wizard is not dismissed here; the sensor leaves the calibration process and both
     * buttons are disabled.
     */
    @Override
    protected void dismissDialog()
    {
        // Dismissing this dialog will cancel the current Calibration Process of the Sensor
        getSensor().resetToMeasured(true);

        cancelButton.setEnabled(false);
        if(proceedButton != null) {
            proceedButton.setEnabled(false);
        }


    }
}
