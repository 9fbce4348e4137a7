/*
 * Hosts the ODO calibration wizard and picks the step page to show from the sensor's calibration
 * state. Each refresh compares that state with the one from the previous call. On a change it
 * clears content, and the switch then installs a new page, title, status message and step
 * counters. The write states change only the status message. At the end, the step bullets are
 * updated and any current content is refreshed, which is how the step pages are redrawn.
 */
package com.bravotra.iOne.dialogs.ODOCalibration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.sensors.ODO;
import com.bravotra.iOne.sensors.Sensor;

public class ODOCalibrationDialog extends CalibrationDialog {
    /**
     * State handled by the previous refresh; null until the first call.
     */
    ODO.StateCalibration lastState;

    /**
     * Both counters are static, so every dialog instance shares them and they keep their values
     * between dialogs. They start at step 1 of 4. States that don't assign them reuse whatever the
     * previous state left.
     */
    private static int wizardState = 1;
    private static int wizardMaxState = 4;

    @Override
    public void setSensor(Sensor sensor) {
        // Accepts only an ODO sensor and throws a RuntimeException otherwise, so the cast in
        // getSensor holds for sensors set here.
        if (sensor instanceof ODO) {
            this.sensor = sensor;
        } else {
            throw new RuntimeException("This dialog received a wrong sensor");
        }
    }

    @Override
    public ODO getSensor() {
        return (ODO) sensor;
    }

    @Override
    public void refresh() {

        // The first call always finds lastState null and logs that as an error before storing the
        // current state. Content is cleared on every state change.
        if(lastState == null || lastState != getSensor().getStateCalibration()) {
            if (lastState == null)
                Log.e("ODOCalibrationDialog", "laststate can't be null, sensor.getCalibration returned: " + getSensor().getStateCalibration());
            lastState = getSensor().getStateCalibration();
            this.content = null;
        }

        switch(lastState){
            case ONE_POINT_CALIBRATION_CHECK_AND_GET:
                setCalibrationContent(new ODOOnePointCalSetData());
                this.setTitle(getString(R.string.one_point_cal_title));
                this.setStatusMessage(getString(R.string.insert_data_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;
            case ONE_POINT_CALIBRATION_WRITE:
                setStatusMessage(getString(R.string.checking_data_validity_status_message));
                break;
            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
                setCalibrationContent(new ODOCalibrationNotifyCapturedReadingExists());
                this.setTitle(getString(R.string.notify_captured_reading_exists));
                this.setStatusMessage("");
                // The notify step sets both counters to zero, so the bullets show step 0 of 0.
                wizardMaxState = 0;
                wizardState = 0;
                break;
            case PROCESS_CALIBRATION_CHECK_AND_GET:
                setCalibrationContent(new ODOCalibrationDetectStability());
                this.setTitle(getString(R.string.process_cal_check_stability_title));
                this.setStatusMessage(getString(R.string.check_stability_status_message));
                wizardMaxState = 2;
                wizardState = 1;
                break;
            case PROCESS_CALIBRATION_WRITE:
                setStatusMessage(getString(R.string.checking_data_validity_status_message));
                break;
            case PROCESS_CALIBRATION_CAPTURE_READING:
                setCalibrationContent(new ODOCalibrationCaptureReading());
                this.setTitle(getString(R.string.process_cal_capture_reading_title));
                this.setStatusMessage(getString(R.string.process_cal_capture_reading_message));
                wizardMaxState = 2;
                wizardState = 2;
                break;
            case PROCESS_CALIBRATION_READING_CAPTURED:
                setCalibrationContent(new ODOCalibrationStabilityConfirmed());

                this.setTitle(getString(R.string.process_cal_stable_title));
                this.setStatusMessage(getString(R.string.insert_data_status_message));
                wizardState = 1;
                wizardMaxState = 3;
                break;
            case SCALING_CALIBRATION_CHECK_AND_GET:
                setCalibrationContent(new ODOCalibrationDetectStability());
                this.setTitle(getString(R.string.scaling_cal_check_stability_title));
                this.setStatusMessage(getString(R.string.check_stability_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;
            case SCALING_CALIBRATION_WRITE:
                setStatusMessage(getString(R.string.checking_data_validity_status_message));
                break;
            // Only wizardState is set here, so the bullet total stays at the previous value, which
            // is 3 after SCALING_CALIBRATION_CHECK_AND_GET.
            case SCALING_CALIBRATION_STABILITY_CONFIRMED:
                //show get final scaling form
                setCalibrationContent(new ODOCalibrationStabilityConfirmed());
                this.setTitle(getString(R.string.scaling_cal_stable_title));
                this.setStatusMessage(getString(R.string.insert_data_status_message));
                wizardState = 2;
                break;
            case CALIBRATION_VALID:
                setCalibrationContent(new ODOCalibrationValid());
                this.setTitle(getString(R.string.calibration_valid_title));
                this.setStatusMessage(getString(R.string.calibration_valid_status_message));
                // One step short of the current total: with a total of 3 the bullets show step 2.
                // The total depends on which earlier state last set it.
                wizardState = wizardMaxState-1;
                break;
            case WRITE_CALIBRATION_TO_SENSOR:
                setStatusMessage(getString(R.string.write_calibration_status_message));
                break;
            case FINISHED_CALIBRATION:
                setCalibrationContent(new ODOCalibrationFinished());
                this.setTitle(getString(R.string.calibration_complete_title));
                this.setStatusMessage(getString(R.string.calibration_complete_status_message));
                // Marks every step done, for example 3 of 3.
                wizardState = wizardMaxState;
                break;
        }
        // Runs on every refresh, using whatever the counters hold at this point, including values
        // left by earlier states.
        setBulletStatus(wizardState, wizardMaxState);
        // A null content is skipped, so nothing is redrawn until a page has been installed.
        if(content != null) {
            Log.d("ODO CAL DIALOG", "CONTENT REFRESH");
            content.refresh();
        }
    }
}
