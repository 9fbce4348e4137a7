/*
 * Shows whether the sensor is stable during the process or scaling check-and-get steps. onStart
 * looks up two text views and an image, and refresh does nothing until they exist. After that,
 * each refresh enables proceed by the sensor's stability and shows either a ready message or the
 * older and last values. Proceed advances the sensor one step and refreshes the parent dialog,
 * which then installs the next page.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.sensors.ODO;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ODOCalibrationDetectStability extends ODOCalibrationWizardState {
    private TextView oldStabilityText;
    private TextView lastStabilityText;
    private ImageView stabilityImage;

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up here, after onCreateView has inflated the layout, so a refresh that
        // arrives earlier returns at the null check.
        oldStabilityText = (TextView)getView().findViewById(R.id.check_stability_text_old);
        lastStabilityText = (TextView)getView().findViewById(R.id.check_stability_text_last);
        stabilityImage = (ImageView)getView().findViewById(R.id.stability_status_image);
    }

    @Override
    protected void dismissDialog() {
        getSensor().resetToMeasured(true);
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.odo_calibration_detect_stability,
            container, false);
    }
    @Override
    public void refresh() {

        if(oldStabilityText == null || lastStabilityText == null) {
            return;
        }

        proceedButton.setEnabled(getSensor().isProcessCalStable());
        // One decimal at most, rounded toward positive infinity: 3.21 shows "3.3", -3.29 shows
        // "-3.2", and 5.0 shows "5".
        DecimalFormat df = new DecimalFormat("#.#");
        df.setRoundingMode(RoundingMode.CEILING);

        if(getSensor().isProcessCalStable()){
            stabilityImage.setImageResource(R.drawable.icon_stable_sensor);
            // Only PROCESS_CALIBRATION_CHECK_AND_GET gets the calibration message. Every other
            // state, SCALING_CALIBRATION_CHECK_AND_GET included, gets the scaling message.
            if(getSensor().getStateCalibration().equals(ODO.StateCalibration.PROCESS_CALIBRATION_CHECK_AND_GET))
                oldStabilityText.setText("Sensor stable and ready for calibration");
            else {
                oldStabilityText.setText("Sensor stable and ready for scaling");
            }
            
            lastStabilityText.setText("");
        } else {
            stabilityImage.setImageResource(R.drawable.icon_balance);
            oldStabilityText.setText("Older value: " + df.format(getSensor().getOlderValue()));
            lastStabilityText.setText("Last value: " + df.format(getSensor().getLastValue()));
        }

    }

    @Override
    protected void onProceedClicked() {
        // Acts only in one of the two check-and-get states while the sensor is stable. The cast
        // assumes this page is hosted inside an ODOCalibrationDialog.
        if(getSensor().getStateCalibration() == ODO.StateCalibration.PROCESS_CALIBRATION_CHECK_AND_GET || getSensor().getStateCalibration() == ODO.StateCalibration.SCALING_CALIBRATION_CHECK_AND_GET){
            if(getSensor().isProcessCalStable()){
                sensor.advanceToNextStep();
                ((ODOCalibrationDialog)this.getParentFragment()).refresh();
            }
        }
    }

}
