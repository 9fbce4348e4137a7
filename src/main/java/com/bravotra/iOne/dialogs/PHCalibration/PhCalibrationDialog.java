/*
 * Drives the pH calibration wizard by mapping the sensor's calibration state to a content page, a
 * title, a status message and the progress bullets. On each refresh the state is compared with the
 * last one seen, and on a change the current content is cleared. The switch then picks the page
 * for input, capture, notification and finished states. The calibrating states only change the
 * message and step. Finally the progress bullets are updated and the current content page is
 * refreshed.
 */
package com.bravotra.iOne.dialogs.PHCalibration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;
import com.bravotra.iOne.sensors.Ph;
import com.bravotra.iOne.sensors.Sensor;

public class PhCalibrationDialog extends CalibrationDialog {

    /**
     * Both step counters are static, so they are shared by every instance of this dialog. They are
     * passed to setBulletStatus as the current step and the step count.
     */
    private static int wizardMaxState = 4;
    private static int wizardState = 1;
    AbstractOneWireSensor.StateCalibration lastState;


    @Override
    public void setSensor(Sensor sensor) {
        // Rejecting other sensor types keeps the casts in getSensor valid.
        if (!(sensor instanceof Ph))
            throw new RuntimeException("This dialog received a wrong sensor");
        this.sensor = sensor;
    }

    @Override
    public Ph getSensor() {
        return (Ph) super.getSensor();
    }

    @Override
    public void refresh() {

        if (lastState == null || lastState != getSensor().getStateCalibration()) {

            // lastState is null on a new dialog's first refresh; this is logged and then handled
            // like a state change.
            if (lastState == null) {
                Log.e("PhCalibrationDialog", "laststate can't be null, sensor.getCalibration returned: " + getSensor().getStateCalibration());
            }

            // state has changed; drop the current content so a new one is set below
            lastState = getSensor().getStateCalibration();
            content = null;
        }

        // The calibrating cases change only wizardState, keeping the step count from the earlier
        // page. For example, after the capture page (max 2) the bullets read 2 of 2; after
        // one-point input (max 3) they read 2 of 3.
        switch (lastState) {
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:

                setCalibrationContent(new PhCalSetData());
                setTitle(getString(R.string.one_point_cal_title));
                setStatusMessage(getString(R.string.insert_data_status_message));

                wizardMaxState = 3;
                wizardState = 1;
                break;

            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:

                setCalibrationContent(new PhCalibrationCaptureReading());
                setTitle(getString(R.string.process_cal_capture_reading_title));
                setStatusMessage(getString(R.string.process_cal_capture_reading_message));

                wizardMaxState = 2;
                wizardState = 1;
                break;

            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:

                setCalibrationContent(new PhCalibrationNotifyCapturedReadingExists());
                setTitle(getString(R.string.notify_captured_reading_exists));

                setStatusMessage("");

                // A step count of 0 is passed to setBulletStatus for this notification page.
                wizardMaxState = 0;
                wizardState = 0;
                break;

            case PROCESS_CALIBRATION_REQUEST_INPUT:

                setCalibrationContent(new PhCalSetData());
                setTitle(getString(R.string.process_cal_title));
                setStatusMessage(getString(R.string.process_cal_status_message));

                wizardMaxState = 3;
                wizardState = 1;

                break;

            case CALIBRATING0_NOTHING:
            case CALIBRATING1_PAGE0:
            case CALIBRATING2_CALIB_PAGES:

                // Both branches set step 2; only the status message differs.
                if (sensor.isInProcessCalibration()) {
                    setStatusMessage(getString(R.string.process_cal_capturing_reading));
                    wizardState = 2;
                } else {
                    setStatusMessage(getString(R.string.one_wire_calibrating));
                    wizardState = 2;
                }
                break;

            case CALIBRATING_RESUME_PROCESS_CALIBRATION:
            case CALIBRATING8_GOT_ALL_PREREQUISITES:
            case CALIBRATING9_WROTE_PAGE3:
            case CALIBRATING10_WROTE_PAGE4:
            case CALIBRATING11_WROTE_PAGE6:
            case CALIBRATING12_WROTE_PAGE7:
            case CALIBRATING13_WROTE_PAGE8:
            case CALIBRATING14_WROTE_PAGE9:
            case CALIBRATING15_WROTE_PAGE10:

                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;

            case FINISHED_CALIBRATION:

                setCalibrationContent(new PhCalibrationFinished());
                setTitle(getString(R.string.cal_finished_message));
                setStatusMessage(getString(R.string.cal_finished_message));

                wizardMaxState = 3;
                wizardState = 3;

                break;

        }

        // update the bullet status
        setBulletStatus(wizardState, wizardMaxState);

        // After a state change, content was cleared above, and the calibrating cases don't replace
        // it, so no page refresh runs for them.
        if (content != null) {
            Log.d("PH CAL DIALOG", "CONTENT REFRESH");
            content.refresh();
        }
    }



}
