/*
 * Reads a CO2 sensor's pages and turns them into CO2 values in five units, pH and temperature, and
 * rewrites its calibration pages. While measuring, getIsmCommand and setIsmResponse exchange pages
 * 1, 13, 3 and 4 for DLI, TTM, ACT, slope and offset, and applyPage16 turns the live page 16 into
 * readings. Calibration alternates two methods: getCalibrationCommand picks the next read or write
 * from calibrationState, and setCalibrationResponse parses the reply and advances that state. Both
 * paths share the page fields, so a page read in one step feeds later steps. The nested Page
 * classes map named values onto fixed bit fields.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalibrationDialog;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandWithPage;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.Page0;
import com.bravotra.iOne.protocol.Page2;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.readings.InertialNumericalReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * All five CO2 readings are recomputed from every page 16, and only the preferred one is handed
 * out, so changing the unit needs no new read.
 */
public class CO2 extends AbstractOneWireSensor {
	public final String TAG = "CO2";
	/**
	 * Pressure used for %CO2. It starts as the inherited processPressure, is replaced by the
	 * captured value when a saved capture is loaded, and is restored by resetToMeasured.
	 */
	private float pressureValue;
	
	/**
	 * This field is filled only by the CALIBRATING0_NOTHING reply or by a saved capture, because
	 * handleCommandResponse parses page 0 into a local. The serial number written to page 3 comes
	 * from this field.
	 */
	private Page0 page0;
	private Page1 page1;
	private Page3 page3;
	private Page4 page4;
	/**
	 * Set by processPage16 or from a capture. applyPage16, confirmSetVariables and the calibration
	 * step all read it, so it must be parsed before any of them runs.
	 */
	protected Page16 page16;
	/**
	 * Pages 6 to 10 and 13 are read together in CALIBRATING2_CALIB_PAGES and are rewritten after
	 * the history rotation.
	 */
	private Page10 page10;
	private Page9 page9;
	private Page8 page8;
	private Page7 page7;
	private Page6 page6;
    
	private Page13 page13;
	
	/**
	 * The index 0 to 4 selects mbar, mmHg, hPa, %CO2 or mg/l in inertialReadings,
	 * numericalReadings and the switch in confirmSetVariables. A stored value outside 0 to 4 makes
	 * the array lookups throw.
	 */
	int measurementUnit; //in which unit is the measurable CO2 value
	
	// measurement readings - when measuring
	private InertialNumericalReading rpH;
	/**
	 * Live readings refreshed together by applyPage16. rpH is handed out only in the one-point
	 * calibration dialog.
	 */
	private InertialNumericalReading rMbar;
	private InertialNumericalReading rMmhg;
	private InertialNumericalReading rHPa;
	private InertialNumericalReading rPercentageCO2;
	private InertialNumericalReading rMgL;
	//============================================
	InertialNumericalReading[] inertialReadings;
	// calibration adjustment readings - when calibrating
	private NumericalReading wpH;
	/**
	 * Keep the last value entered for each unit in a process calibration; confirmSetVariables
	 * stores the entry in the one that matches measurementUnit.
	 */
	private NumericalReading wMbar;
	private NumericalReading wMmhg;
	private NumericalReading wHPa;
	private NumericalReading wPercentageCO2;
	private NumericalReading wMgL;
	//======================================
	NumericalReading[] numericalReadings;
	// created by software, for user to input
	private NumericalReading wCalibrationPressure;
	
	public CO2(SensorSpecification sensorSpecification, File directory, boolean hasIsm,
			String accessoryName, int sensorNumber, String model,
			String version, long articleNumber, final ISenseApplication app) {
		super(sensorSpecification, directory, accessoryName, sensorNumber, model, version, articleNumber, app);
		
		pressureValue = processPressure;
		
		// The unit is read again in each reading getter, so a preference change shows on the next
		// call.
		measurementUnit = preferences.getInt("CO2MeasurementUnit", 0);
		
		measurementState = StateMeasurement.NO_ADJUSTMENT;
		calibrationState = StateCalibration.MEASURING;
		
		rpH = new InertialNumericalReading(7.0f, "pH Value", "", "", 2);
		rMbar = new InertialNumericalReading(0.0f, "CO2 Value", "", "mbar", 2);
		rMmhg = new InertialNumericalReading(0.0f, "CO2 Value", "", "mmHg", 2);
		rHPa = new InertialNumericalReading(0.0f, "CO2 Value", "", "hPa", 2);
		rPercentageCO2 = new InertialNumericalReading(0.0f, "CO2 Value", "", "%CO2", 2);
		rMgL = new InertialNumericalReading(0.0f, "CO2 Value", "", "mg/l", 2);
		
		wpH = new NumericalReading(7.0f, "pH Value", "new value", "", true, 0.0f, 14.0f);
		wMbar = new NumericalReading(1000.0f , "New Process Value", "mbar", "", true, 0.0f, 2000.0f);
		wMmhg = new NumericalReading(750.0f , "New Process Value", "mmHg", "", true, 0.0f, 1500.0f);
		wHPa = new NumericalReading(1000.0f , "New Process Value", "hPa", "", true, 0.0f, 2000.0f);
		wPercentageCO2 = new NumericalReading(100.0f, "New Process Value", "%CO2", "", true, 0.0f, 200.0f);
		wMgL = new NumericalReading(2000.0f , "New Process Value", "mg/l", "", true, 0.0f, 5000.0f);
		// Starts at the process pressure and later receives the entered or captured pressure;
		// fromPercCo2ToPh takes the total pressure from it.
		wCalibrationPressure = new NumericalReading(processPressure, "Calibration Pressure", "mbar", "", true, 0.0f, 12000.0f);
		// Ring buffer of the last ten upH voltages for the stability check; calibrationCount is
		// its next write slot.
		calibrationValues = new float[10];
		calibrationCount = 0;
		prerequisitesDone = false;
		
		// This order must match the unit index 0 to 4 stored in the preference.
		inertialReadings = new InertialNumericalReading[5];
		inertialReadings[0] = rMbar;
		inertialReadings[1] = rMmhg;
		inertialReadings[2] = rHPa;
		inertialReadings[3] = rPercentageCO2;
		inertialReadings[4] = rMgL;
		
		numericalReadings = new NumericalReading[5];
		numericalReadings[0] = wMbar;
		numericalReadings[1] = wMmhg;
		numericalReadings[2] = wHPa;
		numericalReadings[3] = wPercentageCO2;
		numericalReadings[4] = wMgL;
	
		simplifiedReadings = !hasIsm;
	}
	
	/**
	 * Grades the zero point by its distance from the isothermal pH: more than 1.0 away is ERROR
	 * and more than 0.5 away is WARNING. With phIsothermal 7, a pH of 7.6 gives WARNING and 8.2
	 * gives ERROR; a value exactly on a bound gets the milder grade.
	 */
	public static Reading.ErrorStatus getPhStatus(float ph, float phIsothermal) {			
		if (ph < phIsothermal - 1.0f || ph > phIsothermal + 1.0f) {
			return Reading.ErrorStatus.ERROR;
		} else if (ph < phIsothermal - 0.5f || ph > phIsothermal + 0.5f) {
			return Reading.ErrorStatus.WARNING;
		} else {
			return Reading.ErrorStatus.NORMAL;
		}
	}
	
	/**
	 * Grades the slope percentage: below 80 or above 103 is ERROR, and below 90 or above 102 is
	 * WARNING. So 85 and 102.5 give WARNING, 95 gives NORMAL and 104 gives ERROR.
	 */
	public static Reading.ErrorStatus getSlopeStatus(float slope) {
		if (slope < 80.0f || slope > 103.0f) {
			return Reading.ErrorStatus.ERROR;
		} if (slope < 90.0f || slope > 102.0f) {
			return Reading.ErrorStatus.WARNING;
		} else {
			return Reading.ErrorStatus.NORMAL;
		}
	}
	
	@Override
	public Command getIsmCommand() {
		// The superclass gets the first chance to send its own command, and only a null from it
		// lets this sensor choose. Until the identity check passes the sensor command is sent;
		// after that, pages 1, 13, 3 and 4 are read in one request, which is the layout
		// setIsmResponse expects.
		Command ismCommand = super.getIsmCommand();
		if (ismCommand != null) {
			return ismCommand;
		} else {
			if (!prerequisitesDone) {
				return getSensorCommand();
			} else {
				return new C101(new int[] { 1, 13, 3, 4 });
			}
		}
	}
	
	@Override
	protected void handleCommandResponse(Command command) {
		// Both pages come from one C101 reply. Any other command type lands in the
		// ClassCastException branch and leaves prerequisitesDone false, so getIsmCommand keeps
		// choosing the sensor command.
		try {
			Page0 page0 = new Page0(((C101) command).getPageData(0));
			Page2 page2 = new Page2(((C101) command).getPageData(2));
			// A page 0 that does not match the stored identity means another sensor answered, so
			// the identity is not replaced and prerequisitesDone stays false.
			if (matchesIdentity(page0)) {
				setIdentityPage(page0);
				setPage2(page2);
				prerequisitesDone = true;
			} else {
				Log.i("sensor", "detected sensor change");
				markSensorChanged();
			}
		} catch (Page.PageException e) {
			Log.e("CO2", "Error while processing pages 0 and 2.");
		} catch (ClassCastException e) {
			Log.e("CO2", "Class cast exception.");
		}
	}
	
	@Override
	public boolean setIsmResponse(Command command) {
		// successful is reset to true for each reply; parse failures below call forceUnsuccess.
		successful = true;
		updateBatteryReading(command);
		if (!prerequisitesDone) {
			// While prerequisites are pending the reply is the identity read, so successful
			// mirrors whether it passed and false is returned.
			handleCommandResponse(command);
			successful = prerequisitesDone;
			return false;
		}
		else if (command instanceof C101) {
			boolean result;
			try {
				Page1 page1 = new Page1(((C101) command).getPageData(1));
				// Page 1 supplies the maximum values for the DLI, TTM and ACT progress readings.
				setProgressReadings(page1.getDliMax(), page1.getTtmMax(), page1.getActMax());
				result = true;
			} catch (Page.PageException e) {
				Log.e("CO2", "Error while processing page 1.", e);
				forceUnsuccess();
				result = false;
			}
			try {
				Page13 page13 = new Page13(((C101) command).getPageData(13));
				// The page values are divided by 24 and rounded for the Days shown in the dump.
				// getDliLifetime returns the raw value times 24, so a raw 100 gives 2400 and then
				// 100; a TTM raw 50 gives 120 and rounds to 5.
				dliReading.setValue(Math.round(page13.getDliLifetime() / 24.0));
				dliReading.setErrorStatus(getIsmStatus(dliReading.getValue(), dliReading.getMaxValue()));
				ttmReading.setValue(Math.round(page13.getTtm() / 24.0));
				ttmReading.setErrorStatus(getIsmStatus(ttmReading.getValue(), ttmReading.getMaxValue()));
				actReading.setValue(Math.round(page13.getAct() / 24.0));
				actReading.setErrorStatus(getIsmStatus(actReading.getValue(), actReading.getMaxValue()));
			} catch (Page.PageException e) {
				Log.e("CO2", "Error while processing page 13.", e);
				forceUnsuccess();
				result = false;
			}
			
			try {
				// page3 and page4 are kept in fields because the slope, offset and later
				// calibration reuse them; if a parse fails, the previous page stays in the field.
				// Failures here do not change result, which reflects pages 1 and 13 only.
				this.page3 = new Page3(((C101) command).getPageData(3));
			} catch (Page.PageException e) {
				Log.e("CO2", "Error while processing page 3.", e);
				forceUnsuccess();
			}
			
			try {
				this.page4 = new Page4(((C101) command).getPageData(4));	
				// The slope is graded as a percentage, and the zero point is graded against page
				// 4's isothermal pH.
				slopeReading.setValue(calculateSlope(page3, page4));
				slopeReading.setErrorStatus(getSlopeStatus(slopeReading.getValue()));
				zeroPointReading.setValue(calculatepH(page3, page4));
				zeroPointReading.setErrorStatus(getPhStatus(zeroPointReading.getValue(), page4.getpHIso()));
			} catch (Page.PageException e) {
				Log.e("CO2", "Error while processing page 4.", e);
				forceUnsuccess();
			}
			
			// Builds the text for handleDumpResponse from the values just refreshed; getPage2
			// relies on setPage2 from the prerequisites step.
			String dump = String.format("AbstractAccessory: %s\n" +
					"Identifier AbstractAccessory: %s\n\n" +
					"Sensor Type: %s\n" +
					"Article Number: %d\n" +
					"Serial Number: %d\n\n" +
					"DLI: %s Days\n" +
					"ACT: %s Days\n" +
					"TTM: %s Days\n\n" +
					"Slope: %s %%\n" +
					"Offset: %s pH\n",
					application.getSelectedAccessoryName(), application.getSelectedAccessoryIdentifier(),
					getPage2().getSensorKind(), articleNumber, sensorNumber,
					dliReading.getFormattedValue(), actReading.getFormattedValue(), ttmReading.getFormattedValue(),
					slopeReading.getFormattedValue(), zeroPointReading.getFormattedValue()
					);
			
			handleDumpResponse(command, dump);
			
			return result;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns the slope as a percentage of −59.16, using calculateS when both point temperatures
	 * are equal and calculateSAlt otherwise. With pH1 7, v1 0, pH2 4, v2 177.48 and both
	 * temperatures 25, s is −177.48 / 3 = −59.16, which gives 100.
	 */
	public static float calculateSlope(Page3 page3, Page4 page4) {
		float p1 = page3.getpH1();
		float p2 = page3.getpH2();
		float v1 = page3.getV1();
		float v2 = page3.getV2();
		float pHIso = page4.getpHIso();
		float t1 = page3.getT1();
		float t2 = page3.getT2();
		// The slope is referred to 25 °C here, whatever the measured temperature.
		float temperature = 25.0f; // degrees Celsius
		float s;
		if (t1 == t2) { // normal fit
			s = calculateS(v1, v2, p1, p2, t1, temperature);
		} else { // linear temperature correction
			s = calculateSAlt(v1, v2, p1, p2, pHIso, t1, t2, temperature);
		}
		return s / -59.16f * 100.0f;
	}
	
	/**
	 * Turns the stored percentage back into a slope at the given temperature, scaled by absolute
	 * temperature against 298.15 K. At 37 °C, 100 % gives −59.16 × 310.15 / 298.15 ≈ −61.54; at 25
	 * °C the 25 °C slope is returned unchanged.
	 */
	private float calculateSlope(float temperature) {
		return calculateSlope(page3, page4) / 100.0f * -59.16f * (temperature + 273.15f) / (273.15f + 25.0f);
	}
	
	/**
	 * Gives the zero point. calculateUOf yields the voltage at pHIso, which is passed as u0
	 * together with a voltage of 0, so the result is the pH at which the voltage is 0. With pHIso
	 * 7, u0 5.916 and s −59.16 it returns 7.1.
	 */
	public static float calculatepH(Page3 page3, Page4 page4) {
		float p1 = page3.getpH1();
		float p2 = page3.getpH2();
		float v1 = page3.getV1();
		float v2 = page3.getV2();
		float pHIso = page4.getpHIso();
		float t1 = page3.getT1();
		float t2 = page3.getT2();
		float temperature = 25.0f; // degrees Celsius
		float s;
		float u = calculateUOf(p1, p2, v1, v2, pHIso);
		if (t1 == t2) { // normal fit
			s = calculateS(v1, v2, p1, p2, t1, temperature);
		} else { // linear temperature correction
			s = calculateSAlt(v1, v2, p1, p2, pHIso, t1, t2, temperature); 
		}
		return calculatepH(pHIso, 0, u, s);
	}
	
	// stable when the last values stay within a range of 0.8
	private boolean isStabilityCriteriaMet(float u) {
		// The new value overwrites the oldest of the ten slots before min and max are taken. The
		// slots start at 0 and all ten are compared, so zeros take part until ten values have
		// arrived: a first u of 50 gives a range of 50 and is unstable, while values near 0 can
		// pass early.
		calibrationValues[calibrationCount] = u;
		calibrationCount = (calibrationCount + 1) % calibrationValues.length;
		float max = calibrationValues[0];
		float min = calibrationValues[0];
		for (int i = 0; i < calibrationValues.length; i++) {
			if (calibrationValues[i] < min) min = calibrationValues[i];
			if (calibrationValues[i] > max) max = calibrationValues[i];
		}
		return max - min <= 0.8f;
	}
	
	@Override
	protected void processPage4(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
		// Each override replaces its field with the newly parsed page; a parse exception
		// propagates and leaves the old page in place.
		page4 = new Page4(command);
	}
	
	@Override
	protected void processPage3(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
		page3 = new Page3(command);
	}
	
	@Override
	protected void processPage16(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
		page16 = new Page16(command);
	}
	
	@Override
	public ArrayList<Reading> getMeasurementReadings() {
		// Returns battery, the CO2 reading in the preferred unit and temperature, in that order.
		// The captured marker is turned off here and is turned on in getCalibrationReadings when a
		// capture exists.
		ArrayList<Reading> readings = new ArrayList<Reading>(3);
		measurementUnit = preferences.getInt("CO2MeasurementUnit", 0);
		inertialReadings[measurementUnit].setShowCaptured(false);
		readings.add(batteryReading);
		readings.add(inertialReadings[measurementUnit]);
		readings.add(temperatureReading);
		return readings;
	}
	
	// no measurement input readings
	@Override
	public ArrayList<Reading> getMeasurementInputReadings() {
		return new ArrayList<Reading>(0);
	}
	
	@Override
	public void setCaptureCalibrationInputReadings(ArrayList<Reading> readings) {
		// Only the first reading is used, and it must be a NumericalReading; a negative pressure
		// such as −5 is stored as 0.
		float newValue = ((NumericalReading) readings.get(0)).getValue();
		if (newValue < 0.0f) newValue = 0.0f;
		wCalibrationPressure.setValue(newValue);
	}
	
	@Override
	public Command getCalibrationCommand() {
		// Returns the next command for calibrationState, while setCalibrationResponse advances the
		// state after each reply. States without a case return null.
		Command command = null;
		// Until the identity check passes, every state sends the sensor command.
		if (!prerequisitesDone) {
			command = getSensorCommand();
		} else {
			switch(calibrationState) {
				// The measuring and input states keep measurements running, so readings stay live
				// while the dialog waits for the user.
				case MEASURING:
				case ONE_POINT_CALIBRATION_REQUEST_INPUT:
				case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
				case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
				case PROCESS_CALIBRATION_REQUEST_INPUT:
				case FINISHED_CALIBRATION:
					Log.d("getCalibrationCommand", calibrationState.toString());
					command = getMeasurementCommand();
					break;
				// CALIBRATING0 to CALIBRATING2 read page 0, then page 1, then pages 6, 7, 8, 9, 10
				// and 13, one request per reply.
				case CALIBRATING0_NOTHING:
					Log.d("getCalibrationCommand", calibrationState.toString());
					command = new C100(Command.Type.GET);
					((C100) command).setPage(0);
					break;
				case CALIBRATING1_PAGE0:
					Log.d("getCalibrationCommand", calibrationState.toString());
					command = new C100(Command.Type.GET);
					((C100) command).setPage(1);
					break;
				case CALIBRATING2_CALIB_PAGES:
					Log.d("getCalibrationCommand", calibrationState.toString());
					command = new C101(new int[] { 6, 7, 8, 9, 10, 13 });
					break;
				// After process-calibration input one more measurement is sent, and its reply
				// moves the state to CALIBRATING8_GOT_ALL_PREREQUISITES.
				case CALIBRATING_RESUME_PROCESS_CALIBRATION:
					command = getMeasurementCommand();
					break;
				case CALIBRATING8_GOT_ALL_PREREQUISITES:
					// For a process calibration the pages, page16 and pressure are reloaded from
					// the capture, so the values below reflect the moment of capture. A load error
					// cancels the calibration, so nothing is written.
					if (processCalibration) {
						if (!capturedReadingExists()) {
							Log.e("PH CALIBRATION", "CAPTURED READING DOES NOT EXIST IN PROCESS CALIBRATION");
						}
						try {
							loadPagesFromSavedCalibration();
						} catch (IOException e) {
							e.printStackTrace();
							resetToMeasured(true);
							return getMeasurementCommand();
						} catch (Page.IncompletePageException e) {
							e.printStackTrace();
							resetToMeasured(true);
							return getMeasurementCommand();
						} catch (Page.WrongChecksumException e) {
							e.printStackTrace();
							resetToMeasured(true);
							return getMeasurementCommand();
						}
					}
					Log.d("getCalibrationCommand", calibrationState.toString());					
					// From here on page16, page3 and page4 must be set; in a process calibration
					// they are the captured ones. s is the slope at the measured temperature, and
					// s25 is the stored slope at 25 °C.
					float temp = page16.getTemperature();
					float u = page16.getUpH(); // last upH value read
					float pH1 = page3.getpH1();
					float pH2 = page3.getpH2();
					float v1 = page3.getV1();
					float v2 = page3.getV2();
					float pHIso = page4.getpHIso();
					float s = calculateSAlt(v1, v2, pH1, pH2, pHIso, page3.getT1(), page3.getT2(), temp);
					// newPH and wph are both the target pH. It is entered directly in a one-point
					// calibration and derived from the CO2 value in a process calibration.
					float newPH = wpH.getValue();
					Log.e("CO2 Calibration", "NEW PH0 VALUE: " + newPH);
					float s25 = calculateSlope(25.0f);
					// pHnew25 moves the target away from pHIso in proportion to absolute
					// temperature. With pHIso 7, a target of 6 and 37 °C it is 7 − 310.15 / 298.15
					// ≈ 5.96.
					float pHnew25 = calculatePh25(pHIso, newPH, temp);
					float newV1 = 0.0f;
					float newV2 = 0.0f;
					
					Log.e("CO2", "wPH: " + wpH.getValue());
					float wph = wpH.getValue();
					float secondPH = 7.0f;
					
					
					// The second point lies 2 pH units toward or past 7: a target of 8.5 gives
					// 6.5, a target of 7.0 gives 9.0 and a target of 4.0 gives 6.0.
					if (wph > 7.0f)
					{
						secondPH = wph - 2.0f;
					}
					else
					{
						secondPH = wph + 2.0f;
					}
					
					if (processCalibration) {
						// always use 1-point calibration, determine offset from captured pressure
						temp = 25.0f;
						newV1 = (newPH - pHnew25) * s25;
						newV2 = (secondPH - pHnew25) * s25;
					}
					else
					{
						// The current voltage u becomes the voltage at the entered pH. The second
						// point is extrapolated with the slope s at the measured temperature: u −
						// 2s for 2 units below and u + 2s for 2 units above, matching secondPH.
						newV1 = u;
						if (wph > 7.0f)
						{
							newV2 = u - 2.0f*s;
						}
						else
						{
							newV2 = u + 2.0f*s;
						}
					}
					
					Log.e("calib", String.format("V1 = %f V2 = %f newV1 = %f, newV2 = %f, s = %f, newS = %f", v1, v2, newV1, newV2, s,
								calculateSAlt(newV1, newV2, wph, secondPH, pHIso, temp, temp, temp)));
					
					// Point 1 is the target, point 2 the second pH, and point 3 repeats point 2.
					// All points share one temperature, so later slope calculations from this page
					// take the calculateS branch.
					page3.setpH1(wph);
					page3.setV1(newV1);
					page3.setT1(temp);
					
					page3.setpH2(secondPH);
					page3.setV2(newV2);
					page3.setT2(temp);
					
					page3.setpH3(secondPH);
					page3.setV3(newV2);
					page4.setT3(temp);
					
					// The glass and reference resistances are stored at ×2 and ×20 in 12-bit
					// fields, so values above 2047 or 204 do not fit.
					page4.setGlassR(page16.getRGlass());
					page4.setRefR(page16.getRRef());
					// Page 4's checksum is embedded once its fields are final; page 3 gets its
					// checksum after its date, time and identity fields are set.
					page4.embedChecksum();
					
                    Date currentTime = new Date();
                    // if the page data is indeed to be written, time-dependent informaiton is
                    // applied to page 3 as well
                    try {
                            // The calibration day counts days from a fixed start date parsed here;
                            // if parsing fails, page 3 keeps its previous day value.
                            page3.setCalibrationDay(daysBetween(new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1998"), currentTime));
                    } catch (ParseException e) {}
                    // Minutes since local midnight: 14:30 gives 870, and the largest value, 1439,
                    // fits the 12-bit field.
                    Calendar cal = Calendar.getInstance();
                    long now = cal.getTimeInMillis();
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    long passed = now - cal.getTimeInMillis();
                    long minutesSinceMidnight = passed / 60000L;
                    page3.setMinutesSinceMidnight((int)minutesSinceMidnight);
					
					page3.setCalibrationMode(1); // 1-point calibration
					// The serial number comes from the page0 field, read in CALIBRATING0_NOTHING
					// or loaded from the capture.
					page3.setSerialNumber(page0.getSerialNumber());
					page3.setUserDescription("iMobileA");
					page3.setCountPoints(0);
					
					// The checksum is embedded last so that it covers every field set above;
					// page9.rotate below copies this finished page.
					page3.embedChecksum();
					
					// Shifts the history by one set of page 3 and page 4 data. The oldest set,
					// spread over pages 6 and 7, is dropped by starting page 6 afresh and
					// refilling it from the next-older set in pages 7 and 8, and pages 9 and 10
					// receive the new pages 3 and 4. Each rotate reads only pages not yet
					// rewritten, so this order matters: moving page9.rotate earlier would copy the
					// new set twice.
					page6 = new Page6();
					page6.rotate(page7, page8);
					page7.rotate(page8);
					page7.rotate(page9);
					page8.rotate(page9, page10);
					page9.rotate(page3);
					page10.rotate(page4);
					// ACT is reset to the page 1 maximum on each calibration.
					page13.setAct(page1.getActMax());
					page13.embedChecksum();
					
					// Writing starts with page 3; each later write state sends one more page in
					// the order 4, 6, 7, 8, 9, 10, 13.
					C100 page3Command = new C100(Command.Type.SET);
					page3Command.setPage(3);
					page3Command.setData(page3.getPageData());
					command = page3Command;
					break;
				case CALIBRATING9_WROTE_PAGE3:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page4Command = new C100(Command.Type.SET);
					page4Command.setPage(4);
					page4Command.setData(page4.getPageData());
					command = page4Command;
					break;
				case CALIBRATING10_WROTE_PAGE4:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page6Command = new C100(Command.Type.SET);
					page6Command.setPage(6);
					page6Command.setData(page6.getPageData());
					command = page6Command;
					break;
				case CALIBRATING11_WROTE_PAGE6:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page7Command = new C100(Command.Type.SET);
					page7Command.setPage(7);
					page7Command.setData(page7.getPageData());
					command = page7Command;
					break;
				case CALIBRATING12_WROTE_PAGE7:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page8Command = new C100(Command.Type.SET);
					page8Command.setPage(8);
					page8Command.setData(page8.getPageData());
					command = page8Command;
					break;
				case CALIBRATING13_WROTE_PAGE8:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page9Command = new C100(Command.Type.SET);
					page9Command.setPage(9);
					page9Command.setData(page9.getPageData());
					command = page9Command;
					break;
				case CALIBRATING14_WROTE_PAGE9:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page10Command = new C100(Command.Type.SET);
					page10Command.setPage(10);
					page10Command.setData(page10.getPageData());
					command = page10Command;
					break;
				case CALIBRATING15_WROTE_PAGE10:
					Log.d("getCalibrationCommand", calibrationState.toString());
					C100 page13Command = new C100(Command.Type.SET);
					page13Command.setPage(13);
					page13Command.setData(page13.getPageData());
					command = page13Command;
					break;
				default:
					break;
			}
		}
		return command;
	}
	
	@Override
	public boolean setCalibrationResponse(Command command) {
		// Every path returns true except the measuring states, which return what
		// setMeasurementResponse returns.
		successful = true;
		updateBatteryReading(command);
		// An identity reply is recognized only when it is a C101 while prerequisites are pending,
		// and successful then mirrors whether the identity matched.
		if (!prerequisitesDone && command instanceof C101) {
			handleCommandResponse(command);
			successful = prerequisitesDone;
			return true;
		} else {
			switch(calibrationState) {
				case MEASURING:
				case ONE_POINT_CALIBRATION_REQUEST_INPUT:
				case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
				case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
				case FINISHED_CALIBRATION:
					Log.d("setCalibrationResponse", calibrationState.toString());
					return setMeasurementResponse(command);
					
				// While the dialog waits for process-calibration input, each reply reloads the
				// captured pages, so page16 and the readings shown stay those of the capture; load
				// errors are only printed.
				case PROCESS_CALIBRATION_REQUEST_INPUT:
					Log.d("setCalibrationResponse", calibrationState.toString());
					try {
						loadPagesFromSavedCalibration();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Page.IncompletePageException e) {
						e.printStackTrace();
					} catch (Page.WrongChecksumException e) {
						e.printStackTrace();
					}
					break;
				case CALIBRATING0_NOTHING:
					// A reply of another type, or a failed parse, leaves the state unchanged, so
					// the same page read is sent again.
					if (command instanceof CommandWithPage) {
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page0 = new Page0((CommandWithPage) command);
							calibrationState = StateCalibration.CALIBRATING1_PAGE0;
						} catch (Page.PageException e) { 
							Log.e("CO2", "Error while processing page 0.", e);
							forceUnsuccess();
						}
					}
					break;
				case CALIBRATING1_PAGE0:
					if (command instanceof CommandWithPage) {
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page1 = new Page1((CommandWithPage) command);
							calibrationState = StateCalibration.CALIBRATING2_CALIB_PAGES;
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 1.");
							forceUnsuccess();
						}
					}
					break;
				case CALIBRATING2_CALIB_PAGES:
					// All six pages are parsed even after one fails, and the state moves on only
					// while successful is still true; otherwise the same six-page read is sent
					// again.
					if (command instanceof C101) {
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page6 = new Page6(
									((C101) command).getPageData(6));
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 6.");
							forceUnsuccess();
						}
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page7 = new Page7(
									((C101) command).getPageData(7));
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 7.");
							forceUnsuccess();
						}
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page8 = new Page8(
									((C101) command).getPageData(8));
						} catch (Page.PageException e) {
							Log.e("CO2", "Incomplete page while processing page 8.");
							forceUnsuccess();
						}
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page9 = new Page9(
									((C101) command).getPageData(9));
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 9.");
							forceUnsuccess();
						}
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page10 = new Page10(
									((C101) command).getPageData(10));
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 10.");
							forceUnsuccess();
						}
						try {
							Log.d("setCalibrationResponse", calibrationState.toString());
							page13 = new Page13(
									((C101) command).getPageData(13));
							// The backup runs only if page13 and the pages above parsed. It writes
							// page3 and page4 as they were kept in memory from earlier reads.
							if (successful) backupPages();
						} catch (Page.PageException e) {
							Log.e("CO2", "Error while processing page 13.");
							forceUnsuccess();
						}
						
						if (successful) {
							Log.d("setCalibrationResponse", calibrationState.toString() + " successful");
							// In a process calibration with a captured reading, all pages and
							// pressures are saved first. capturedReadingFlag then decides between
							// returning to the measured state and asking for the target CO2 value.
							if (readingCaptured && processCalibration) {
								captureCurrentReading();
								if (capturedReadingFlag) {
									resetToMeasured(false);
								} else {
									calibrationState = StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT;
								}
							} else {
								// A one-point calibration goes straight to computing and writing
								// the pages.
								calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
							}
						} else {
							Log.d("setCalibrationResponse", calibrationState.toString() + " unsuccessful");
						}
					}
					break;
				case CALIBRATING_RESUME_PROCESS_CALIBRATION:
					calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
					break;
				case CALIBRATING8_GOT_ALL_PREREQUISITES:
					Log.d("Set Cal Response CO2", "CALIBRATING8_GOT_ALL_PREREQUISITES");
					// Each write reply advances one step without inspecting the command, so pages
					// 3, 4, 6, 7, 8, 9, 10 and 13 are written in that order.
					calibrationState = StateCalibration.CALIBRATING9_WROTE_PAGE3;
					break;
				case CALIBRATING9_WROTE_PAGE3:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING10_WROTE_PAGE4;
					break;
				case CALIBRATING10_WROTE_PAGE4:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING11_WROTE_PAGE6;
					break;
				case CALIBRATING11_WROTE_PAGE6:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING12_WROTE_PAGE7;
					break;
				case CALIBRATING12_WROTE_PAGE7:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING13_WROTE_PAGE8;
					break;
				case CALIBRATING13_WROTE_PAGE8:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING14_WROTE_PAGE9;
					break;
				case CALIBRATING14_WROTE_PAGE9:
					Log.d("setCalibrationResponse", calibrationState.toString());
					calibrationState = StateCalibration.CALIBRATING15_WROTE_PAGE10;
					break;
				case CALIBRATING15_WROTE_PAGE10:
					Log.d("setCalibrationResponse", calibrationState.toString());
					removeCapturedReadingForSensor();
					calibrationState = StateCalibration.FINISHED_CALIBRATION;
					break;
				default:
					break;
			}
			return true;
		}
	}
	
	private void backupPages() {
        // Without a backup directory nothing is written, and the calibration carries on.
        if (backupDirectory == null) {
                Log.i("CO2", "Cannot backup page data - no writeable sdcard.");
                return;
        }
        // All eight files share one timestamp so one calibration's backup can be found together.
        // Each page is written in its own try, so a failure on one page still lets the others be
        // written.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                        .format(new Date());
        // backup page 3
        String fileName = null;
        try {
                fileName = timestamp + "_pH_Page3.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page3.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page4.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page4.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page6.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page6.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page7.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page7.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page8.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page8.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page9.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page9.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
        try {
                fileName = timestamp + "_pH_Page10.dat";
                File backup = new File(backupDirectory, fileName);
                FileOutputStream output = new FileOutputStream(backup);
                page10.writeToStream(output);
                output.close();
        } catch (IOException e) {
                Log.e("CO2", "Error writing " + fileName);
        }
         try {
                 fileName = timestamp + "_pH_Page13.dat";
                 File backup = new File(backupDirectory, fileName);
                 FileOutputStream output = new FileOutputStream(backup);
                 page13.writeToStream(output);
                 output.close();
         } catch (IOException e) {
                 Log.e("CO2", "Error writing " + fileName);
         }
	}
	
	/* **********************************************************************************************
	 * Calibration assistant, readings
	 * ********************************************************************************************* 
	 */

	@Override
	public CalibrationDialog getCalibrationDialog() {
		CO2CalibrationDialog dialog = new CO2CalibrationDialog(); 
		dialog.setSensor(this);
		return dialog;
	}
	
	@Override
	public ArrayList<Reading> getCalibrationReadings() {
		// Returns battery and the CO2 reading in the preferred unit. The captured marker shows
		// whether all eleven capture files exist, which costs a directory check on each call.
		ArrayList<Reading> readings = new ArrayList<Reading>(6);
		readings.add(batteryReading);
		measurementUnit = preferences.getInt("CO2MeasurementUnit", 0);
		inertialReadings[measurementUnit].setShowCaptured(capturedReadingExists());
		readings.add(inertialReadings[measurementUnit]);
		return readings;
	}
	
	
	
	@Override
	public ArrayList<Reading> getCalibrationDialogReadings() {
		// The readings depend on the dialog step. The process input step gets a snapshot copy of
		// the current value, a new pressure reading built from wCalibrationPressure and the target
		// for the current unit; the one-point step gets live pH and the target pH; the capture
		// step gets the live value and the pressure. Other states get an empty list.
		measurementUnit = preferences.getInt("CO2MeasurementUnit", 0);
		inertialReadings[measurementUnit].setShowCaptured(false);
		ArrayList<Reading> readings;
		switch(calibrationState) {
			case PROCESS_CALIBRATION_REQUEST_INPUT:
				readings = new ArrayList<Reading>(3);
				readings.add(new InertialNumericalReading(inertialReadings[measurementUnit].getValue(),
						inertialReadings[measurementUnit].getTitle(), inertialReadings[measurementUnit].getSubtitle(),
						inertialReadings[measurementUnit].getUnit()));
				readings.add(new NumericalReading(wCalibrationPressure.getValue(), "Calibration Pressure", "mbar", "", false));
				readings.add(numericalReadings[measurementUnit]);			
				break;
			case ONE_POINT_CALIBRATION_REQUEST_INPUT:
				readings = new ArrayList<Reading>(2);
				readings.add(rpH);
				readings.add(wpH);
				break;
			case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
				readings = new ArrayList<Reading>(2);
				readings.add(inertialReadings[measurementUnit]);
				readings.add(wCalibrationPressure);
				break;
			default:
				readings = new ArrayList<Reading>(0);
				break;
		}
		return readings;
	}
	
	// called from calibration dialog to set input readings
	@Override
	public void confirmSetVariables(List<Reading> readings) {
		// Only the first reading is used, as the new value for the current state.
		float newValue = ((NumericalReading) readings.get(0)).getValue();
		// A one-point entry is taken as the target pH, and the page reads start at
		// CALIBRATING0_NOTHING.
		if (calibrationState == StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT) {
			wpH.setValue(newValue);
            calibrationState = StateCalibration.CALIBRATING0_NOTHING;
		} else if (calibrationState == StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) {
			// The process entry is turned into a target pH using upH and temperature from page16
			// and the salinity and HCO3 from page 1. kCO2 takes the temperature in kelvin, and the
			// Henry constant takes it in °C.
			float upH = page16.getUpH();
			float temperature = page16.getTemperature();
			float s = calculateSlope(temperature);
			float kCO2 = calculateKCO2(temperature + 273.15f, page1.getSalinity());
			float kH = calculateHenryConstant(temperature);
			float hCO3 = page1.getHCO3();
			// %CO2 needs the total pressure, taken from wCalibrationPressure, minus the water
			// vapour pressure.
			float guessedPressure = wCalibrationPressure.getValue();
			Log.e("CO2", "INPUT PRESSURE: " + wCalibrationPressure.getValue());
			float vapourWaterPressure = calculateVapourPressureWater(temperature);
			float newPH = 0.0f;
			switch(measurementUnit) { // in which units the inertial reading is displayed
				case 0:
					newPH = fromMbarToPh(upH, s, kCO2, kH, newValue, hCO3);
					wMbar.setValue(newValue); // set value for the unit in which the calibration happened
					break;
				case 1:
					// The mmHg entry is multiplied by 1.332239 before use, so 100 mmHg is passed
					// as about 133.2; hPa is passed unchanged like mbar.
					newPH = fromMbarToPh(upH, s, kCO2, kH, newValue * 1.332239f, hCO3);
					wMmhg.setValue(newValue);
					break;
				case 2:
					newPH = fromMbarToPh(upH, s, kCO2, kH, newValue, hCO3);
					wHPa.setValue(newValue);
					break;
				case 3:
					newPH = fromPercCo2ToPh(upH, s, kCO2, kH, newValue, hCO3, guessedPressure, vapourWaterPressure);
					wPercentageCO2.setValue(newValue);
					break;
				case 4:
					newPH = fromMgLToPh(upH, s, kCO2, newValue, hCO3);
					wMgL.setValue(newValue);
					break;
				// An index outside 0 to 4 leaves newPH at 0, which then becomes the target.
				default:
					break;
			}
			wpH.setValue(newPH);
			// The next measurement reply moves the state on to computing and writing the pages.
			calibrationState = StateCalibration.CALIBRATING_RESUME_PROCESS_CALIBRATION;
		}
	}
	
	/**
	 * The percentage is turned into a partial pressure first: 5 % at 1013 mbar with 62.76 mbar of
	 * vapour gives 5 × 950.24 / 100 ≈ 47.5, the same value calculatePercentageCO2 turns back into
	 * 5 %.
	 */
	private float fromPercCo2ToPh(float upH, float s, float kCO2, float kH, float co2, float hCO3, float p, float vapourWater) {
		return (float) (-(upH / s) - Math.log10(kCO2 * kH * co2 * (p - vapourWater) / (hCO3 * 100.0f)));
	}
	
	/**
	 * The mg/l value is divided by 1000 and by 44.00 and no Henry constant is applied; otherwise
	 * the formula matches fromMbarToPh.
	 */
	private float fromMgLToPh(float upH, float s, float kCO2, float co2, float hCO3) {
		return (float) (-(upH / s) - Math.log10(kCO2 * (((co2 / 1000.0f) / 44.00f)) / hCO3));
	}
	
	/**
	 * With upH 0 and kCO2 × kH × p / hCO3 equal to 1e−7 this returns 7; a larger pressure gives a
	 * lower pH.
	 */
	private float fromMbarToPh(float upH, float s, float kCO2, float kH, float p, float hCO3) {
		// A zero hCO3 makes the quotient infinite, and a zero p makes log10 return negative infinity.
		return (float) (-(upH / s) - Math.log10(kCO2 * kH * p / hCO3));
	}
	
	/**
	 * kCO2 is 10 to the minus pK. At 298.15 K and salinity 0, pK is −14.8435 + 3404.71 / 298.15 +
	 * 0.032786 × 298.15 ≈ 6.351, so kCO2 ≈ 4.46e−7.
	 */
	private float calculateKCO2(float temperature, float salinity) {
		return (float) Math.pow(10.0f, calculatePKCO2(temperature, salinity) * (-1.0f));
	}
	
	/**
	 * Salinity adds F1 × √S + F2 × S to the pK, so salinity 0 leaves the pure-water pK. The
	 * temperature here is in kelvin, as confirmSetVariables passes it.
	 */
	private float calculatePKCO2(float temperature, float salinity) {
		return calculatePKCO2(temperature) + (float)(calculateF1(temperature) * Math.sqrt(salinity)) 
				+ calculateF2(temperature) * salinity;
	}
	
	// store all pages and the pressures in files
	private void captureCurrentReading() {
		
		// get directory 
		String dirName = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
		// The directory name sensorNumber_articleNumber must match in captureCurrentReading,
		// capturedReadingExists and loadPagesFromSavedCalibration, or a saved capture is not
		// found.
		File storageDir = application.getApplicationContext().getDir(dirName, Context.MODE_PRIVATE);
		
		// Hashtable rejects null values, so all eleven page fields must be set before a capture.
		// The keys double as the file names that loadPagesFromSavedCalibration and
		// capturedReadingExists look for.
		Hashtable<String, Page> table = new Hashtable<String,Page>(){{
			put("page3", page3);
			put("page4", page4);
			put("page16", page16);
			put("page0", page0);
			put("page1", page1);
			put("page6", page6);
			put("page7", page7);
			put("page8", page8);
			put("page9", page9);
			put("page10", page10);
			put("page13", page13);
		}};
		
		// Iteration order does not matter because each page has its own file; a failed write is
		// only printed and the loop carries on.
		Enumeration<String> keys = table.keys();
		File file;
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			Page page = table.get(key);
			file = new File(storageDir, key);
			FileOutputStream fs;
			try {
				fs = new FileOutputStream(file);
				fs.write(page.getPageData());
				fs.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// Each pressure is stored as four big-endian bytes, the default ByteBuffer order that
		// getFloat uses when reading it back.
		file = new File(storageDir, "wCalibrationPressure");
		try {
			FileOutputStream fs = new FileOutputStream(file);
			int floatBytes = Float.SIZE / 8;
			ByteBuffer bb = ByteBuffer.allocate(floatBytes);
			bb.putFloat(wCalibrationPressure.getValue());
			fs.write(bb.array());
			fs.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The pressure at capture time is kept so %CO2 can later be recomputed with it.
		file = new File(storageDir, "processPressure");
		try
		{
			FileOutputStream fs = new FileOutputStream(file);
			int floatBytes = Float.SIZE / 8;
			ByteBuffer bb = ByteBuffer.allocate(floatBytes);
			bb.putFloat(pressureValue);
			fs.write(bb.array());
			fs.close();
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the eleven page files are checked, not the two pressure files.
	 */
	@Override
	public boolean capturedReadingExists() {
		// use ID's to reconstruct readings
		String dirName = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
		// getDir creates the directory if it is missing, so this check creates an empty one for a
		// new sensor.
		File storageDir = application.getApplicationContext().getDir(dirName, Context.MODE_PRIVATE);
		
		String[] filenames = new String[]{"page3", "page4", "page16", "page0", "page1", "page6", "page7", "page8", "page9", "page10", "page13"};
		for (int i = 0; i < filenames.length; i++)
		{
			File pageFile = new File(storageDir, filenames[i]);
			if (!pageFile.exists())
				return false;
		}
		return true;
	}
	
	// load individual readings and re-create
	private void loadPagesFromSavedCalibration() throws Page.IncompletePageException, Page.WrongChecksumException, IOException {
		// use ID's to reconstruct readings
		String dirName = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
		File saved_dir = application.getApplicationContext().getDir(dirName, Context.MODE_PRIVATE);

		// One 32-byte buffer is reused for every file, and each page is constructed before the
		// next read refills it. The pressure files fill only the first four bytes, which getFloat
		// reads.
		byte[] buffer = new byte[32];
		
		// load the pages
		FileInputStream fs;
		// A missing file or a bad checksum throws partway through, and the fields loaded before
		// the failure keep their new values.
		fs = new FileInputStream(new File(saved_dir, "page3"));
		fs.read(buffer);
		fs.close();
		page3 = new Page3(buffer);
			
		fs = new FileInputStream(new File(saved_dir, "page4"));
		fs.read(buffer);
		fs.close();
		page4 = new Page4(buffer);
		
		fs = new FileInputStream(new File(saved_dir, "page16"));
		fs.read(buffer);
		fs.close();
		page16 = new Page16(buffer);
		
		fs = new FileInputStream(new File(saved_dir, "page0"));
		fs.read(buffer);
		fs.close();
		page0 = new Page0(buffer);
		
		fs = new FileInputStream(new File(saved_dir, "page1"));
		fs.read(buffer);
		fs.close();
		page1 = new Page1(buffer);
		
		fs = new FileInputStream(new File(saved_dir, "page6"));
		fs.read(buffer);
		fs.close();
		page6 = new Page6(buffer); 
		
		fs = new FileInputStream(new File(saved_dir, "page7"));
		fs.read(buffer);
		fs.close();
		page7 = new Page7(buffer); 
			
		fs = new FileInputStream(new File(saved_dir, "page8"));
		fs.read(buffer);
		fs.close();
		page8 = new Page8(buffer);
		
		fs = new FileInputStream(new File(saved_dir, "page9"));
		fs.read(buffer);
		fs.close();
		page9 = new Page9(buffer); 
		
		fs = new FileInputStream(new File(saved_dir, "page10"));
		fs.read(buffer);
		fs.close();
		page10 = new Page10(buffer); 
		
		fs = new FileInputStream(new File(saved_dir, "page13"));
		fs.read(buffer);
		fs.close();
		page13 = new Page13(buffer); 
		
		Log.d("CO2","wCalibrationPressure");
		fs = new FileInputStream(new File(saved_dir, "wCalibrationPressure"));
		fs.read(buffer);
		fs.close();
		wCalibrationPressure.setValue(ByteBuffer.wrap(buffer).getFloat());
		
		Log.d("CO2","processPressure");
		fs = new FileInputStream(new File(saved_dir, "processPressure"));
		fs.read(buffer);
		fs.close();
		pressureValue = ByteBuffer.wrap(buffer).getFloat();
		
		// Recomputing from the captured page 16 makes the readings show their values at capture
		// time.
		applyPage16();
	}
	
	/**
	 * Computes pH from upH with the slope at the measured temperature, and takes the CO2 value
	 * from page 16 for all five units.
	 */
	@Override
	protected void applyPage16() {
		float T = page16.getTemperature();
		float u = page16.getUpH(); // last upH value read
		float pH1 = page3.getpH1();
		float pH2 = page3.getpH2();
		float v1 = page3.getV1();
		float v2 = page3.getV2();
		float pHIso = page4.getpHIso();
		float s, u0;
		u0 = calculateUOf(pH1, pH2, v1, v2, pHIso);
		if (page3.getT1() == page3.getT2()) {
			s = calculateS(v1, v2, pH1, pH2, page3.getT1(), T);
		} else {
			s = calculateSAlt(v1, v2, pH1, pH2, pHIso, page3.getT1(), page3.getT2(), T);
		}
		float pH = calculatepH(pHIso, u, u0, s);
		
		// mbar is page 16's value; hPa equals it and mmHg is 0.7500638 times it. %CO2 divides by
		// the pressure minus water vapour: 47.5 mbar at 1013 mbar and 37 °C gives 47.5 / 950.24 ×
		// 100 ≈ 5.0.
		float mbar = calculateMbar();
		float mmhg = calculateMmhg(mbar);
		float hpa = calculateHpa(mbar);
		float percentageCO2 = calculatePercentageCO2(mbar, pressureValue, calculateVapourPressureWater(T));
		// mg/l scales by the Henry constant: 47.5 mbar at 25 °C gives 47.5 × 3.186e−5 × 44010 ≈
		// 66.6.
		float mgl = calculateMgL(mbar, calculateHenryConstant(T));
		
		temperatureReading.setValue(T);
		rMbar.setValue(mbar);
		rMmhg.setValue(mmhg);
		rHPa.setValue(hpa);
		rPercentageCO2.setValue(percentageCO2);
		rMgL.setValue(mgl);
		rpH.setValue(pH);
		Log.e("CO2", "PROCESS PRESSURE: " + pressureValue);
		Log.e("CO2", "PH: " + rpH.getValue());
		
		// The stability check runs on the upH voltage, not on the CO2 value. When unstable, the
		// parity of calibrationCount alternates the flag between UNSTABLE and NONE on successive
		// pages.
		boolean range = isStabilityCriteriaMet(u);
		InertialNumericalReading.Stability stability = InertialNumericalReading.Stability.NONE;
		if (range) {
			stability = InertialNumericalReading.Stability.STABLE;
		} else {
			if (calibrationCount % 2 == 1) {
				stability = InertialNumericalReading.Stability.UNSTABLE;
			}
		}
		rMbar.setStability(stability);
		rMmhg.setStability(stability);
		rHPa.setStability(stability);
		rPercentageCO2.setStability(stability);
		rMgL.setStability(stability);
	}
	
	/**
	 * At 25 °C the exponent is 0 and the result is 0.03186 / 1000 = 3.186e−5. Higher temperatures
	 * make the exponent negative and the constant smaller.
	 */
	private float calculateHenryConstant(float temperature) {
		float Tn = 25.0f;
		// number of liters gas per liter liquid, according to Henry's law
		float LliquidPerLgas = 0.03186f; // in [mol/(l * atm)]
		float delDiv = 2380.0f;
		double res = LliquidPerLgas * Math.exp(delDiv * (1.0 / (temperature + 273.15) - 1.0 / (Tn + 273.15))
				* (1 + 0.000135 * Math.pow((temperature + 273.15) - (Tn + 273.15),  2.0)));
		res /= 1000.0;
		return (float) res;
	}
	
	/**
	 * A polynomial in the offset from 20 °C: it returns 23.373 at 20 °C and about 62.76 at 37 °C.
	 */
	private float calculateVapourPressureWater(float temperature) {
		float t = temperature - 20.0f;
		return (float) (23.373f + 1.4478f * t + 0.03926200047135353 * Math.pow(t, 2.0) 
				+ 0.0005965200252830982 * Math.pow(t, 3.0) 
				+ 0.000005378200057748472 * Math.pow(t, 4.0) 
				+ 3.0420000740605246e-08 * Math.pow(t, 5.0));
	}
	
	private float calculateMbar() {
		return page16.getCO2();
	}
	
	@Override
	public void setMeasurementInputReadings(List<Reading> readings) {
	}
	
	@Override
	public void startCalibration(List<Reading> readings, int type) {
		// After the superclass call, the two process-capture states start the pressure input from
		// the current pressureValue.
		super.startCalibration(readings, type);
		if (calibrationState == StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING
				|| calibrationState == StateCalibration.PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS) {
			wCalibrationPressure.setValue(pressureValue);	
		}
	}
	
	@Override
	public void resetToMeasured(boolean lastCalibrationCanceled) {
		// A captured pressure held in pressureValue is dropped here, so %CO2 goes back to using
		// the process pressure.
		pressureValue = processPressure;
		wCalibrationPressure.setValue(processPressure);
		super.resetToMeasured(lastCalibrationCanceled);
	}
	
	private float calculateF1(float temperature) {
		return (float) (-14.3456 / temperature -0.0230848);
	}
	
	private float calculateF2(float temperature) {
		return (float) (0.429955 / temperature + 0.000691881);
	}
	
	private float calculateHpa(float mbar) {
		return (float) (mbar / 1.0);
	}
	
	private float calculateMgL(float mbar, float kH) {
		return mbar * kH * 44.01f * 1000.0f;
	}
	
	private float calculateMmhg(float mbar) {
		return mbar * 0.7500638f;
	}
	
	private float calculatePKCO2(float temperature) {
		return (float) (-14.8435 + 3404.71 / temperature + 0.032786 * temperature);
	}
	
	private float calculatePercentageCO2(float mbar, double totalPressure, float vaporPressureWater) {
		return (float)(mbar / (totalPressure - vaporPressureWater) * 100.0);
	}
	
	private float calculatePh25(float pHiso, float pH0, float t) {
		return pHiso + ((pH0 - pHiso) / 298.15f) * (t + 273.15f);
	}
	
	/**
	 * Rescales the two-point slope from t1 to tComp by the factor 54.2 + 0.1984 × t. That factor
	 * is 59.16 at 25 °C, and equal t1 and tComp leave (v1 − v2) / (pH1 − pH2).
	 */
	private static float calculateS(float v1, float v2, 
			float pH1, float pH2, float t1, float tComp) {
		return (v1 - v2) / ((pH1 - pH2) * (54.2f + 0.1984f * t1)) * (54.2f + 0.1984f * tComp);
	}
	
	/**
	 * Weights each point's distance from pHIso by its absolute temperature and scales the result
	 * to 298.15 K. With equal temperatures it reduces to (v1 − v2) / (pH1 − pH2); with pH1 7, pH2
	 * 4, pHIso 7, v1 0 and v2 177.48 it gives −59.16.
	 */
	private static float calculateSAlt(float v1, float v2, 
			float pH1, float pH2, float pHIso, float t1, float t2, float tComp) {
		return (v1 - v2) * 298.15f
				/ ((t1 + 273.15f) * (pH1 - pHIso) - (t2 + 273.15f) * (pH2 - pHIso));
	}
	
	private static float calculateUOf(float pH1, float pH2, float v1, float v2, float pHIso) {
		// Voltage of the straight line through (pH1, v1) and (pH2, v2) at pH pHIso, so this is
		// the voltage at the isothermal point. pH1 7, v1 0, pH2 4, v2 177.48 and
		// pHIso 7 give 0. Equal pH1 and pH2 divide by zero.
		return (v2 * (pHIso - pH1) - v1 * (pHIso - pH2)) / (pH2 - pH1);
	}
	
	private static float calculatepH(float pHiso, float u, float u0, float s) {
		// u is a voltage here, and u0 is the voltage at pHiso. With pHiso 7, s −59.16, u0 −10
		// and u 0 the result is 7 + 10/−59.16 ≈ 6.83.
		return pHiso + (u - u0) / s; // s: slope
	}
	
	@Override
	public String getRecordingPrefix() {
		return "co2_";
	}
	
	/* **********************************************************************************************
	 * Pages
	 * ********************************************************************************************* 
	 */
	
	public static class Page13 extends Page {
		public Page13(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page13(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		private Page13() {}
		
		/**
		 * DLI is a 16-bit count returned times 24. TTM is returned times 2.4 and truncated, so a
		 * raw 5 gives 12; ACT is returned raw.
		 */
		public int getDliLifetime() {
			return getUnsigned(40, 16) * 24;
		}
		
		public int getTtm() {
			return (int)(getUnsigned(56, 16) * 2.4f);
		}
		
		public int getAct() {
			return getUnsigned(72, 16);
		}
		
		
		/**
		 * Writes the same 16 bits that getAct reads; the checksum must be embedded afterwards, as
		 * the calibration step does.
		 */
		public void setAct(int d) {
			putUnsigned(d, 72, 16);
		}
		
		
		@Override
		protected byte getPageNumber() { return 13; }
	}
	
	public static class Page10 extends Page {
		public Page10(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page10(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		/**
		 * Copies the ten page 4 fields in bits 8 to 119 to the same positions, so page 10 holds
		 * the page 4 data of the newest set.
		 */
		public void rotate(Page4 page4) {
			putUnsigned(page4.getUnsigned(8, 12), 8, 12); // new offset, size
			putUnsigned(page4.getUnsigned(20, 12), 20, 12);
			putUnsigned(page4.getUnsigned(32, 12), 32, 12);
			putUnsigned(page4.getUnsigned(44, 12), 44, 12);
			putUnsigned(page4.getUnsigned(56, 10), 56, 10);
			putUnsigned(page4.getUnsigned(66, 12), 66, 12);
			putUnsigned(page4.getUnsigned(78, 12), 78, 12);
			putUnsigned(page4.getUnsigned(90, 12), 90, 12);
			putUnsigned(page4.getUnsigned(102, 14), 102, 14);
			putUnsigned(page4.getUnsigned(116, 4), 116, 4);
			embedChecksum();
		}
		
		@Override
		public byte getPageNumber() { return 10; }
	}
	
	public static class Page9 extends Page {
		public Page9(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page9(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		/**
		 * Overwrites the buffer with page 3's data from position 0, so page 9 holds the page 3
		 * data of the newest set.
		 */
		public void rotate(Page3 page3) {
			((Buffer) buffer).position(0);
			buffer.put(page3.getPageData());
		}
		
		@Override
		public byte getPageNumber() { return 9; }
	}
	
	public static class Page8 extends Page {
		public Page8(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page8(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}

		/**
		 * Takes page 9's bits 124 to 255 into bits 8 to 139 and page 10's bits 8 to 119 into bits
		 * 140 to 251. Page 8 then holds the upper page 3 part and the page 4 data of the set that
		 * was newest.
		 */
		public void rotate(Page9 page9, Page10 page10) {
			putUnsigned(page9.getUnsigned(124, 14), 8, 14);  // new offset, size
			putUnsigned(page9.getUnsigned(138, 14), 22, 14);
			putUnsigned(page9.getUnsigned(152, 12), 36, 12);
			putUnsigned(page9.getUnsigned(164, 12), 48, 12);
			putUnsigned(page9.getUnsigned(176, 14), 60, 14);
			putUnsigned(page9.getUnsigned(190, 14), 74, 14);
			putUnsigned(page9.getUnsigned(204, 12), 88, 12);
			putUnsigned(page9.getUnsigned(216, 12), 100, 12);
			putUnsigned(page9.getUnsigned(228, 14), 112, 14);
			putUnsigned(page9.getUnsigned(242, 14), 126, 14);
			putUnsigned(page10.getUnsigned(8, 12), 140, 12);
			putUnsigned(page10.getUnsigned(20, 12), 152, 12);
			putUnsigned(page10.getUnsigned(32, 12), 164, 12);
			putUnsigned(page10.getUnsigned(44, 12), 176, 12);
			putUnsigned(page10.getUnsigned(56, 10), 188, 10);
			putUnsigned(page10.getUnsigned(66, 12), 198, 12);
			putUnsigned(page10.getUnsigned(78, 12), 210, 12);
			putUnsigned(page10.getUnsigned(90, 12), 222, 12);
			putUnsigned(page10.getUnsigned(102, 14), 234, 14);
			putUnsigned(page10.getUnsigned(116, 4), 248, 4);
			embedChecksum();
		}
		
		@Override
		public byte getPageNumber() { return 8; }
	}
	
	public static class Page7 extends Page {
		public Page7(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page7(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		
		/**
		 * Copies page 9's bits 8 to 123 into bits 128 to 243, the lower page 3 part of the set
		 * that was newest.
		 */
		public void rotate(Page9 page9) {
			putUnsigned(page9.getUnsigned(8, 16), 128, 16); // new offset, size
			putUnsigned(page9.getUnsigned(24, 12), 144, 12);
			for(int i = 0; i < 8; i++) {
				putUnsigned(page9.getUnsigned(36 + i*7, 7), 156 + i * 7, 7);
			}
			putUnsigned(page9.getUnsigned(92, 24), 212, 24);
			putUnsigned(page9.getUnsigned(116, 4), 236, 4);
			putUnsigned(page9.getUnsigned(120, 4), 240, 4);
			embedChecksum();
		}
		
		/**
		 * Moves page 8's page 4 data from bits 140 to 251 into bits 8 to 119, so it must run
		 * before page 8 is rotated.
		 */
		public void rotate(Page8 page8) {
			putUnsigned(page8.getUnsigned(140, 12), 8, 12); // new offset, size
			putUnsigned(page8.getUnsigned(152, 12), 20, 12);
			putUnsigned(page8.getUnsigned(164, 12), 32, 12);
			putUnsigned(page8.getUnsigned(176, 12), 44, 12);
			putUnsigned(page8.getUnsigned(188, 10), 56, 10);
			putUnsigned(page8.getUnsigned(198, 12), 66, 12);
			putUnsigned(page8.getUnsigned(210, 12), 78, 12);
			putUnsigned(page8.getUnsigned(222, 12), 90, 12);
			putUnsigned(page8.getUnsigned(234, 14), 102, 14);
			putUnsigned(page8.getUnsigned(248, 4), 116, 4);
			embedChecksum();
		}
		
		@Override
		public byte getPageNumber() { return 7; }
	}
	
	
	public static class Page6 extends Page {
		/**
		 * Blank page used as the target of the history rotation.
		 */
		public Page6() {
			super();
		}
		
		public Page6(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page6(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		/**
		 * Fills bits 8 to 123 from page 7's bits 128 to 243 and bits 124 to 255 from page 8's bits
		 * 8 to 139, rebuilding one page 3 layout from its two halves.
		 */
		public void rotate(Page7 page7, Page8 page8) {
			putUnsigned(page7.getUnsigned(128, 16), 8, 16); // new offset, size
			putUnsigned(page7.getUnsigned(144, 12), 24, 12);
			for(int i = 0; i < 8; i++) {
				putUnsigned(page7.getUnsigned(156 + i*7, 7), 36 + i * 7, 7);
			}
			putUnsigned(page7.getUnsigned(212, 24), 92, 24);
			putUnsigned(page7.getUnsigned(236, 4), 116, 4);
			putUnsigned(page7.getUnsigned(240, 4), 120, 4);
			putUnsigned(page8.getUnsigned(8, 14), 124, 14);
			putUnsigned(page8.getUnsigned(22, 14), 138, 14);
			putUnsigned(page8.getUnsigned(36, 12), 152, 12);
			putUnsigned(page8.getUnsigned(48, 12), 164, 12);
			putUnsigned(page8.getUnsigned(60, 14), 176, 14);
			putUnsigned(page8.getUnsigned(74, 14), 190, 14);
			putUnsigned(page8.getUnsigned(88, 12), 204, 12);
			putUnsigned(page8.getUnsigned(100, 12), 216, 12);
			putUnsigned(page8.getUnsigned(112, 14), 228, 14);
			putUnsigned(page8.getUnsigned(126, 14), 242, 14);
			embedChecksum();
		}
		
		@Override
		public byte getPageNumber() { return 6; }
	}
	
	public static class Page4 extends Page {
		public Page4(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
			Log.e("PH", "Page 4 standard");
		}
		
		public Page4(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
			Log.e("PH", "Page 4 standard");
		}
		
		public void setGlassR(float rG) {
			putUnsigned((int)(rG * 2.0f), 32, 12);
		}
		
		public void setRefR(float rref) {
			putUnsigned((int)(rref * 20.0f), 44, 12);
		}
		
		/**
		 * A 14-bit field at 0.0011 per step from −2, covering −2 to about 16.02. Setting 7.0
		 * stores 8181 after truncation, which reads back as 6.9991.
		 */
		public float getpHIso() {
			return -2.0f + getUnsigned(102, 14) * 0.0011f;
		}
		
		public void setpHIso(float pHi) {
			putUnsigned((int)((pHi + 2.0f) / 0.0011f), 102, 14); 	
		}		
		
		/**
		 * Uses the same encoding as page 3's temperatures, 0.1 °C steps from −50 °C, in bits 8 to
		 * 19.
		 */
		public void setT3(float t3) {
			putUnsigned((int)((t3 + 50.0f) * 10.0f), 8, 12);
		}

		
		@Override
		protected byte getPageNumber() { return 4; }
	}
	
	public static class Page3 extends Page {
		
		/**
		 * Logs byte 0 and the signed sum of bytes 1 to 31 for diagnostics; neither changes the
		 * page.
		 */
		public Page3(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
			int checkSumByte = buffer.get(0);
			Log.i("Page3", "checksum = " + checkSumByte);
			
			int sum = 0;
			for (int i = 1; i < 32; i++) {
				sum += buffer.get(i);
			}
			Log.i("Page3", "other sum = " + sum);
			
		}
		
		public Page3(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		/**
		 * Voltages use 0.1 steps from −819.1 in 14 bits, covering −819.1 to 819.2. The setters
		 * truncate, so 177.48 is stored as 9965 and reads back as 177.4.
		 */
		public float getV1() {
			return -819.1f + 0.1f * getUnsigned(138, 14);
		}
		
		public void setV1(float V1) {
			putUnsigned((int)((V1 + 819.1f) * 10.0f), 138, 14);
		}
		
		public float getV2() {
			return -819.1f + 0.1f * getUnsigned(190, 14); 
		}
		
		public void setV2(float V2) {
			putUnsigned((int)((V2 + 819.1f) * 10.0f), 190, 14);
		}
		
		public float getpH1() {
			return -2.0f + getUnsigned(124, 14) * 0.0011f;
		}
		
		public void setpH1(float pH) { 
			putUnsigned((int)((pH + 2.0f) / 0.0011f), 124, 14); 	
		}		
		
		/** in degree celsius */
		public float getT1() {
			// Temperatures use 0.1 °C steps from −50 °C in 12 bits, covering −50 to 359.5 °C; 25
			// °C is stored as 750.
			return -50.0f + getUnsigned(152, 12) * 0.1f;
		}
		
		public void setT1(float T) {
			putUnsigned((int)((T + 50.0f) * 10.0f), 152, 12);
		}
		
		/** in degree celsius */
		public float getT2() {
			return -50.0f + getUnsigned(204, 12) * 0.1f;
		}
		
		
		public void setT2(float T) {
			putUnsigned((int)((T + 50.0f) * 10.0f), 204, 12);
		}
		
		public float getpH2() {
			return -2.0f + getUnsigned(176, 14) * 0.0011f;
		}
		
		public void setpH2(float pH) {
			putUnsigned((int)((pH + 2.0f) / 0.0011f), 176, 14); 	
		}		
		
		public void setpH3(float pH) {
			putUnsigned((int)((pH + 2.0f) / 0.0011f), 228, 14);
		}
		
		public void setV3(float V3) {
			putUnsigned((int)((V3 + 819.1f) * 10.0f), 242, 14);
		}
		
		/**
		 * The day count goes into bits 8 to 23, and the minutes since midnight into bits 24 to 35.
		 */
		public void setCalibrationDay(int days) {
			putUnsigned(days, 8, 16);
		}
		
		public void setMinutesSinceMidnight(int minutesSinceMidnight) {
			putUnsigned(minutesSinceMidnight, 24, 12);
		}
		
		/**
		 * Each character takes 7 bits from bit 36, up to eight characters. A shorter text leaves
		 * the remaining slots as they were, and characters past the eighth are ignored.
		 */
		public void setUserDescription(String desc) { // max 8 ASCII chars
			for (int i = 0; i < Math.min(8, desc.length()); i++) {
				char c = desc.charAt(i);
				putUnsigned((int) c, 36 + i * 7, 7);
			}
		}
		
		/**
		 * The serial number fills 24 bits at bit 92; the mode and point count use the 4-bit fields
		 * at bits 116 and 120.
		 */
		public void setSerialNumber(int serialNumber) {
			putUnsigned(serialNumber, 92, 24);
		}
		
		/** 1 for one-point */
		public void setCalibrationMode(int fixedpoints) {
			putUnsigned(fixedpoints, 116, 4); 
		}
		
		public void setCountPoints(int count) {
			putUnsigned(count, 120, 4);
		}
		
		@Override
		public byte getPageNumber() {
			return 3;
		}
	}
		
	/** Contains the pre-analysed values */
	public static class Page16 extends Page {
		public Page16(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command, false);
		}
		
		public Page16(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, false);
		}
		
		public int getRGlass() {
			return getUnsigned(16, 16);
		}
		
		public int getRRef() {
			return getUnsigned(48, 16);
		}
		
		public float getUGlass() {
			// short should have sign bit (Java lacks unsigned shorts)
			return (short)(getUnsigned(0, 16) & 0xFFFF) * 0.125f;
		}
		
		public float getUOrp() {
			return (short)(getUnsigned(32, 16) & 0xFFFF) * 0.125f;
		}
		
		public float getUpH() {
			// Values are signed 16-bit, so a raw 0xFFF8 becomes −8 and gives −1.0. Temperature
			// counts 0.01 °C, so 3700 is 37.00, and CO2 counts 0.1, so 475 is 47.5.
			return (short)(getUnsigned(64, 16) & 0xFFFF) * 0.125f;
		}
		
		public float getTemperature() {
			return (short)(getUnsigned(80, 16) & 0xFFFF) * 0.01f;
		}
		
		public float getCO2() {
			return (short)(getUnsigned(128, 16) & 0xFFFF) * 0.1f;
		}
		
		@Override
		protected byte getPageNumber() {
			return 16;
		}
	}
	
	public static class Page1 extends Page {
		public Page1(CommandWithPage command) throws IncompletePageException, WrongChecksumException {
			super(command);
		}
		
		public Page1(byte[] data) throws IncompletePageException, WrongChecksumException {
			super(data, true);
		}
		
		/**
		 * The DLI maximum is returned times 24 and the TTM maximum times 2.4, truncated, the same
		 * scaling as the page 13 getters.
		 */
		public int getDliMax() {
			return getUnsigned(214, 10) * 24;
		}
		
		public int getTtmMax() {
			return (int)(getUnsigned(224, 12) * 2.4f);
		}
		
		public int getActMax() {
			return getUnsigned(178, 12);
		}
		
		/**
		 * Salinity is 10 bits at 0.1 per step, up to 102.3; HCO3 is 8 bits at 0.001 per step, up
		 * to 0.255.
		 */
		public float getSalinity() {
			return getUnsigned(152, 10) * 0.1f;
		}
		
		public float getHCO3() {
			return (float) (getUnsigned(162, 8) * 0.001);
		}
		
		@Override
		public byte getPageNumber() {
			return 1;
		}
	}
}
