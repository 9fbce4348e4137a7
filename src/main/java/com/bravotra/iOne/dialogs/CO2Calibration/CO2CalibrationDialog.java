/*
 * Drives the CO2 calibration wizard from the sensor's calibration state: each refresh maps the
 * state to a title, status message, page fragment and a pair of bullet counts for the step
 * indicator. Only a CO2 sensor is accepted. When the state differs from the last one seen, the
 * current content is dropped; states with a page pass a new CO2CalSetData, capture, notify or
 * finished fragment to setCalibrationContent, while progress states only change the status text.
 * After the switch the bullets are drawn and the content, if still set, is refreshed.
 */
package com.bravotra.iOne.dialogs.CO2Calibration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;
import com.bravotra.iOne.sensors.CO2;
import com.bravotra.iOne.sensors.Sensor;

public class CO2CalibrationDialog extends CalibrationDialog
{

    // This represent the bulletpoints how many steps we need to perform the calibration
    private int wizardMaxState = 4;






    /**
     * States that don't set it keep the previous bullet values of this dialog.
     */
    private int wizardState = 1;

    /**
     * Last calibration state seen; null before the first refresh, which logs it and then treats it
     * as a change.
     */
    private AbstractOneWireSensor.StateCalibration lastState;

    public CO2CalibrationDialog() {
    }

    @Override
    public void setSensor(Sensor sensor) {
        // Rejecting non-CO2 sensors here keeps the cast in getSensor from throwing, as long as the
        // sensor is set through this method.
        if (!(sensor instanceof CO2)) {
            throw new RuntimeException("This dialog received a wrong sensor");
        }
        super.setSensor(sensor);
    }

    @Override
    public CO2 getSensor() {
        return (CO2) super.getSensor();
    }

    /**
     * Called when we need to refresh the View (i.e. after changing state)
     *
     * We do override this to set the Wizard State correctly
     */
    @Override
    public void refresh() {
        // Nulling content on a change means a fragment from the previous state is not refreshed
        // unless the new state's case installs one.
        if (lastState == null ||
                (lastState != null &&  lastState != getSensor().getStateCalibration())) {


            if(lastState == null)
            {
                Log.e("CalibrationDialog", "laststate can't be null, sensor.getCalibration returned: " + getSensor().getStateCalibration());
            }
            lastState = getSensor().getStateCalibration();

            content = null;
        }

        // The switch runs on every refresh, not only on changes, so text and bullets are reapplied
        // each time.
        switch (this.lastState) {
            // Nothing is set here; on a fresh dialog the bullets read 1 of 4.
            case MEASURING:
                break;
            case CALIBRATING0_NOTHING:
            case CALIBRATING1_PAGE0:
            case CALIBRATING2_CALIB_PAGES:
                // Both branches set step 2; only the status text tells process calibration apart.
                if (sensor.isInProcessCalibration())
                {
                    setStatusMessage(getString(R.string.process_cal_capturing_reading));
                    wizardState = 2;
                }
                else
                {
                    setStatusMessage(getString(R.string.one_wire_calibrating));
                    wizardState = 2;
                }
                break;
            case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
                // Input states use three bullets at step 1, e.g. 1 of 3; a later calibrating state
                // keeps the maximum and moves to step 2, giving 2 of 3.
                setCalibrationContent(new CO2CalSetData());
                setTitle(getString(R.string.one_point_cal_title));
                setStatusMessage(getString(R.string.insert_data_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;
            case PROCESS_CALIBRATION_REQUEST_INPUT:
                setCalibrationContent(new CO2CalSetData());
                setTitle(getString(R.string.process_cal_title));
                setStatusMessage(getString(R.string.process_cal_status_message));
                wizardMaxState = 3;
                wizardState = 1;
                break;
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
                // The capture page uses two bullets; a calibrating state after it shows 2 of 2
                // because it keeps this maximum.
                setCalibrationContent(new CO2CalibrationCaptureReading());
                setTitle(getString(R.string.process_cal_capture_reading_title));
                setStatusMessage(getString(R.string.process_cal_capture_reading_message));
                wizardMaxState = 2;
                wizardState = 1;
                break;
            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:

                setCalibrationContent(new CO2CalibrationNotifyCapturedReadingExists());
                setTitle(getString(R.string.notify_captured_reading_exists));
                setStatusMessage("");
                // setBulletStatus receives 0 and 0 for this page, and the status text is emptied.
                wizardMaxState = 0;
                wizardState = 0;

                break;
            // This and the following write-progress states only set the status text and step 2,
            // keeping whichever maximum an earlier state set.
            case CALIBRATING9_WROTE_PAGE3:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING10_WROTE_PAGE4:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING11_WROTE_PAGE6:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING12_WROTE_PAGE7:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING13_WROTE_PAGE8:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING14_WROTE_PAGE9:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING15_WROTE_PAGE10:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            case CALIBRATING8_GOT_ALL_PREREQUISITES:
                setStatusMessage(getString(R.string.one_wire_calibrating));
                wizardState = 2;
                break;
            // Three of three bullets mark the end of the wizard.
            case FINISHED_CALIBRATION:
                setCalibrationContent(new CO2CalibrationFinished());
                setTitle(getString(R.string.cal_finished_message));
                setStatusMessage(getString(R.string.cal_finished_message));
                wizardMaxState = 3;
                wizardState = 3;
                break;
            default:
                break;

        }

        // Bullets are set on every refresh, even when the case changed nothing.
        setBulletStatus(wizardState, wizardMaxState);
        // content can be null after a change to a state whose case installs no page, e.g. a
        // calibrating state, so then only the status text updates.
        if (content != null) {

            Log.d("CO2 CAL DIALOG", "CONTENT REFRESH");
            content.refresh();
        }
    }
}
