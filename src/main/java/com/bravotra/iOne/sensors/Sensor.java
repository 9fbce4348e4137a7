package com.bravotra.iOne.sensors;

import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;
import java.util.List;

/**
 * Contract the tabs drive: a tab asks for a command, sends it, and passes the reply to the
 * matching set*Response. On a null reply the tabs call forceUnsuccess instead.
 */
public interface Sensor {
	/**
	 * The Calibration tab shows one button per entry, at most three, and passes the entry's index
	 * as calibrationChoice.
	 */
	public ArrayList<String> getPossibleCalibrations();

	public Command getCalibrationCommand();

	public Command getIsmCommand();

	public Command getMeasurementCommand();

	public ArrayList<Reading> getCalibrationReadings();

	public ArrayList<Reading> getCalibrationDialogReadings();

	/**
	 * The Measurement tab appends the input readings to the returned list, so the list must be
	 * modifiable. Returning the same list each time would make it keep growing.
	 */
	public ArrayList<Reading> getMeasurementReadings();

	public ArrayList<Reading> getMeasurementInputReadings();

	/**
	 * Receives one NumericalReading per input field, in display order; unparseable text arrives as
	 * 0.
	 */
	public void setMeasurementInputReadings(List<Reading> readings);

	public ArrayList<Reading> getIsmReadings();

	/**
	 * The return value is passed back unchanged as the tab's setResponse result.
	 */
	public boolean setCalibrationResponse(Command r);

	public boolean setMeasurementResponse(Command r);

	public boolean setIsmResponse(Command r);

	public String getRecordingPrefix();

	/**
	 * @return Whether this sensor can supply an ISM report
	 */
	public boolean canIsm();

	/**
	 * @return Whether this sensor can be calibrated
	 */
	public boolean canCalibrate();

	/**
	 * The idea of this is that 'confirmed' set variable values will persist.
	 * How they're persisted should be up to the implementation.
	 * @param readings A list of settable readings, with the new values inserted.
	 */
	public void confirmSetVariables(List<Reading> readings);

	/**
	 * Start a new calibration for this sensor.
	 * @param inputReadings List of readings containing input values from views.
	 * @param calibrationChoice The id of the kind of calibration required. The options in this should match
	 * with the values returned from getPossibleCalibrations(), e.g. use the index for the calibration in the
	 * possible calibrations list as the calibrationChoice parameter.
	 */
	public void startCalibration(List<Reading> inputReadings, int calibrationChoice);

	/**
	 * Feed in a list of readings for the purpose of capturing them.
	 * @param inputReadings List of readings containing input values from views
	 */
	public void setCaptureCalibrationInputReadings(ArrayList<Reading> inputReadings);

	/**
	 * @return Whether or not the current calibration is an in-process calibration.
	 */
	public boolean isInProcessCalibration();

	/**
	 * Indicate to the current sensor/accessory that it
	 * should stop calibrating.
	 */
	public void forceUnsuccess();

	/**
	 * @return Whether or not a calibration call was just successful.
	 */
	public boolean isSuccessful();

	/**
	 * Update the sensor with a new status
	 */
	public void advanceToNextStep();

	/**
	 * @return Whether or not the sensor is idle, i.e. not calibrating
	 */
	public boolean isIdle();

	/**
	 * @return True if a captured reading is available, otherwise false
	 */
	public boolean capturedReadingExists();

	/**
	 * Remove the captured reading held by this sensor.
	 */
	public void removeCapturedReadingForSensor();

	/**
	 * @return Whether or not the last calibration was cancelled
	 */
	public boolean lastCalibrationHasBeenCanceled();

	/**
	 * Start dumping the current pages as text in the accessory this is connected with.
	 */
	public void startDumpingPagesText();

	/**
	 * Start dumping the current pages as hex in the accessory this is connected with.
	 */
	public void startDumpingPagesHex();

	/**
	 * @return The connected, currently active CalibrationDialog for the sensor.
	 */
	public CalibrationDialog getCalibrationDialog();

}
