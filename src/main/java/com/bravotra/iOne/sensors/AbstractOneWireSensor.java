/*
 * Base for sensors read through paged commands, driving three state machines from shared fields.
 * Measurement first asks for identity pages 0 and 2 until the subclass sets prerequisitesDone,
 * then reads page 3, page 4, and page 16 repeatedly after that. A page error clears
 * prerequisitesDone and sends requests back to the identity pages. Calibration steps through
 * StateCalibration as startCalibration, advanceToNextStep, captureCurrentReading and
 * resetToMeasured are called. Diagnostic dumps fetch pages 0 to 15 in three requests and share
 * them as a hex file, or share supplied text instead.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandWithPage;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.Page0;
import com.bravotra.iOne.protocol.Page2;
import com.bravotra.iOne.protocol.commands.C100;
import com.bravotra.iOne.protocol.commands.C101;
import com.bravotra.iOne.protocol.readings.NumericalProgressReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.utilities.FileManagement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class AbstractOneWireSensor extends AbstractSensor {
	
	/**
	 * Decides which adjustment page getMeasurementCommand asks for: page 3, then page 4, then page
	 * 16 for both remaining states. setMeasurementResponse moves it forward only after a page is
	 * processed without error.
	 */
	protected enum StateMeasurement {
        NO_ADJUSTMENT,
        PARTIAL_ADJUSTMENT,
        SECOND_PARTIAL_ADJUSTMENT,
        GOT_ALL_PREREQUISITES,
    }

    /**
     * This class moves from MEASURING to a request or capture state in startCalibration, on to
     * CALIBRATING0_NOTHING in captureCurrentReading, and back to MEASURING in resetToMeasured. The
     * other constants are not assigned in this class.
     */
    public enum StateCalibration {
        MEASURING,
        ONE_POINT_CALIBRATION_REQUEST_INPUT,
        PROCESS_CALIBRATION_CAN_CAPTURE_READING,
        PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS, 
        PROCESS_CALIBRATION_REQUEST_INPUT,
        CALIBRATING0_NOTHING,
        CALIBRATING1_PAGE0,
        CALIBRATING2_CALIB_PAGES,
        CALIBRATING_RESUME_PROCESS_CALIBRATION,
        CALIBRATING8_GOT_ALL_PREREQUISITES,
        CALIBRATING9_WROTE_PAGE3,
        CALIBRATING10_WROTE_PAGE4,
        CALIBRATING11_WROTE_PAGE6,
        CALIBRATING12_WROTE_PAGE7,
        CALIBRATING13_WROTE_PAGE8,
        CALIBRATING14_WROTE_PAGE9,
        CALIBRATING15_WROTE_PAGE10,
        FINISHED_CALIBRATION,
    }

	/**
	 * Set through setIdentityPage; while it is null, matchesIdentity accepts any page 0.
	 */
	private Page0 identityPage;
    private Page2 page2;
    /**
     * Once markSensorChanged sets this private flag, getSensorCommand returns null from then on,
     * because nothing in this class clears it.
     */
    private boolean sensorChanged;
    private String TAG = "AbstractOneWireSensor";

    protected StateMeasurement measurementState;
    protected StateCalibration calibrationState;
    
    // DLI, TTM, ACT readings
    protected NumericalProgressReading dliReading = new NumericalProgressReading(0, 0, 41, "DLI", "Dynamic Lifetime Indicator", "days");
    protected NumericalProgressReading ttmReading = new NumericalProgressReading(0, 0, 41, "TTM", "Time to Maintenance", "days");
    protected NumericalProgressReading actReading = new NumericalProgressReading(0, 0, 41, "ACT", "Adaptive Calibration Timer", "days");

    /**
     * setMeasurementResponse copies this into successful right after handleCommandResponse, so the
     * subclass is expected to set it there once the identity pages are handled; forceUnsuccess
     * clears it again.
     */
    protected boolean prerequisitesDone;
    /**
     * True only when startCalibration chose the second entry of getPossibleCalibrations;
     * isInProcessCalibration reports it.
     */
    protected boolean processCalibration = false;
    
    /**
     * captureCurrentReading sets readingCaptured and copies its cancelled argument into
     * capturedReadingFlag.
     */
    protected boolean readingCaptured = false;
    protected boolean capturedReadingFlag = false;
    
    /**
     * When true, getIsmReadings leaves out the DLI, ACT and TTM readings.
     */
    protected boolean simplifiedReadings;
    
    /**
     * Progress of the diagnostic dump; canIsm lets a new dump start only while this is NONE.
     */
    private IsmDumpState state = IsmDumpState.NONE;
    
    /**
     * These start at 0 until a subclass sets them; slope and zero point appear in getIsmReadings,
     * temperature does not.
     */
    protected NumericalReading slopeReading = new NumericalReading(0, "Slope", "Last Calibration", "%", 2, false);                   
    protected NumericalReading zeroPointReading = new NumericalReading(0, "Zero Point", "Last Calibration", "pH", 2, false);
    protected NumericalReading temperatureReading = new NumericalReading(0, "Temperature", "", "°C", 1, false);    
    protected boolean lastCalibrationCanceled;
    protected int calibrationCount;
    protected float[] calibrationValues;
            
	/**
	 * Each DUMPING constant lists the pages one C101 request fetches, sixteen pages across the
	 * three. NONE, DUMPING_TEXT and WRITING get empty arrays from the varargs constructor. The
	 * response to each request is kept in that constant's g101. An enum constant is a single
	 * object for the whole program, so these stored responses are shared by every sensor instance.
	 */
	private enum IsmDumpState {
        NONE,
        DUMPING1(0, 1, 2, 3, 4),
        DUMPING2(5, 6, 7, 8, 9, 10),
        DUMPING3(11, 12, 13, 14, 15),
        DUMPING_TEXT,
        WRITING;

        private int[] pages;
        private C101 g101;

        IsmDumpState(int... pages) {
            this.pages = pages;
        }

        // Hex dump runs NONE -> DUMPING1 -> DUMPING2 -> DUMPING3 -> WRITING -> NONE
        public IsmDumpState advance() {
            switch (this) {
                case NONE:
                    return DUMPING1;
                case DUMPING1:
                    return DUMPING2;
                case DUMPING2:
                    return DUMPING3;
                case DUMPING3:
                    return WRITING;
                // DUMPING_TEXT and WRITING both end up here and return NONE.
                default:
                    return NONE;
            }
        }

        public int[] getPages() {
            return pages;
        }

        public void setG101(C101 g101) {
            this.g101 = g101;
        }

        public C101 getG101() {
            return g101;
        }
    }

    protected AbstractOneWireSensor(SensorSpecification sensorSpecification, File backupDirectory, String
            accessoryName, int sensorNumber, String model, String version, long articleNumber, ISenseApplication
            application) {
        super(sensorSpecification, backupDirectory, accessoryName, sensorNumber, model, version, articleNumber,
                application);
    }
    
    /**
     * Whole days from d1 to d2, truncated toward zero: 36 hours gives 1, and d2 earlier than d1
     * gives a negative count.
     */
    protected static int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000L * 60 * 60 * 24));
    }

    /**
     * Counts whole days from the fixed start date, parsed in the default time zone, up to now; the
     * result stays 0 if parsing throws.
     */
    protected static int daysSince1998() {
        Date toDay = new Date();
        int daysToDate = 0;
        try {
            Date fromDay = new SimpleDateFormat("dd/MM/yyyy").parse("01/01/1998");
            daysToDate = AbstractOneWireSensor.daysBetween(fromDay, toDay);
        } catch (ParseException parseException) {
        }
        return daysToDate;
    }

    /**
     * Minutes since local midnight, seconds dropped: at 13:45:30 the difference is 49,530,000 ms,
     * which gives 825.
     */
    protected static int minutesOfDay() {
        Calendar now = Calendar.getInstance();
        long nowMs = now.getTimeInMillis();
        // Zeroing the time fields moves the same Calendar to today's midnight, so the subtraction
        // below measures time since midnight.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        long todayMs = now.getTimeInMillis();
        long diff = nowMs - todayMs;
        return (int) (diff / (1000 * 60));
    }

    protected void setIdentityPage(Page0 identityPage) {
        this.identityPage = identityPage;
    }

    protected void setPage2(Page2 page2) {
        this.page2 = page2;
    }

    protected Page2 getPage2() {
        return page2;
    }

     
    protected abstract void processPage3(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException;
    
    protected abstract void processPage4(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException;
    
    protected abstract void processPage16(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException;
    
    protected abstract void applyPage16();
    
    protected abstract void handleCommandResponse(Command command);

    
    /**
     * Compares the stored and given page data element by element; until an identity page is
     * stored, every page counts as a match.
     */
    protected boolean matchesIdentity(Page0 page) {
    
        if (identityPage == null)
            return true;
        
        return Arrays.equals(identityPage.getFullPageData(), page.getFullPageData());
    }
    
    /**
     * Requests identity page 0 and page 2 together until the sensor is marked changed, after which
     * no request is made.
     */
    protected Command getSensorCommand() {
    
        if (sensorChanged)
            return null;
        else
            return new C101(new int[] { 0, 2 });
    }

    protected void markSensorChanged() {
        sensorChanged = true;
    }
    
    /**
     * Both calibration dialog hooks return null, so this class supplies no dialog or dialog
     * readings of its own.
     */
    @Override
    public CalibrationDialog getCalibrationDialog() {
    	return null;
    }    
    
    @Override
    public ArrayList<Reading> getCalibrationDialogReadings() {
    	
    	return null;
    } 
	
	/**
	 * Strict comparisons against 10 and 5 times the limit: with limit 2, a value of 25 is ERROR,
	 * 15 is WARNING, and 10 is NORMAL because it is not above 10.
	 */
	public static Reading.ErrorStatus getIsmStatus(float limit, float value) {
    	
		if (10*limit < value) {
			return Reading.ErrorStatus.ERROR;
		}
		
		if (5*limit < value) {
			return Reading.ErrorStatus.WARNING;
		}
		return Reading.ErrorStatus.NORMAL;	
	}
    
    
    /**
     * Jumps straight to DUMPING1 whatever the current state; callers can check canIsm first.
     */
    @Override
    public void startDumpingPagesHex() {
        state = IsmDumpState.DUMPING1;
    }

    /**
     * A text dump sends no page requests: getIsmCommand returns null in this state, and the next
     * handleDumpResponse shares the text.
     */
    @Override
    public void startDumpingPagesText() {
        state = IsmDumpState.DUMPING_TEXT;
    }

    /**
     * Each call sends the current state's pages and advances at once. DUMPING1 sends pages 0 to 4
     * and moves to DUMPING2; the next call sends 5 to 10 and moves to DUMPING3, then 11 to 15 and
     * moves to WRITING. Null is returned only in NONE and DUMPING_TEXT.
     */
    @Override
    public Command getIsmCommand() {
        if (state == IsmDumpState.NONE || state == IsmDumpState.DUMPING_TEXT)
            return null;

        C101 command = new C101(state.getPages());
        state = state.advance();
        return command;
    }

    /**
     * Expects the response to the request getIsmCommand issued last. Because that method has
     * already advanced the state, a response seen in DUMPING2 belongs to the DUMPING1 request, and
     * so on. The response seen in WRITING completes the set and triggers the file write. Returns
     * true when the response was taken as part of a dump, false in NONE and DUMPING1.
     */
    protected boolean handleDumpResponse(Command command, String text) {
        switch (state) {
            case NONE:
                return false;
            case DUMPING1:
                return false;
            case DUMPING2:
                // The cast assumes the response is the C101 that getIsmCommand built for the
                // previous state.
                IsmDumpState.DUMPING1.setG101((C101) command);
                return true;
            case DUMPING3:
                IsmDumpState.DUMPING2.setG101((C101) command);
                return true;
            case WRITING:
                IsmDumpState.DUMPING3.setG101((C101) command);
                // With no hex directory nothing is written, but the break still reaches the
                // advance below, which returns the state to NONE.
                if (hexDirectory == null)
                    break;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                Date now = new Date();

                String filename = null;
                try {
                    // A slash in the accessory name would act as a path separator. Name "A/1"
                    // with sensor 2 ends in "_A_12.hex".
                    filename = sdf.format(now) + "_" + accessoryName.replace('/', '_') + sensorNumber + ".hex";
                    File file = new File(hexDirectory, filename);
                    FileOutputStream out = new FileOutputStream(file);

                    // The file holds pages 0 to 15 in order, each page taken from the response to
                    // the request that fetched it.
                    C101 dump1 = IsmDumpState.DUMPING1.getG101();
                    for (int pageIndex : IsmDumpState.DUMPING1.getPages())
                        out.write(dump1.getPageData(pageIndex));

                    C101 dump2 = IsmDumpState.DUMPING2.getG101();
                    for (int pageIndex : IsmDumpState.DUMPING2.getPages())
                        out.write(dump2.getPageData(pageIndex));

                    C101 dump3 = IsmDumpState.DUMPING3.getG101();
                    for (int pageIndex : IsmDumpState.DUMPING3.getPages())
                        out.write(dump3.getPageData(pageIndex));

                    out.close();

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("application/octet-stream");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ILink/Sensor Diagnostic");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "hex file from sensor probe.");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    // Android requires a new task when startActivity is called from a context that
                    // is not an activity.
                    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    application.startActivity(shareIntent);
                } catch (IOException e) {
                    // On a write error only a log entry is made; the break below still ends the
                    // dump.
                    Log.e("Sensor", "Error writing " + filename);
                }

                break;
            case DUMPING_TEXT:
                // Shares the given text once; the dump is then over.
                state = IsmDumpState.NONE;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/octet-stream");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "ILink/Sensor Diagnostic");
                // The supplied text goes in the message body; the command argument is not used in
                // this case.
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                application.startActivity(shareIntent);
                return true;
            default:
                return false;
        }

        // Only reached after writing the hex dump
        state = state.advance();
        return true;
    }

	@Override
    public boolean canIsm() {
        return state == IsmDumpState.NONE;
    }
	
	/**
	 * The order matters: startCalibration treats selection 0 as the first entry and 1 as the
	 * second.
	 */
	@Override
    public ArrayList<String> getPossibleCalibrations() {
		
		ArrayList<String> calibrations = new ArrayList<String>();
		calibrations.add("1-Point Calibration");
		calibrations.add("Process Calibration");
		return calibrations;
	}
	
	@Override
    public boolean isInProcessCalibration() {
    	
    	return processCalibration;
    }
	
	public StateCalibration getStateCalibration() {
    	
    	return calibrationState;
    }
	
	@Override
	public void forceUnsuccess() {
		// Clearing prerequisitesDone makes getMeasurementCommand fall back to the identity request
		// on its next call.
		successful = false;
		prerequisitesDone = false;
	}
	
	/**
	 * Replaces all three readings with new objects at value 0. Lists already returned by
	 * getIsmReadings keep the old objects. Integer division by 24 truncates, so an input of 100
	 * gives an upper bound of 4.
	 */
	protected void setProgressReadings(int dliIn, int ttmIn, int actIn) {
		
		dliReading = new NumericalProgressReading(0, 0, dliIn/24, "DLI", "Dynamic Lifetime Indicator", "days");
		ttmReading = new NumericalProgressReading(0, 0, ttmIn/24, "TTM", "Time to Maintenance", "days");
		actReading = new NumericalProgressReading(0, 0, actIn/24, "ACT", "Adaptive Calibration Timer", "days");
    }
	
    /**
     * Returns 3 readings in simplified mode and 5 otherwise, always starting with the battery
     * reading. The fields are read at call time, so objects replaced later by setProgressReadings
     * appear only in later lists.
     */
    @Override
    public ArrayList<Reading> getIsmReadings() {
        ArrayList<Reading> readings = new ArrayList<Reading>(simplifiedReadings ? 3 : 6);
        readings.add(batteryReading);
        if(!simplifiedReadings)
        {
            readings.add(dliReading);
            readings.add(actReading);
            readings.add(ttmReading);
        }
        readings.add(slopeReading);
        readings.add(zeroPointReading);
        return readings;
    }

    /**
     * Before the prerequisites are done this returns the identity request, or null once the sensor
     * is marked changed. After that, measurementState must be non-null, because a switch on null
     * throws NullPointerException.
     */
    @Override
    public Command getMeasurementCommand() {
        Command command = null;
        if (!prerequisitesDone) {
            command = getSensorCommand();
        } else {
            switch (measurementState) {
                case NO_ADJUSTMENT:
                    command = new C100(Command.Type.GET);
                    ((C100) command).setPage(3);
                    break;
                case PARTIAL_ADJUSTMENT:
                    command = new C100(Command.Type.GET);
                    ((C100) command).setPage(4);
                    break;
                case SECOND_PARTIAL_ADJUSTMENT:
                case GOT_ALL_PREREQUISITES:
                    command = new C100(Command.Type.GET);
                    ((C100) command).setPage(16);
                    break;
            }
        }
        return command;
    }

    /**
     * Keeps only the low byte of the comstat, so 0x1FF is stored as 0xFF.
     */
    protected void updateBatteryReading(Command command) {
        batteryReading.setValue(command.getComstat() & 0xff);
    }

    // Handles the sensor's response to a measurement request sequence on GET page command
    @Override
    public boolean setMeasurementResponse(Command command) {
        // Every response marks the reading successful and refreshes the battery value first; a
        // later page error reverts this through forceUnsuccess.
        successful = true;
        updateBatteryReading(command);
        boolean processed = false;
        if (!prerequisitesDone) {
            handleCommandResponse(command);
            // Responses before the prerequisites are done count as successful only once the
            // subclass has set prerequisitesDone; processed stays false.
            successful = prerequisitesDone; 
        } else if (command instanceof CommandWithPage) {
            switch (measurementState) {
                case NO_ADJUSTMENT:
                    try {
                        processPage3((CommandWithPage) command);
                        processed = true;
                        measurementState = StateMeasurement.PARTIAL_ADJUSTMENT;
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 3.", e);
                        // measurementState is left unchanged here, so once the identity pages are
                        // handled again, page reading resumes at the page that failed.
                        forceUnsuccess();
                    }
                    break;
                case PARTIAL_ADJUSTMENT:
                    try {
                        processPage4((CommandWithPage) command);
                        processed = true;
                        measurementState = StateMeasurement.SECOND_PARTIAL_ADJUSTMENT;
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page4.");
                        forceUnsuccess();
                    }
                    break;
                case SECOND_PARTIAL_ADJUSTMENT:
                case GOT_ALL_PREREQUISITES:
                    try {
                    	Log.d(TAG, "Page 16 is going to be assigned");
                        processPage16((CommandWithPage) command);
                        // From here on page 16 is read on every cycle; this path leaves processed
                        // false, so only pages 3 and 4 return true.
                        applyPage16();
                        measurementState = StateMeasurement.GOT_ALL_PREREQUISITES;
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 16.");
                        forceUnsuccess();
                    }
                    break;
            }
        }
        return processed;
    }
    
    @Override
    public boolean canCalibrate() {
    	// Also needs bit 6 or bit 7 of the stored comstat byte: 0xC0 passes, 0x3F fails, and the
    	// initial 255 passes.
    	return calibrationState == StateCalibration.MEASURING 
                && measurementState == StateMeasurement.GOT_ALL_PREREQUISITES 
                && (batteryReading.getValue() & 0xc0) != 0;
    }
    
    @Override
    public boolean isIdle() {
    	
    	return calibrationState == StateCalibration.MEASURING;
    }

	@Override
	public void startCalibration(List<Reading> readings, int selection) {
	
		// Selection values other than 0 and 1 change nothing.
		if (selection == 0) {
			
			processCalibration = false;
			calibrationState = StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT;
		}
		else if (selection == 1) {
							
			processCalibration = true;
			// capturedReadingExists decides whether the user is first told that an earlier
			// captured reading exists.
			if (!capturedReadingExists()) {
	    		calibrationState = StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING;
	    	}
	    	else {
	    		calibrationState = StateCalibration.PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS;
	    	}					
		} 
	}
    
	@Override
	public boolean lastCalibrationHasBeenCanceled() {
		
		return lastCalibrationCanceled;
	}
	
    /**
     * Returns to MEASURING, which lets isIdle and canCalibrate succeed again, and records the flag
     * that lastCalibrationHasBeenCanceled reports.
     */
    public void resetToMeasured(boolean _lastCalibrationCanceled) {
    	
    	lastCalibrationCanceled = _lastCalibrationCanceled;
    	calibrationState = StateCalibration.MEASURING;    	
    }
    
    // The reading is the one that has been captured and stored
    public void captureCurrentReading(boolean cancelled) {
    	
    	// Does nothing unless a process calibration is waiting for a capture.
    	if (calibrationState == StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING) {
    		readingCaptured = true;
    		capturedReadingFlag = cancelled;
    		calibrationState = AbstractOneWireSensor.StateCalibration.CALIBRATING0_NOTHING;    		
    	}
    }
        
    @Override
    public void advanceToNextStep() {
    	   
    	// Only the notification step moves on. It checks capturedReadingExists again, since the
    	// reading may have been removed in the meantime: with none left it goes back to capturing,
    	// otherwise it asks for input.
    	switch (calibrationState) {
    	case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
    		if (!capturedReadingExists()) {
    			calibrationState = AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING;
    		}
    		else {
    			calibrationState = AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT;
    		}
    		break;
    	default: 
    		break;
    	}
    }
    
	@Override
	public void removeCapturedReadingForSensor() {
		
		// Sensor 2 with articleNumber 1500 gives "2_1500". getDir creates the directory if it is
		// missing, just before it is deleted.
		String dirName = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File saveDirectory = application.getApplicationContext().getDir(dirName, Context.MODE_PRIVATE);
        
        FileManagement.deleteRecursive(saveDirectory);		
	}

}
