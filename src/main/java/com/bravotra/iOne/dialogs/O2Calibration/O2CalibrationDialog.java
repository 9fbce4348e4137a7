/*
 * Wizard dialog for O2 sensor calibration that picks the page to show from the sensor's
 * calibration state. On each refresh it caches that state; when the state changes, it drops the
 * current content so the new state's page is installed. Each state also sets the title, the status
 * text and the step counts passed to setBulletStatus. The active page, if any, is then refreshed.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;
import com.bravotra.iOne.sensors.O2;
import com.bravotra.iOne.sensors.Sensor;

public class O2CalibrationDialog extends CalibrationDialog {
    /**
     * Sensor state seen on the previous refresh; null before the first.
     */
    AbstractOneWireSensor.StateCalibration lastCalibrationState;
    /**
     * Static, so the step counts are shared by every instance of this dialog and carry over from
     * one dialog to the next.
     */
    private static int wizardState = 1;
    private static int wizardMaxState = 4;

    @Override
    public void setSensor(Sensor sensor) {
        if(sensor instanceof O2) {
            this.sensor = sensor;
        } else {

            throw new RuntimeException("This dialog received a wrong sensor");
        }
    }

    @Override
    public O2 getSensor() {
        return (O2) super.getSensor();
    }

    @Override
    public void refresh() {
        // Set initial laststate
        if(lastCalibrationState == null || lastCalibrationState != getSensor().getStateCalibration()) {
            if(lastCalibrationState == null) {
                Log.e("PhCalibrationDialog", "laststate can't be null, sensor.getCalibration returned: " + getSensor().getStateCalibration());
            }
            lastCalibrationState = getSensor().getStateCalibration();
            content = null;
        }
        // Example: process input shows step 1 of 3, capture shows 1 of 2, calibrating states move
        // to step 2 keeping the maximum, and finished shows 3 of 3. States not listed keep the
        // previous counts.
        switch(lastCalibrationState) {
            case PROCESS_CALIBRATION_REQUEST_INPUT:
                setCalibrationContent(new O2CalSetData());
                setTitle(getString(R.string.process_cal_title));
                setStatusMessage(getString(R.string.process_cal_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;

            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
                setCalibrationContent(new O2CalibrationCaptureReading());
                setTitle(getString(R.string.process_cal_capture_reading_title));
                setStatusMessage(getString(R.string.process_cal_capture_reading_message));
                wizardMaxState = 2;
                wizardState = 1;
                break;
            // The calibrating states below install no page, so after a change into one of them
            // content stays null and no page is refreshed.
            case CALIBRATING0_NOTHING:
            case CALIBRATING1_PAGE0:
            case CALIBRATING2_CALIB_PAGES:
                // Only the status text depends on process calibration; both branches mark step 2.
                if(sensor.isInProcessCalibration()) {
                    setStatusMessage(getString(R.string.process_cal_capturing_reading));
                    wizardState = 2;
                } else {
                    setStatusMessage(getString(R.string.one_wire_calibrating));
                    wizardState = 2;
                }
                break;
            case CALIBRATING8_GOT_ALL_PREREQUISITES:
            case CALIBRATING9_WROTE_PAGE3:
            case CALIBRATING10_WROTE_PAGE4:
            case CALIBRATING11_WROTE_PAGE6:
            case CALIBRATING12_WROTE_PAGE7:
            case CALIBRATING13_WROTE_PAGE8:
            case CALIBRATING14_WROTE_PAGE9:
            case CALIBRATING15_WROTE_PAGE10:
            case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case FINISHED_CALIBRATION:
                setCalibrationContent(new O2CalibrationFinished());
                setTitle(getString(R.string.cal_finished_message));
                setStatusMessage(getString(R.string.cal_finished_message));
                wizardMaxState = 3;
                wizardState = 3;
                break;
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
                setCalibrationContent(new O2CalSetData());
                setTitle(getString(R.string.one_point_cal_title));
                setStatusMessage(getString(R.string.insert_data_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;
            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
                setCalibrationContent(new O2CalibrationNotifyCapturedReadingExists());
                setTitle(getString(R.string.notify_captured_reading_exists));
                setStatusMessage("");
                // Zero for both counts while the user chooses what to do with the existing
                // reading.
                wizardMaxState = 0;
                wizardState = 0;
                break;
        }
        setBulletStatus(wizardState, wizardMaxState);

        if(content != null) {
            Log.d("O2 CAL DIALOG", "CONTENT REFRESH");
            content.refresh();
        }
    }
}
