/*
 * Drives an oxygen sensor that reports oxygen in nine units, medium temperature, lifetime counters
 * (DLI and ACT) and calibration phases. The work runs in three request/response cycles:
 * maintenance (ISM), measurement and calibration. In each cycle a get...Command method wraps an
 * M400 command in a C200, and the matching set...Response method reads the reply. The state enums
 * stateIsm and stateCalibration pick the next request, and replies or UI calls (startCalibration,
 * confirmSetVariables, advanceToNextStep, writeCalToSensor, resetToMeasured) move them on. A
 * captured reading and its pressure are kept as two files in a private per-sensor directory; they
 * are reloaded in the constructor and on every calibration reply.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_RS400Accessory;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.commands.C200;
import com.bravotra.iOne.protocol.m400Commands.M100;
import com.bravotra.iOne.protocol.m400Commands.M112;
import com.bravotra.iOne.protocol.m400Commands.M113;
import com.bravotra.iOne.protocol.m400Commands.M129;
import com.bravotra.iOne.protocol.m400Commands.M131;
import com.bravotra.iOne.protocol.m400Commands.M132;
import com.bravotra.iOne.protocol.m400Commands.M134;
import com.bravotra.iOne.protocol.protocolCommandManager.ProtocolCommandManager;
import com.bravotra.iOne.protocol.readings.InertialNumericalReading;
import com.bravotra.iOne.protocol.readings.NumericalProgressReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.utilities.FileManagement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class ODO extends AbstractSensor {

	public final String TAG = "oDO";
	
	/**
	 * Calibration steps. MEASURING, GETCALTABLE and MEASURED form the idle path. The ONE_POINT,
	 * PROCESS and SCALING groups belong to the three calibration types. The CHECK/VALID states and
	 * WRITE_CALIBRATION_TO_SENSOR follow a write.
	 */
	public enum StateCalibration {
		MEASURING,
		GETCALTABLE,
		MEASURED,
		ONE_POINT_CALIBRATION_CHECK_AND_GET,
		ONE_POINT_CALIBRATION_WRITE,
		PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS,
		PROCESS_CALIBRATION_CHECK_AND_GET,
		PROCESS_CALIBRATION_CAPTURE_READING,
		PROCESS_CALIBRATION_READING_CAPTURED,
		PROCESS_CALIBRATION_WRITE,
		SCALING_CALIBRATION_CHECK_AND_GET,
		SCALING_CALIBRATION_STABILITY_CONFIRMED,
		SCALING_CALIBRATION_WRITE,
		CHECK_CAL_VALIDITY,
		ALTERNATIVE_CHECK_CAL_VALIDITY,
		CALIBRATION_VALID,
		WRITE_CALIBRATION_TO_SENSOR,
		FINISHED_CALIBRATION
	}
	
	// Variables for calibration/measurement
	C200 capturedMeasurement = null;
	/**
	 * Pressure saved with the captured reading; it is 0 when no capture files exist.
	 */
	float capturedPressure = 0;
	/**
	 * Number of most recent M100 phase values whose standard deviation decides the alternative
	 * validity check.
	 */
	int alternativeCheckCount = 10;
	ArrayList<M100> alternativeMeasurements = new ArrayList<M100>();
	/**
	 * Sample taken before lastPhiTrefValue; -100 means nothing has been recorded yet.
	 */
	private float olderValue = -100;

	
	private C200 currentMeasurement;
	private StateCalibration stateCalibration;
	
	/**
	 * Starts at the inherited processPressure. It is overwritten from M113 or processPressure when
	 * the calibration table is read, and its allowed range is 0 to 12000 mbar.
	 */
	private NumericalReading wCalibrationPressure = new NumericalReading(processPressure, "Cal Pressure", "mbar", "mbar", true, 0, 12000);
	private NumericalReading wHumidity = new NumericalReading(100, "Humidity", "0 - 100", "", true, 0, 100);
	/**
	 * Target value for process and scaling writes. Stability polling replaces this object with the
	 * unitReadings entry for the current unit, so its unit and range follow measurementUnit.
	 */
	private NumericalReading wScalingO2Value = new NumericalReading(50, "Process O2 Value", "%air", "", 2, true);
	
	/**
	 * Status byte from M129; bits 1 to 4 mark a calibration out of range.
	 */
	byte calRangeCheckStatus;

	/**
	 * Calibration pressure as last read into the table. resetToMeasured compares the edited
	 * pressure against it.
	 */
	private float sensorPressure;
	/**
	 * Phase from the previous stability sample; -100 means no sample yet, so the next one only
	 * primes the comparison.
	 */
	float lastPhiTrefValue = -100;
	boolean processCalStable = false;
	/**
	 * Largest change in phase between two samples that still counts as stable.
	 */
	final float stabilityTolerance = 0.05f;
	/**
	 * Minimum gap between two stability evaluations; replies that arrive sooner only refresh the
	 * readings.
	 */
	final float minUpdateIntervalMillis = 1000.0f;
	float lastUpdateMillis = 0;
	
	/**
	 * Divides nanoseconds by 1,000,000 as long arithmetic, so fractions of a millisecond are
	 * dropped before the result becomes a float.
	 */
	private static float getTimeMillis() {
	    return System.nanoTime() / (long) 1e6;
	}
	
	// Variables for fallback to start previous calibration state
	StateCalibration fallbackCalibrationState = StateCalibration.ONE_POINT_CALIBRATION_CHECK_AND_GET; 
	/**
	 * The values from here to phiTbcorr100 come from the last accepted M100 and are copied into
	 * each M112 built by createDefaultSetM112.
	 */
	private byte tempUnitCode100;
	private float tm100;
	private float tb100;
	private short lastExtStatus;
	private float phiTbcorr100;
	/**
	 * Set by startDumpingPagesText; the next ISM reply sends the diagnostic text once and clears
	 * it.
	 */
	boolean dumpPending = false;
	/**
	 * Copy of the last M112 write, kept so WRITE_CALIBRATION_TO_SENSOR can send it again with a
	 * different adjustment selector.
	 */
	private M112 lastSentM112;
	/**
	 * Adjustment selector chosen in writeCalToSensor; 0x01 is reported as "adjustment", any other
	 * value as "calibration".
	 */
	byte calSelectedOperation;
	private boolean lastCalibrationCanceled;
	/**
	 * Set to "NONE", "1-POINT" or "SCALING" by startCalibration. "1-POINT" makes the captured
	 * files be deleted once the final M112 reply arrives.
	 */
	private String processCalibrationType = "NONE";

	// Variables for Measurement
	int measurementUnit;
	
	// skip DLI/ACT readings when ISM is not used
	private boolean skipIsmReadings = false; 
	
	// values we track for ISM for this sensor:
	private NumericalProgressReading rDliLifetime;
	private NumericalProgressReading rAct;
	private NumericalReading rPhi0;
	private NumericalReading rPhi100;
	
	// ISM request sequence
	private enum StateIsm { FIRST_REQUEST, SECOND_REQUEST, THIRD_REQUEST };
	
	/**
	 * Position in the three-request ISM rotation. It advances only when the matching reply
	 * arrives, so an unexpected reply makes the same request go out again.
	 */
	private StateIsm stateIsm;
	
	// Measurement Readings
	private NumericalReading rTemperatureMedium;
	private InertialNumericalReading rO2PercAir;
	private InertialNumericalReading rO2PercO2;
	private InertialNumericalReading rO2MgL;
	private InertialNumericalReading rO2UgL;
	private InertialNumericalReading rO2PPM;
	private InertialNumericalReading rO2PPB;
	private InertialNumericalReading rO2Mbar;
	private InertialNumericalReading rO2PPMGas;
	private InertialNumericalReading rO2PercO2Gas;
	/**
	 * Default editable value and allowed range for each unit index, such as 0 to 500 for %air or 0
	 * to 50 for mg/l.
	 */
	Hashtable<Integer, NumericalReading> unitReadings;
	
	
	/**
	 * Until an M131 GET reply arrives, every measurement request is an M131 GET, so the process
	 * parameters are known before they can be written back.
	 */
	boolean firstMeasurementDone;
	private NumericalReading wProcPressure;
	private byte procHumidity;
	private short procSalinity;
	/**
	 * Array order matches the unitReadings keys: index 0 is % air, 2 is mg/l, 8 is % O2 Gas.
	 */
	InertialNumericalReading[] o2Readings;
	/**
	 * Set when the user edits the process pressure; the next measurement request sends an M131
	 * SET.
	 */
	boolean procPressureDirty;
	
	/**
	 * Reads the saved unit, builds all readings and loads any captured reading. The ISM and
	 * calibration machines both start at their first step.
	 */
	public ODO(SensorSpecification sensorSpecifications, File directory, boolean hasIsm, String accessoryName, int sensorNumber, String model, String version, long articleNumber, ISenseApplication application) {
		super(sensorSpecifications, directory, accessoryName, sensorNumber, model, version, articleNumber, application);
		
		measurementUnit = preferences.getInt("ODOMeasurementUnit", 0);
		
		stateIsm = StateIsm.FIRST_REQUEST;
		
		stateCalibration = StateCalibration.MEASURING;
		
		rTemperatureMedium = new NumericalReading(0, "Temperature", "", "°C", 1, false);
		
		rO2PercAir = new InertialNumericalReading(0, "O2 Value","", "% air", 1);
		rO2PercO2 =  new InertialNumericalReading(0, "O2 Value","", "% O2", 1);
		rO2MgL = new InertialNumericalReading(0, "O2 Value","", "mg/l", 1);
		rO2UgL = new InertialNumericalReading(0, "O2 Value","", "ug/l", 1);
		rO2PPM = new InertialNumericalReading(0, "O2 Value","", "ppm", 1);
		rO2PPB = new InertialNumericalReading(0, "O2 Value","", "ppb", 1);
		rO2Mbar = new InertialNumericalReading(0, "O2 Value","", "mbar", 1);
		rO2PPMGas = new InertialNumericalReading(0, "O2 Value","", "ppm Gas", 0);
		rO2PercO2Gas = new InertialNumericalReading(0, "O2 Value","", "% O2 Gas", 1);
		
		rPhi0 = new NumericalReading(0, "Phase 0%", "Last Calibration", "°", 2, false);
		rPhi100 = new NumericalReading(0, "Phase 100%", "Last Calibration", "°", 2, false);
		
		// Provisional DLI and ACT maxima: 500 / 24 in integer arithmetic gives 20 days. An M134
		// reply later replaces them with the sensor's own maxima.
		initializeReadingsWithRanges(500, 500);
		
		wProcPressure = new NumericalReading(processPressure, "Process Pressure", "mbar", "mbar", true, 0, 12000);
		procHumidity = 0;
		procSalinity = 0; 
		o2Readings = new InertialNumericalReading[] { 
				rO2PercAir, rO2PercO2, rO2MgL, rO2UgL, rO2PPM, rO2PPB, rO2Mbar, rO2PPMGas, rO2PercO2Gas };

		// Without ISM, getIsmReadings leaves out DLI and ACT.
		skipIsmReadings = !hasIsm;
		
		procPressureDirty = false;
		firstMeasurementDone = false;
		
		// This depends on sensorNumber and articleNumber, which the superclass
		// constructor sets.
		capturedMeasurement = retrieveCapturedReading();
		capturedPressure = retrieveCapturedPressure();
		// Built last so the unit table exists before any calibration reply reads it.
		initializeCodesForUnits();
	}

	private void initializeCodesForUnits() {
		unitReadings = new Hashtable<Integer, NumericalReading>();
		unitReadings.put(0, new NumericalReading(50, "Process O2 Value","%air", "%air", 2, true, 0, 500));
        unitReadings.put(1, new NumericalReading(50, "Process O2 Value","%O2", "%O2", 2, true, 0, 200));
        unitReadings.put(2, new NumericalReading(10, "Process O2 Value","mg/l", "mg/l", 2, true, 0, 50));
        unitReadings.put(3, new NumericalReading(10000, "Process O2 Value","ug/l", "ug/l", 2, true, 0, 50000));
        unitReadings.put(4, new NumericalReading(10, "Process O2 Value","ppm", "ppm", 2, true, 0, 50));
        unitReadings.put(5, new NumericalReading(10000, "Process O2 Value","ppb", "ppb", 2, true, 0, 50000));
        unitReadings.put(6, new NumericalReading(1013, "Process O2 Value","mbar", "mbar", 2, true, 0, 2000));
        unitReadings.put(7, new NumericalReading(1000, "Process O2 Value","ppm Gas", "ppm Gas", 2, true, 0, 9999));
        unitReadings.put(8, new NumericalReading(100, "Process O2 Value","%O2 Gas", "%O2 Gas", 2, true, 0, 200));
	}

	/**
	 * Both maxima are divided by 24 with integer division, so 500 becomes 20 and any value below
	 * 24 becomes 0.
	 */
	private void initializeReadingsWithRanges(int maxDli, int maxAct) {
		rDliLifetime = new NumericalProgressReading(0, 0, maxDli / 24, "DLI", "Dynamic Lifetime Indicator", "days");
		rAct = new NumericalProgressReading(0, 0, maxAct / 24, "ACT", "Adaptive Calibration Timer", "days");
	}
	
	@Override
	public void forceUnsuccess() {
		successful = false;
	}
	
	// =========================================================
	/*
	 * In-Service Maintenance Functions
	 */
	
	@Override
	public Command getIsmCommand() {
		M400Command command = null;
		
		// Cycles M134 (lifetime maxima), M100 (current counters and status) and M132 (calibration
		// phases). The default branch falls back to the first request.
		switch (stateIsm) {
		case FIRST_REQUEST:
			command = new M134(M400Command.Type.GET);
			break;
		case SECOND_REQUEST:
			command = new M100(M400Command.Type.GET);
			break;
		case THIRD_REQUEST:
			command = new M132(M400Command.Type.GET);
			break;
		default:
			command = new M134(M400Command.Type.GET);
		}
		
		return new C200(command);
	}

	@Override
	public boolean setIsmResponse(Command response) {
		this.successful = true;
		
		if (response instanceof C200) {
			C200 c200 = (C200)response;
			M400Command m400Command = c200.returnM400();
			
			if(m400Command instanceof M134 && stateIsm == StateIsm.FIRST_REQUEST) {
				
				Log.d(TAG, "M134");
				
				M134 m134 = (M134)m400Command;
				
				// Rebuilt rather than updated so that the new maximum applies; the current value
				// is carried over.
				rDliLifetime = new NumericalProgressReading(rDliLifetime.getValue(), 0, m134.getDliMax(), "DLI", "Dynamic Lifetime Indicator", "days");
				rAct = new NumericalProgressReading(rAct.getValue(), 0, m134.getActMax(), "ACT", "Adaptive Calibration Timer", "days");
				
				stateIsm = StateIsm.SECOND_REQUEST;
				
			} else if (m400Command instanceof M100 && stateIsm == StateIsm.SECOND_REQUEST) {
				
				Log.d(TAG, "M100");
				
				M100 m100 = (M100)m400Command;
				
				rDliLifetime.setValue(m100.getDLI());
				rAct.setValue(m100.getACT());
				short extStatus = m100.getExtStatus();
				
				// Bit 2 of the extended status flags the phase-0 reading as an error, and bit 3
				// the phase-100 reading; a cleared bit resets it to NORMAL.
				if((extStatus & (1 << 2)) != 0){
					//phi0	
					rPhi0.setErrorStatus(Reading.ErrorStatus.ERROR);

				} else {
					rPhi0.setErrorStatus(Reading.ErrorStatus.NORMAL);
				}
				if((extStatus & (1 << 3)) != 0){
					//phi100
					rPhi100.setErrorStatus(Reading.ErrorStatus.ERROR);
				} else {
					rPhi100.setErrorStatus(Reading.ErrorStatus.NORMAL);
				}
				
				stateIsm = StateIsm.THIRD_REQUEST;
			} else if (m400Command instanceof M132 && stateIsm == StateIsm.THIRD_REQUEST) {
				
				Log.d(TAG, "M132");
				
				M132 m132 = (M132)m400Command;
				
				rPhi0.setValue(m132.getPhi0Tref());
				rPhi100.setValue(m132.getPhi100Tref());
				
				stateIsm = StateIsm.FIRST_REQUEST;
			}
			
			// For example, with a maximum of 200, a value of 15 gives ERROR (150 < 200), 30 gives
			// WARNING (150 < 200 after the 10x test passes) and 40 gives NORMAL.
			rDliLifetime.setErrorStatus(getIsmStatus(rDliLifetime.getValue(), rDliLifetime.getMaxValue()));
			rAct.setErrorStatus(getIsmStatus(rAct.getValue(), rAct.getMaxValue()));
		}
		
		// The text uses whatever values are current, so a dump requested mid-rotation may mix
		// values from different cycles.
		if(dumpPending) {
			// send diagnostic text for this accessory
	        String body = String.format("AbstractAccessory: %s\n" + 
	        		                    "Identifier AbstractAccessory: %s\n\n" +
	        		                    "Sensor Type: %s\n" +
	        		                    "Article Number: %d\n" +
	        		                    "Serial Number: %d\n\n" +
	        		                    "DLI: %s Days\n" +
	        		                    "ACT: %s Days\n\n" +
	        		                    "Phase 0 (Last Calibration): %s °\n" +
	        		                    "Phase 100 (Last Calibration): %s °\n",
	        		application.getSelectedAccessoryName(), application.getSelectedAccessoryIdentifier(),
	        		specification.name(), articleNumber, sensorNumber,
	        		rDliLifetime.getFormattedValue(), rAct.getFormattedValue(),
	        		rPhi0.getFormattedValue(), rPhi100.getFormattedValue()
	        		);
	        
	        sendDiagnosticEmail(body);
			dumpPending = false;
		}
		return true;
	}

	@Override
	public void startDumpingPagesText() {
		this.dumpPending = true;
	}

	@Override
	public void startDumpingPagesHex() {
		// not implemented in this sensor
	}

	protected void sendDiagnosticEmail(String body) { 
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity.
		Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/octet-stream");
        i.putExtra(Intent.EXTRA_SUBJECT, "J-Box BTLE/Sensor Diagnostic");
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.application.startActivity(i);
	}

	/**
	 * Compares with multiplication instead of division, so a max of 0 yields NORMAL rather than a
	 * division error. Below 10% of max gives ERROR, below 20% gives WARNING.
	 */
	public static Reading.ErrorStatus getIsmStatus(float value, float max) {
		// ERROR if less than 10%
    	if (value * 10.0f < max) {
    		return Reading.ErrorStatus.ERROR;
    	} 
    	// WARNING if less than 20%
    	else if (value * 5.0f < max) {
    		return Reading.ErrorStatus.WARNING;
    	} 
		return Reading.ErrorStatus.NORMAL;
	}
	
	@Override
	public ArrayList<Reading> getIsmReadings() {
		// Order is battery, then DLI and ACT when ISM is available, then the two phases.
		ArrayList<Reading> readings = new ArrayList<Reading>(skipIsmReadings ? 3 : 6);
		
		readings.add(batteryReading);
		
		if (!skipIsmReadings) {
			readings.add(rDliLifetime);
			readings.add(rAct);
		}
		
		readings.add(rPhi0);
		readings.add(rPhi100);
		
		return readings;
	}
	
	/*
	 * END In-Service Maintenance Functions
	 * =========================================================
	 */
	
	
	
	// =========================================================
	/*
	 * Measurement Functions
	 */

	@Override
	public Command getMeasurementCommand() {
		
		// Priority order: an initial M131 GET, then a pending pressure write (never for
		// M100Abstract accessories), and otherwise a routine M100 GET.
		if(!firstMeasurementDone){
			M131 m131get = new M131(M400Command.Type.GET);
			return new C200(m131get);
		}
		
		if(procPressureDirty && 
		   !(application.getSelectedAccessory() instanceof M100Abstract)) {
			// Cleared while the SET is being built, so one edit produces one M131 SET.
			procPressureDirty = false;
			M131 m131set = new M131(M400Command.Type.SET);
			// The short cast drops the fraction, for example 1013.6 becomes 1013; the 0 to 12000
			// input range fits.
			m131set.setProcPressure((short)wProcPressure.getValue());
			m131set.setProcHumidity(procHumidity);
			m131set.setProcSalinity(procSalinity);			
			return new C200(m131set);
		}
		
		M100 m100 = new M100(M400Command.Type.GET);
		return new C200(m100);
	}

	
	/**
	 * All nine units share one stability flag because they come from the same M100.
	 */
	private void setReadingsStability(InertialNumericalReading.Stability stable) {
		rO2PercAir.setStability(stable);
		rO2PercO2.setStability(stable);
		rO2MgL.setStability(stable);
		rO2UgL.setStability(stable);
		rO2PPM.setStability(stable);
		rO2PPB.setStability(stable);
		rO2Mbar.setStability(stable);
		rO2PPMGas.setStability(stable);
		rO2PercO2Gas.setStability(stable);
	}

		
	@Override
	public boolean setMeasurementResponse(Command response) {
		successful = true;
		
		if (response instanceof C200) {
			C200 c200 = (C200)response;
			M400Command m400Command = c200.returnM400();
			
			if(m400Command instanceof M100) {
				M100 m100 = (M100)m400Command;
				this.lastExtStatus  = m100.getExtStatus();

				rTemperatureMedium.setValue(m100.getTempM());
				rO2PercAir.setValue(m100.getO2ValueAir());
				rO2PercO2.setValue(m100.getO2ValuePercentage());
				rO2MgL.setValue(m100.getO2ConcentrationMgL());
				rO2UgL.setValue(m100.getO2ConcentrationUgL());
				rO2PPM.setValue(m100.getO2ConcentrationPPM());
				rO2PPB.setValue(m100.getO2ConcentrationPPB());
				rO2Mbar.setValue(m100.getO2ValueMbar());
				rO2PPMGas.setValue(m100.getO2ValuePPMGas());
				rO2PercO2Gas.setValue(m100.getO2ValuePercentageGas());
				
			} else if (m400Command instanceof M131 && m400Command.getType() == M400Command.Type.GET) {
				M131 m131 = (M131)m400Command;
				
				// For M100Abstract accessories the sensor's stored process pressure is replaced by
				// processPressure.
				if(! (application.getSelectedAccessory() instanceof M100Abstract)) {
					// M100Abstract accessories ignore the sensor's stored pressure and use
					// processPressure instead.
					wProcPressure.setValue(m131.getProcPressure());
				} else {
					wProcPressure.setValue(processPressure);
				}
				procHumidity = m131.getProcHumidity();
				procSalinity = m131.getProcSalinity();
				firstMeasurementDone = true;
				Log.d("ODO", "First Measurement G131 done");
			}
			
			setReadingsStability(isStabilityCriteriaMet() ? InertialNumericalReading.Stability.STABLE : InertialNumericalReading.Stability.UNSTABLE);
		}
		
		return false;
	}

	/**
	 * Stable when the low two status bits are 0 or 2. For example, status 0b0110 has low bits 2,
	 * so it is stable, while 0b0101 has low bits 1, so it is unstable.
	 */
	private boolean isStabilityCriteriaMet() {
		Log.d(TAG,"Last Ext Status: " + Integer.toBinaryString(this.lastExtStatus & 0xFFFF));
		return (this.lastExtStatus & 0x03) == 2 || (this.lastExtStatus & 0x03) == 0;
	}

	@Override
	public ArrayList<Reading> getMeasurementReadings() {
		ArrayList<Reading> readings = new ArrayList<Reading>(4);
		readings.add(batteryReading);
		// add selected o2 measurement unit
		measurementUnit = this.preferences.getInt("ODOMeasurementUnit", 0);
		// don't show captured value in measurement mode
		o2Readings[measurementUnit].setShowCaptured(false);
		readings.add(o2Readings[measurementUnit]);
		readings.add(rTemperatureMedium);
		return readings;
	}
	
	@Override
	public ArrayList<Reading> getMeasurementInputReadings() {
		ArrayList<Reading> inputs = new ArrayList<Reading>(1);
		// No pressure input is offered for M100Abstract accessories, because processPressure
		// supplies that value.
		if(! (application.getSelectedAccessory() instanceof M100Abstract)) {
			inputs.add(wProcPressure);
		}
		return inputs;
	}

	@Override
	public void setMeasurementInputReadings(List<Reading> inputReadings) {
		if(! (application.getSelectedAccessory() instanceof M100Abstract)) {
			// Negative entries are clamped to 0. The dirty flag makes the next
			// getMeasurementCommand send an M131 SET with this pressure and the stored humidity
			// and salinity.
			float newValue = ((NumericalReading)inputReadings.get(0)).getValue();
			if(newValue < 0) {
				newValue = 0;
			}
			wProcPressure.setValue(newValue);
			procPressureDirty = true;
		}
	}

	
	
	
	/*
	 * END Measurement Functions
	 * =========================================================
	 */

	
	// =========================================================
	/*
	 * Calibration Functions
	 */
	
	public boolean isProcessCalStable() {
		return processCalStable;
	}
	
	public String getProcessCalibrationType() {
		return processCalibrationType;
	}
	
	public StateCalibration getStateCalibration() {
		return stateCalibration;
	}
	
	@Override
	public Command getCalibrationCommand() {
		Command command = null;
		// The command depends only on stateCalibration; the transitions happen in
		// setCalibrationResponse and the UI methods. The write states also keep a copy of their
		// M112 for a later resend.
		switch (stateCalibration) {
		case MEASURING:
			M400Command m100 = new M100(M400Command.Type.GET);
			command = new C200(m100);
			break;
		case GETCALTABLE:
			M400Command m113 = new M113(M400Command.Type.GET);
			command = new C200(m113);
			break;
		case MEASURED:
			M400Command m100_2 = new M100(M400Command.Type.GET);
			command = new C200(m100_2);
			break;
		case ONE_POINT_CALIBRATION_CHECK_AND_GET:
			M400Command m100_3 = new M100(M400Command.Type.GET);
			command = new C200(m100_3);
			break;
		case ONE_POINT_CALIBRATION_WRITE:
			M112 setM112 = createDefaultSetM112();
			command = new C200(setM112);
			this.lastSentM112 = new M112(setM112);
			break;
		case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
		case PROCESS_CALIBRATION_CHECK_AND_GET:
		case PROCESS_CALIBRATION_CAPTURE_READING:
		case PROCESS_CALIBRATION_READING_CAPTURED:
			case SCALING_CALIBRATION_CHECK_AND_GET:
		case SCALING_CALIBRATION_STABILITY_CONFIRMED:
			m100 = new M100(M400Command.Type.GET);
			command = new C200(m100);
			break;
		case PROCESS_CALIBRATION_WRITE:
			M112 processM112 = createDefaultSetM112();
			// Selector 4 marks a process write. It sends the user's target value in the selected
			// unit and the pressure saved with the captured reading.
			processM112.setO2CalSelector((byte) 4);
			processM112.setO2ValuePerc(wScalingO2Value.getValue());
			processM112.setO2UnitCode((byte)measurementUnit);
			// take the salinity from the accessory if it provides one
			if(application.getSelectedAccessory() instanceof M100_RS400Accessory) {
				if(((M100_RS400Accessory)application.getSelectedAccessory()).getoDOSalinity() != null) {
					Log.e(TAG,"Set salinity from M100");
					float psu = ((M100_RS400Accessory)application.getSelectedAccessory()).getoDOSalinity();
					Log.e(TAG,"M100 salinity: "+psu);
					// The short cast truncates, for example 35.7 becomes 35.
					processM112.setSalinity((short) psu);
				}
			}
			processM112.setPressure((short)capturedPressure);
			command = new C200(processM112);
			this.lastSentM112 = new M112(processM112);
			break;
		case SCALING_CALIBRATION_WRITE:
			M112 scalingM112 = createDefaultSetM112();
			// Selector 5 marks a scaling write, with adjustment selector 1 instead of the default
			// 3.
			scalingM112.setO2CalSelector((byte) 5);
			scalingM112.setO2ValuePerc(wScalingO2Value.getValue());
			scalingM112.setO2UnitCode((byte)measurementUnit);
			scalingM112.setAdjCalSelector((byte) 1);
			command = new C200(scalingM112);
			this.lastSentM112 = new M112(scalingM112);
			break;
		case CHECK_CAL_VALIDITY:
		case CALIBRATION_VALID:
			// M129 is polled both while checking and after validity is confirmed, so the range
			// status keeps refreshing until the user picks an operation.
			M400Command m129 = new M129(M400Command.Type.GET);
			command = new C200(m129);
			break;
		case ALTERNATIVE_CHECK_CAL_VALIDITY:
			M400Command m100_4 = new M100(M400Command.Type.GET);
			command = new C200(m100_4);
			break;
		case WRITE_CALIBRATION_TO_SENSOR:
			// Reuses the stored object itself, so the new selector stays in lastSentM112. This
			// state needs an earlier write state to have run.
			M112 m112 = this.lastSentM112;
			m112.setAdjCalSelector(this.calSelectedOperation);
			command = new C200(m112);
			break;
		default:
			command = getMeasurementCommand();
		}
		return command;
	}
	
	/**
	 * Every C200 reply reloads the capture files, and M100 replies become currentMeasurement for
	 * captureCurrentReading. The switch then updates readings and moves stateCalibration on. Most
	 * cases return at once. ALTERNATIVE_CHECK_CAL_VALIDITY and WRITE_CALIBRATION_TO_SENSOR reach
	 * the code after the switch, where an M112 reply finishes the calibration.
	 */
	@Override
	public boolean setCalibrationResponse(Command response) {
		boolean deviceStarted = true;
		this.successful = true;
		if (response instanceof C200) {
			C200 c200 = (C200)response;
			M400Command m400Command = c200.returnM400();
			// A C200 with no inner command changes nothing and reports true.
			if (m400Command == null) {
				return deviceStarted;
			}			
			boolean isM100 = (m400Command instanceof M100);
			
			if(isM100) {
				currentMeasurement = c200;
			}
			
			// Reloaded on each reply, so a capture written by captureCurrentReading is seen on the
			// next response.
			capturedMeasurement = retrieveCapturedReading();
			capturedPressure = retrieveCapturedPressure();
			
			switch (stateCalibration) {
				case MEASURING:
					if (isM100) {
						deviceStarted = setMeasurementResponse(response);
						// The first M100 only triggers reading the calibration table.
						stateCalibration = StateCalibration.GETCALTABLE;
					}
					return deviceStarted;
				case GETCALTABLE:
					if(m400Command instanceof M113) {
						M113 m113 = (M113)m400Command;
						// For M100Abstract accessories processPressure replaces the table's
						// pressure. sensorPressure takes the same value, so resetToMeasured sees
						// no edit.
						if (application.getSelectedAccessory() instanceof M100Abstract) {
							wCalibrationPressure.setValue(processPressure);
							sensorPressure = processPressure;
						} else {
							wCalibrationPressure.setValue(m113.getCalPressure());
							sensorPressure = m113.getCalPressure();
						}
						wHumidity.setValue(m113.getCalHumidity());
						stateCalibration = StateCalibration.MEASURED;
					}
					return deviceStarted;
				case MEASURED:
					if (isM100) {
						deviceStarted = setMeasurementResponse(response);
					}
					return deviceStarted;
				case ONE_POINT_CALIBRATION_CHECK_AND_GET:
					if (isM100) {
						M100 m100 = ((M100)m400Command);
						this.lastExtStatus = m100.getExtStatus();
						// Values are taken only when the low two status bits equal 2; other
						// replies are ignored. The state stays put until confirmSetVariables moves
						// it to the write.
						if((this.lastExtStatus & 0x03) == 2) {
							deviceStarted = setMeasurementResponse(response);
							phiTbcorr100 = m100.getPhiTbCorr();  
							tm100 = m100.getTempM();
							tempUnitCode100 = m100.getTempUnitCode();
							tb100 = m100.getTempB();
							fallbackCalibrationState = StateCalibration.ONE_POINT_CALIBRATION_CHECK_AND_GET;
						}
					}
					return deviceStarted;
				case ONE_POINT_CALIBRATION_WRITE:
					if(m400Command instanceof M112) {
						stateCalibration = StateCalibration.CHECK_CAL_VALIDITY;
					}
					return deviceStarted;
				case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
				case PROCESS_CALIBRATION_CHECK_AND_GET:
				case PROCESS_CALIBRATION_CAPTURE_READING:
					case SCALING_CALIBRATION_CHECK_AND_GET:
				case SCALING_CALIBRATION_STABILITY_CONFIRMED:
					if (isM100) {
						float currentTimeMillis = getTimeMillis();
						deviceStarted = setMeasurementResponse(response);
						Log.d(TAG,"M100 arrived");
						// evaluate stability at most once per update interval
						if((currentTimeMillis - this.lastUpdateMillis) >= this.minUpdateIntervalMillis){
							this.lastUpdateMillis = currentTimeMillis;
							M100 m100 = ((M100)m400Command);
							float currentValue = m100.getPhiTrefValue();
						
							Log.d(TAG,"m100 lastValue = "+lastPhiTrefValue);
							Log.d(TAG,"m100 value = "+currentValue);
							// For example, a previous phase of 30.02 and a current one of 30.06
							// differ by 0.04, which is within 0.05, so the reading is stable; a
							// current phase of 30.10 differs by 0.08 and is unstable.
							if(lastPhiTrefValue != -100) {
								if (Math.abs(lastPhiTrefValue - currentValue) <= stabilityTolerance) {
									processCalStable = true;
									Log.d("ODO", "PROCESS CAL STABLE");
								} else {
									processCalStable = false;
									Log.d("ODO", "PROCESS CAL UNSTABLE");
								}
							}
							this.olderValue = lastPhiTrefValue;
							lastPhiTrefValue = currentValue;
						
							// Rebinding to the unit table gives the target value the range of the
							// selected unit. The live O2 value in that unit becomes the suggested
							// value.
							wScalingO2Value = unitReadings.get(measurementUnit);
							wScalingO2Value.setValue(m100.getO2ValueForUnit(unitReadings.get(measurementUnit).getUnit()));
							phiTbcorr100 = m100.getPhiTbCorr();  
							tm100 = m100.getTempM();
							tempUnitCode100 = m100.getTempUnitCode();
							tb100 = m100.getTempB();
						}
						
					}
					return deviceStarted;
				case PROCESS_CALIBRATION_READING_CAPTURED:
					// Uses the stored capture instead of the live reply, so capturedMeasurement
					// must hold an M100 by now. Its temperatures and phase feed the next process
					// write.
					M100 capturedM100 = (M100)capturedMeasurement.returnM400();
					deviceStarted = setMeasurementResponse(capturedMeasurement);
					wCalibrationPressure.setValue(capturedPressure);
					wScalingO2Value.setValue(capturedM100.getO2ValueForUnit(unitReadings.get(measurementUnit).getUnit()));
					phiTbcorr100 = capturedM100.getPhiTbCorr();  
					tm100 = capturedM100.getTempM();
					tempUnitCode100 = capturedM100.getTempUnitCode();
					tb100 = capturedM100.getTempB();
					processCalStable = true;
					// A failed range check returns here, so the user can re-enter the value
					// without capturing again.
					fallbackCalibrationState = StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED;
					return deviceStarted;
				case PROCESS_CALIBRATION_WRITE:
					if(m400Command instanceof M112) {
						Log.d("ODO", "IN PROCESS CALIBRATION WRITE RETURN"); 
						// A preference chooses between the M129 range check and the
						// phase-deviation check. The list is cleared so only samples taken after
						// the write count.
						if(this.preferences.getBoolean("processCalAlternative", false)){
							alternativeMeasurements.clear();
							stateCalibration = StateCalibration.ALTERNATIVE_CHECK_CAL_VALIDITY;
						} else {
							stateCalibration = StateCalibration.CHECK_CAL_VALIDITY;
						}
					}
					return deviceStarted;
				case SCALING_CALIBRATION_WRITE:
					if(m400Command instanceof M112) {
						Log.d("ODO", "IN SCALING CALIBRATION WRITE RETURN");
						// Scaling ends directly, without any validity check.
						stateCalibration = StateCalibration.FINISHED_CALIBRATION;
					}
					return deviceStarted;
				case CHECK_CAL_VALIDITY:
					if(m400Command instanceof M129) {
						M129 m129 = (M129)m400Command;
						calRangeCheckStatus = m129.getCalRangeCheckStatus();
						// Any of bits 1 to 4 sends the flow back to fallbackCalibrationState with
						// a short notice; bit 0 is not tested. For example, status 0x04 falls back
						// and 0x01 passes.
						if((calRangeCheckStatus & (1 << 1)) != 0 ||
								(calRangeCheckStatus & (1 <<2)) != 0 ||
								(calRangeCheckStatus & (1 << 3)) != 0 ||
								(calRangeCheckStatus & (1 << 4)) != 0){
							//check if any error occurred
							Log.e(TAG,"THERE WAS AN ERROR IN CAL VALIDITY CHECK, CALIBRATION OUT OF RANGE");
							stateCalibration = fallbackCalibrationState;
								Toast.makeText(this.application.getApplicationContext(), this.application.getString(R.string.check_validity_failed), Toast.LENGTH_SHORT).show();
							
						} else {
							stateCalibration = StateCalibration.CALIBRATION_VALID;
						}
					}
					return deviceStarted;
				case ALTERNATIVE_CHECK_CAL_VALIDITY:
					if(isM100) {
						M100 m100 = ((M100)m400Command);
						alternativeMeasurements.add(m100);
						Log.d(TAG,"adding to alternative check cal validity array");
						// Window over the latest samples. With 12 samples and a count of 10,
						// startIndex is 2 and indices 2 to 11 are used. The deviation divides by
						// the count (population form). A result of 0.05 or more keeps collecting.
						if(alternativeMeasurements.size() >= alternativeCheckCount){
							// standard deviation of the phase over the latest measurements
							int startIndex = alternativeMeasurements.size() - alternativeCheckCount;
							double sum = 0;
							for(int i = 0; i < alternativeCheckCount; i ++) {
								sum += alternativeMeasurements.get(startIndex + i).getPhiTrefValue();
							}
							double mean = sum / alternativeCheckCount;
							double squaredDiffs = 0;
							for(int i = 0; i < alternativeCheckCount; i ++) {
								squaredDiffs += Math.pow(alternativeMeasurements.get(startIndex + i).getPhiTrefValue() - mean, 2);
							}
							double standardDeviation = Math.sqrt((squaredDiffs / alternativeCheckCount));
							Log.d("oDO", "Alternative check all summed up");
							if(standardDeviation < 0.05) {
								stateCalibration = StateCalibration.CALIBRATION_VALID;
								Log.e(TAG,"Standard deviation is good. Standard deviation = " + standardDeviation);
								break;
							} else {
								Log.e(TAG,"Standard deviation too high. Standard deviation = " + standardDeviation);
							}
							
						}
					}
				case WRITE_CALIBRATION_TO_SENSOR:
					break;
				default:
					return deviceStarted;
			}
			
			// Only an M112 reply finishes here. The captured files are removed only after a
			// process calibration that had a capture.
			if(m400Command instanceof M112) {
				if(this.processCalibrationType.equals("1-POINT") && capturedMeasurement != null) {
					removeCapturedReadingForSensor();
				}
				stateCalibration = StateCalibration.FINISHED_CALIBRATION;
			}
		}
		return deviceStarted;
	}
	
	/**
	 * Phase sample before the latest one, used together with getLastValue; -100 when absent.
	 */
	public float getOlderValue() {
		return this.olderValue;
	}
	
	public float getLastValue() {
		return lastPhiTrefValue;
	}

	@Override
	public ArrayList<Reading> getCalibrationReadings() {
		
		ArrayList<Reading> readings = new ArrayList<Reading>(3);
		// The unit is reread so that the O2 reading shown matches the current preference.
		measurementUnit = application.getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE).getInt("ODOMeasurementUnit", 0);
		readings.add(batteryReading);
		// The captured marker is shown only while both capture files exist.
		o2Readings[measurementUnit].setShowCaptured(capturedReadingExists());
		readings.add(o2Readings[measurementUnit]);
		readings.add(rTemperatureMedium);
		
		return readings; 
	}

	
	@Override
	public ArrayList<Reading> getCalibrationDialogReadings() {
		ArrayList<Reading> dialogReadings = null;
		
		// Builds the dialog contents per step. The process steps show a fresh reading holding the
		// current O2 value under a "Captured" title, plus the saved pressure. wScalingO2Value is
		// retitled for each flow.
		switch (stateCalibration) {
		case PROCESS_CALIBRATION_CHECK_AND_GET:
		case PROCESS_CALIBRATION_READING_CAPTURED:
		case PROCESS_CALIBRATION_WRITE:
			InertialNumericalReading capturedO2 = new InertialNumericalReading(o2Readings[measurementUnit].getValue(), 
					                                                           "Captured " + o2Readings[measurementUnit].getTitle(), 
					                                                           o2Readings[measurementUnit].getSubtitle(), 
					                                                           o2Readings[measurementUnit].getUnit());
			dialogReadings = new ArrayList<Reading>(3);
			dialogReadings.add(capturedO2);
			dialogReadings.add(rTemperatureMedium);
			dialogReadings.add(new NumericalReading(capturedPressure, "Calibration Pressure", wCalibrationPressure.getSubtitle(), wCalibrationPressure.getUnit(), false));
			wScalingO2Value.setTitle("New Process Value");
			dialogReadings.add(wScalingO2Value);
			break;
		case PROCESS_CALIBRATION_CAPTURE_READING:
			dialogReadings = new ArrayList<Reading>(1);
			dialogReadings.add(o2Readings[measurementUnit]);
			dialogReadings.add(wCalibrationPressure);
			break;
		case SCALING_CALIBRATION_CHECK_AND_GET:
		case SCALING_CALIBRATION_STABILITY_CONFIRMED:
		case SCALING_CALIBRATION_WRITE:
			dialogReadings = new ArrayList<Reading>(3);
			dialogReadings.add(o2Readings[measurementUnit]);
			dialogReadings.add(rTemperatureMedium);
			wScalingO2Value.setTitle("Process O2 Value");
			dialogReadings.add(wScalingO2Value);
			break;
		default:
			dialogReadings = new ArrayList<Reading>(4);
			dialogReadings.add(o2Readings[measurementUnit]);
			dialogReadings.add(rTemperatureMedium);
			dialogReadings.add(wCalibrationPressure);
			dialogReadings.add(wHumidity);
			break;
		}
		
		return dialogReadings;
	}
	
	@Override
	public boolean canCalibrate() {
		// Calibration can start only after the table has been read, so wCalibrationPressure and
		// wHumidity hold sensor values.
		return (stateCalibration == StateCalibration.MEASURED);
	}

	@Override
	public boolean isIdle() {
		return (stateCalibration == StateCalibration.MEASURING ||
			    stateCalibration == StateCalibration.GETCALTABLE ||
			    stateCalibration == StateCalibration.MEASURED);
	}
	
	/**
	 * Input order depends on the step: pressure then humidity for one-point, a single target value
	 * for process or scaling, and a pressure alone while capturing. Other states ignore the call.
	 */
	@Override
	public void confirmSetVariables(List<Reading> input) {
		
		if(stateCalibration == StateCalibration.ONE_POINT_CALIBRATION_CHECK_AND_GET) {
			float newPressure = ((NumericalReading)input.get(0)).getValue();
			wCalibrationPressure.setValue(newPressure);
			
			float newHumidity = ((NumericalReading)input.get(1)).getValue();
			wHumidity.setValue(newHumidity);
		
			stateCalibration = StateCalibration.ONE_POINT_CALIBRATION_WRITE;
		} else if (stateCalibration == StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED) {
			float newProcessValue = ((NumericalReading)input.get(0)).getValue();
			wScalingO2Value.setValue(newProcessValue);
			
			stateCalibration = StateCalibration.PROCESS_CALIBRATION_WRITE;
		} else if(stateCalibration == StateCalibration.SCALING_CALIBRATION_STABILITY_CONFIRMED){
			float newProcessValue = ((NumericalReading)input.get(0)).getValue();
			wScalingO2Value.setValue(newProcessValue);
				
			stateCalibration = StateCalibration.SCALING_CALIBRATION_WRITE;
		} else if(stateCalibration == StateCalibration.PROCESS_CALIBRATION_CAPTURE_READING) {
			// Only the pressure changes here; the state stays so the capture can still be taken.
			float newPressure = ((NumericalReading)input.get(0)).getValue();
			wCalibrationPressure.setValue(newPressure);
		}
	}
	

	@Override
	public void advanceToNextStep() {
		switch (stateCalibration) {
		case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
			if(capturedMeasurement == null) {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_CHECK_AND_GET;
			} else {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED;
			}
			break;
		case PROCESS_CALIBRATION_CHECK_AND_GET:
			if(capturedMeasurement == null) {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_CAPTURE_READING;
			} else {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED;
			}
			break;
		case PROCESS_CALIBRATION_CAPTURE_READING:
			stateCalibration = StateCalibration.PROCESS_CALIBRATION_READING_CAPTURED;
			// The capture files must exist by the next reply, because the READING_CAPTURED handler
			// casts capturedMeasurement.
			setMeasurementResponse(capturedMeasurement);
			break;
		case SCALING_CALIBRATION_CHECK_AND_GET:
				stateCalibration = StateCalibration.SCALING_CALIBRATION_STABILITY_CONFIRMED;
			break;
		default:
			return;
		}
	}
	
	@Override
	public boolean lastCalibrationHasBeenCanceled() {
		return this.lastCalibrationCanceled;
	}
	
	/**
	 * If the user changed the pressure, the table is read again to restore it. For example, a
	 * sensor value of 1013 and an edited value of 950 give GETCALTABLE, and the M113 reply resets
	 * the value to 1013.
	 */
	public void resetToMeasured(boolean lastCalibrationCanceled) {
		if(wCalibrationPressure.getValue() != sensorPressure){
			stateCalibration = StateCalibration.GETCALTABLE;
		} else {
			stateCalibration = StateCalibration.MEASURED;
		}
		this.lastCalibrationCanceled = lastCalibrationCanceled;
	}

	@Override
	public CalibrationDialog getCalibrationDialog() {
		ODOCalibrationDialog calibrationDialog = new ODOCalibrationDialog();
		calibrationDialog.setSensor(this);
		return calibrationDialog;
	}
	
	@Override
	public ArrayList<String> getPossibleCalibrations() {
		ArrayList<String> possibleCalibrations = new ArrayList<String>();
		possibleCalibrations.add("1-Point Calibration");
		possibleCalibrations.add("Process Calibration");
		possibleCalibrations.add("Process Scaling");
		return possibleCalibrations;
	}
	
	@Override
	public void startCalibration(List<Reading> inputReadings, int calibrationChoice) {
		if(calibrationChoice == 0){
			stateCalibration = StateCalibration.ONE_POINT_CALIBRATION_CHECK_AND_GET;
			processCalibrationType = "NONE";
		} else if (calibrationChoice == 1) {
			if(capturedReadingExists()) {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS;
			} else {
				stateCalibration = StateCalibration.PROCESS_CALIBRATION_CHECK_AND_GET;
			}
			processCalibrationType = "1-POINT";
		} else if (calibrationChoice == 2){
			stateCalibration = StateCalibration.SCALING_CALIBRATION_CHECK_AND_GET;
			processCalibrationType = "SCALING";
		}
	}

	public void writeCalToSensor(byte selectedOperation) {
		//the last sent M112 is written again with this selector by the next calibration command
		this.calSelectedOperation = selectedOperation;
		stateCalibration = StateCalibration.WRITE_CALIBRATION_TO_SENSOR;
	}

	public String getLastCalibrationSelectedOperation(){
		if(this.calSelectedOperation == 0x01) {
			return "adjustment";
		} else {
			return "calibration";
		}
	}
	
	
	// ==========================================================
	// Helper Functions
	private M112 createDefaultSetM112() {
		M112 m112 = new M112(M400Command.Type.SET);
		SimpleDateFormat sdfDate = new SimpleDateFormat("yy/MM/dd");
		SimpleDateFormat sdfHour = new SimpleDateFormat("HH:mm");
		
		Date now = new Date();
		
		String strDate = sdfDate.format(now);
		String strHour = sdfHour.format(now);
		
		m112.setO2CalSelector((byte) 2);
		m112.setAdjCalSelector((byte) 3);
		m112.setPhi0TbCorr(0);
		m112.setPhi100TbCorr(phiTbcorr100);
		m112.setPhi0TrefCorr(0);
		m112.setPhi100TrefCorr(0);
		m112.setTm0(0);
		m112.setTm100(tm100);
		m112.setTb(tb100);
		m112.setTempUnitCode(tempUnitCode100);
		m112.setO2ValuePerc(100);
		m112.setO2UnitCode((byte)0);
		m112.setCalDate(strDate);
		m112.setCalTime(strHour);
		// Casts truncate, so 1013.7 mbar becomes 1013 and 55.9 % humidity becomes 55; the 0 to 100
		// humidity range fits a byte.
		m112.setPressure((short)wCalibrationPressure.getValue());
		m112.setHumidity((byte)wHumidity.getValue());
		m112.setSalinity((short)0);
		return m112;
	}
	// =========================================================
	/*
	 * Captured reading functions
	 */
	public void captureCurrentReading() {
		// Stores the raw bytes of the last M100 reply and the current calibration pressure in a
		// directory named sensorNumber_articleNumber. currentMeasurement must already be set by an
		// M100 reply. Write errors are only printed, and capturedReadingExists needs both files.
		String sensorIdentifier = sensorNumber + "_" + articleNumber;
		File capturedDir = application.getApplicationContext().getDir(sensorIdentifier, Context.MODE_PRIVATE);
		File capturedReadingFile = new File(capturedDir, "CapturedC200");
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(capturedReadingFile);
			fileOutputStream.write(currentMeasurement.getBuffer());
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			File capturedPressureFile = new File(capturedDir, "wCalibrationPressure");
			FileOutputStream fos = new FileOutputStream(capturedPressureFile);
			// Stored as 4 bytes in ByteBuffer's default big-endian order, which
			// retrieveCapturedPressure reads back the same way.
			fos.write(ByteBuffer.allocate(4).putFloat(wCalibrationPressure.getValue()).array());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when either file is missing, the read fails or the bytes cannot be parsed as a
	 * C200. The file is read with one read call into a fixed-size buffer.
	 */
	private C200 retrieveCapturedReading() {
		if(!capturedReadingExists()){
			return null;
		}
		String sensorIdentifier = sensorNumber + "_" + articleNumber;
		File capturedDir = application.getApplicationContext().getDir(sensorIdentifier, Context.MODE_PRIVATE);
		byte[] byteArray = new byte[107];
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(new File(capturedDir,"CapturedC200"));
			inputStream.read(byteArray);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return new C200(byteArray);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ProtocolCommandManager.UnknownCommandError e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns 0 when the files are missing or unreadable; otherwise it decodes the 4 big-endian
	 * bytes written by captureCurrentReading.
	 */
	private float retrieveCapturedPressure() {
		if(!capturedReadingExists()) {
			return 0.0f;
		}
		String sensorIdentifier = sensorNumber + "_" + articleNumber;
		File capturedDir = application.getApplicationContext().getDir(sensorIdentifier, Context.MODE_PRIVATE);
		byte[] byteArray = new byte[4];
		FileInputStream inputStream;
		try {
			inputStream = new FileInputStream(new File(capturedDir,"wCalibrationPressure"));
			inputStream.read(byteArray);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0.0f;
		} catch (IOException e) {
			e.printStackTrace();
			return 0.0f;
		}
		ByteBuffer wrapped = ByteBuffer.wrap(byteArray); 
		return wrapped.getFloat();
	}

	@Override
	public void removeCapturedReadingForSensor() {
		String sensorIdentifier = sensorNumber + "_" + articleNumber;
		File capturedDir = application.getApplicationContext().getDir(sensorIdentifier, Context.MODE_PRIVATE);
		// Deletes the whole per-sensor directory. capturedPressure keeps its old value until the
		// next reload, which then yields 0.
		FileManagement.deleteRecursive(capturedDir);
		capturedMeasurement = null;
	}
	
	@Override
	public boolean capturedReadingExists() {
		String sensorIdentifier = sensorNumber + "_" + articleNumber;
		File capturedDir = application.getApplicationContext().getDir(sensorIdentifier, Context.MODE_PRIVATE);
		File capturedCalibrationC200 = new File(capturedDir, "CapturedC200");
		File capturedCalibrationC200Pressure = new File(capturedDir, "wCalibrationPressure");
		// Both files are required, so a capture that failed partway counts as absent.
		return capturedCalibrationC200.exists() && capturedCalibrationC200Pressure.exists();
	}
	
	@Override
	public boolean isInProcessCalibration() {
		// True after a process or scaling calibration was started; a one-point calibration sets
		// "NONE".
		return processCalibrationType != "NONE";
	}

	@Override
	public boolean canIsm() {
		return true;
	}

	
	@Override
	public String getRecordingPrefix() {
		return "oDO_";
	}
	
	@Override
	public void setCaptureCalibrationInputReadings(ArrayList<Reading> calibrationInputReadings) {
		/* no-op */
	}

}
