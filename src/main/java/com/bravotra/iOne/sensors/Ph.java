/*
 * Drives a one-wire pH sensor. It turns raw device pages into pH, ORP, temperature and impedance
 * readings, reports wear and calibration health, and runs a one-point or process calibration that
 * rewrites the sensor's calibration pages. Pages 0 and 2 must be read and matched first: until
 * prerequisitesDone is true, every command request falls back to getSensorCommand. The page fields
 * are shared by measurement and calibration. Calibration is a state machine in which
 * getCalibrationCommand builds one request per state and setCalibrationResponse moves to the next
 * state when the reply arrives.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.CommandWithPage;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.Page0;
import com.bravotra.iOne.protocol.Page2;
import com.bravotra.iOne.protocol.PhPage16;
import com.bravotra.iOne.protocol.PhPage4;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class Ph extends AbstractOneWireSensor {

    public final String TAG = "pH";
    /**
     * articleNumber is compared against these article numbers, and a match drops the ORP reading. The
     * array must stay Long[]: Arrays.asList on a primitive long[] would give a one-element list,
     * and contains would never match.
     */
    private Long[] noOrpArticleNumbers = {30389700L, 30389701L, 30389702L,30389703L, 30445258L,30445259L,
            30445260L,30445261L,30445262L,30445263L,30445264L,30445265L,30301405L,30301406L,30301407L,30301402L,30301403L,30301404L};

    // Reading objects
    private InertialNumericalReading rpH;
    /**
     * Known pH that the user enters for calibration. confirmSetVariables stores it, and
     * CALIBRATING8 writes it as the first calibration point. getCalibrationDialogReadings changes
     * its title and subtitle depending on whether a process calibration is running.
     */
    private NumericalReading wpH;
    /**
     * ORP in mV, computed in applyPage16 as page16's raw ORP plus page4's ORP offset.
     * getMeasurementReadings leaves it out for the article numbers listed in noOrpArticleNumbers.
     */
    private InertialNumericalReading rOrp;
    /**
     * Glass impedance corrected to 25°C by calculateGlassResistance. Its error status compares it
     * with the value stored in page4 at the last calibration.
     */
    private NumericalReading rRg;
    /**
     * Reference impedance corrected to 25°C by calculateReferenceResistance. Its status compares
     * it with page4's stored reference value.
     */
    private NumericalReading rRref;

    // Calibration data from sensor looked up on command execution
    protected PhPage4 page4;
    /**
     * Limits page read in the CALIBRATING1_PAGE0 reply. Its ACT limit is copied into page13 at
     * CALIBRATING8. setIsmResponse decodes its own local Page1 and leaves this field as it is.
     */
    private Page1 page1;
    /**
     * Calibration points (voltage, pH and temperature per point). They are filled by processPage3,
     * setIsmResponse or a saved capture, and overwritten with the new points at CALIBRATING8
     * before being written back to the sensor.
     */
    private Page3 page3;
    protected PhPage16 page16;
    /**
     * Pages 6 to 10 are read together in the CALIBRATING2_CALIB_PAGES reply. CALIBRATING8 shifts
     * them: pages 9 and 10 receive the new page 3 and page 4, and older records move down into
     * pages 8, 7 and 6.
     */
    private Page6 page6;
    private Page7 page7;
    private Page8 page8;
    private Page9 page9;
    private Page10 page10;
    /**
     * Wear counters. setIsmResponse reads them through its own local copy; the calibration path
     * fetches this field at CALIBRATING2 and writes it back last, with ACT reset.
     */
    private Page13 page13;
    /**
     * Identity page fetched at CALIBRATING0_NOTHING. Its serial number is copied into page3 during
     * calibration. This field is separate from the local Page0 used in handleCommandResponse.
     */
    private Page0 page0;


    /**
     * Starts in the measuring state with prerequisites pending, so the first request is always
     * getSensorCommand. The constructor leaves each of the ten slots of calibrationValues at 0;
     * isStabilityCriteriaMet uses them as a ring, and calibrationCount is the index of the next
     * slot to write.
     */
    public Ph(SensorSpecification spec, File directory,
              boolean hasIsm, String accessoryName,
              int sensorNumber, String model,
              String version, long articleNumber, ISenseApplication application) {
        super(spec, directory, accessoryName, sensorNumber, model,
                version, articleNumber, application);
        measurementState = StateMeasurement.NO_ADJUSTMENT;
        calibrationState = StateCalibration.MEASURING;

        rpH = new InertialNumericalReading(7.0f, "pH Value", "", "", 2);
        wpH = new NumericalReading(7.0f, "pH Value", "new value", "", true, 0.0f, 14.0f);

        rOrp = new InertialNumericalReading(0.0f, "ORP value", "", "mV", 2);
        // These come from overridable factory methods, so a subclass can change title or unit.
        // Because they run inside this constructor, an override runs before the subclass's own
        // field initializers.
        rRg = createGlassImpedanceReading();
        rRref = createReferenceImpedanceReading();

        calibrationValues = new float[10];
        calibrationCount = 0;

        prerequisitesDone = false;
        simplifiedReadings = !hasIsm;
    }

    /**
     * ERROR is returned outside 5..2000. WARNING is returned when the value is more than 3 times,
     * or less than 0.3 times, the value from the last calibration. Example: with rglassLast 200,
     * 700 gives WARNING (above 600), 300 gives NORMAL and 2500 gives ERROR. With rglassLast 0, any
     * value from 5 to 2000 is above 0 and gives WARNING. Both inputs are logged at error level on
     * every call.
     */
    public Reading.ErrorStatus getRglass25Status(float rglass, float rglassLast) {
        Log.e("PH", "RGLASS = " + rglass);
        Log.e("PH", "RGLASSLAST = " + rglassLast);
        if (rglass > 2000.0f || rglass < 5.0f)  return Reading.ErrorStatus.ERROR;
        if (rglass > 3.0f * rglassLast || rglass < 0.3f * rglassLast)  return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }

    /**
     * Same scheme as the glass check, but with a hard range of 1..150. Example: with rrefLast 20,
     * 70 gives WARNING (above 60), 5 gives WARNING (below 6), 30 gives NORMAL and 160 gives ERROR.
     */
    public Reading.ErrorStatus getRref25Status(float rref, float rrefLast) {
        Log.e("PH", "RREF = " + rref);
        Log.e("PH", "RREFLast = " + rrefLast);

        if (rref > 150.0f || rref < 1.0f)  return Reading.ErrorStatus.ERROR;
        if (rref > 3.0f * rrefLast || rref < rrefLast * 0.3)  return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }

    /**
     * Judges a zero point against the isothermal pH. Example with iso 7.0: 7.4 gives NORMAL, 7.6
     * gives WARNING (more than 0.5 away) and 8.2 gives ERROR (more than 1.0 away). The bounds are
     * strict, so exactly iso+0.5 is still NORMAL.
     */
    public static Reading.ErrorStatus getPhStatus(float pH, float iso) {
        if (pH < iso - 1.0f || pH > iso + 1.0f)  return Reading.ErrorStatus.ERROR;
        if (pH < iso - 0.5f || pH > iso + 0.5f)  return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }

    /**
     * The argument is a slope in percent as returned by calculateSlope, despite the parameter
     * name. ERROR is returned outside 80..103 and WARNING outside 90..102. Example: 101 gives
     * NORMAL, 102.5 gives WARNING and 79 gives ERROR.
     */
    public static Reading.ErrorStatus getSlopeStatus(float pH) {
        if (pH < 80 || pH > 103)  return Reading.ErrorStatus.ERROR;
        if (pH < 90 || pH > 102)  return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }


    protected NumericalReading createGlassImpedanceReading() {
        return new NumericalReading(0.0f, "Glass Impedance", "at 25\u00b0C", "M\u2126", 0, false);
    }

    protected NumericalReading createReferenceImpedanceReading() {
        return new NumericalReading(0.0f, "Reference Impedance", "at 25\u00b0C", "k\u2126", 0, false);
    }

    /**
     * The base class has first claim on the request. If it returns null, the identity pages are
     * requested until they match. After that, a C101 is sent for pages 1, 13, 3 and 4, which are
     * exactly the pages that setIsmResponse parses.
     */
    @Override
    public Command getIsmCommand() {
        Command cmd = super.getIsmCommand();
        if (cmd != null) {
            return cmd;
        } else {
            if (!prerequisitesDone) {
                return getSensorCommand();
            }
            return new C101(new int[]{1, 13, 3, 4});
        }
    }

    /**
     * Expects a C101 carrying pages 0 and 2. If the pages match the sensor identity, they are
     * stored and prerequisitesDone is set. Otherwise markSensorChanged is called and
     * prerequisitesDone stays false. A page error or a non-C101 command is only logged, so the
     * next request asks for the identity pages again.
     */
    @Override
    protected void handleCommandResponse(Command command) {
        try {
            Page0 page0 = new Page0(((C101) command).getPageData(0));
            Page2 page2 = new Page2(((C101) command).getPageData(2));

            if (matchesIdentity(page0)) {
                setIdentityPage(page0);
                setPage2(page2);
                prerequisitesDone = true;
            } else {
                Log.i("sensor", "detected sensor change");
                markSensorChanged();
            }
        } catch (Page.PageException e) {
            Log.e(TAG, "Error while processing pages 0 and 2.");
        } catch (ClassCastException e) {
            Log.e(TAG, "Class cast exception.");
        }
    }

    /**
     * During the identity phase this handles pages 0 and 2 and then reaches the final return false
     * whatever the outcome; successful carries the real result. Afterwards it decodes a C101 with
     * pages 1, 13, 3 and 4. It returns true only when pages 1 and 13 both parsed. A failure on
     * page 3 or 4 clears successful but does not change the return value.
     */
    @Override
    public boolean setIsmResponse(Command command) {
        successful = true;
        updateBatteryReading(command);

        if (!prerequisitesDone) {
            handleCommandResponse(command);
            successful = prerequisitesDone;
        } else if (command instanceof C101) {

            // Set when the limits or wear counters could not be read, so the caller gets false and
            // the progress readings are not taken as fresh.
            boolean emptyOldMeasurements;

            // Load limits
            try {
                // Local page, separate from the page1 field; only the progress limits are taken
                // from it.
                Page1 page1 = new Page1(((C101) command).getPageData(1));
                setProgressReadings(page1.getDliMax(), page1.getTtmMax(), page1.getActMax());
                emptyOldMeasurements = false;
            } catch (Page.PageException e) {
                Log.e(TAG, "Error while processing page 1.", e);
                forceUnsuccess();
                emptyOldMeasurements = true;
            }

            // Load current wear reading data
            try {
                Page13 page13 = new Page13(((C101) command).getPageData(13));

                // Page 13 counters are divided by 24 and rounded before display. Example: 480
                // shows as 20 and 36 shows as 2 (1.5 rounds up).
                dliReading.setValue(Math.round(page13.getDliLifetime() / 24.0));
                dliReading.setErrorStatus(getIsmStatus(dliReading.getValue(), dliReading.getMaxValue()));

                ttmReading.setValue(Math.round(page13.getTtm() / 24.0));
                ttmReading.setErrorStatus(getIsmStatus(ttmReading.getValue(), ttmReading.getMaxValue()));

                actReading.setValue(Math.round(page13.getAct() / 24.0));
                actReading.setErrorStatus(getIsmStatus(actReading.getValue(), actReading.getMaxValue()));
            } catch (Page.PageException e) {
                Log.e(TAG, "Error while processing page 13.", e);
                forceUnsuccess();
                emptyOldMeasurements = true;
            }

            // Load calibration points
            try {
                // Stored into the field, so later slope and zero point calculations, applyPage16
                // and calibration all use this page.
                page3 = new Page3(((C101) command).getPageData(3));
            } catch (Page.PageException e) {
                Log.e(TAG, "Error while processing page 3.", e);
                forceUnsuccess();
            }

            // Load zero point data
            try {
                // Slope and zero point need both page3 and page4. If page 3 failed above, page3
                // still holds its earlier value and is used as is.
                page4 = getPage4FromBuffer(((C101) command).getPageData(4));
                slopeReading.setValue(calculateSlope(page3, page4));
                slopeReading.setErrorStatus(getSlopeStatus(slopeReading.getValue()));

                zeroPointReading.setValue(calculatepH(page3, page4));
                zeroPointReading.setErrorStatus(getPhStatus(zeroPointReading.getValue(), page4.getpHIso()));

            } catch (Page.PageException e) {
                Log.e(TAG, "Error while processing page 4.", e);
                forceUnsuccess();
            }

            // The summary text is handed to handleDumpResponse together with the command. The "%%"
            // in the format prints a literal percent sign after the slope.
            String history = String.format("AbstractAccessory: %s\nIdentifier AbstractAccessory: %s\n\nSensor Type: %s\nArticle Number: %d\nSerial Number: %d\n\nDLI: %s Days\nACT: %s Days\nTTM: %s Days\n\nSlope: %s %%\nOffset: %s pH\n",
                    application.getSelectedAccessoryName(), application.getSelectedAccessoryIdentifier(),
                    getPage2().getSensorKind(), articleNumber, sensorNumber, dliReading.getFormattedValue(), actReading.getFormattedValue(),
                    ttmReading.getFormattedValue(), slopeReading.getFormattedValue(), zeroPointReading.getFormattedValue());

            handleDumpResponse(command,history);

            return !emptyOldMeasurements;

        } else {
            return false;
        }


        // Reached only from the identity branch, which returns false whether or not identity
        // succeeded.
        return false;
    }

    /**
     * Computes the slope at 25°C and expresses it as a percentage of 59.16, which is exactly the
     * 25°C scale factor 0.1984*25+54.2 used in calculateS. Example: V1 177.48 at pH 4 and V2 0 at
     * pH 7, both at 25°C, give (177.48/(3*59.16))*59.16 = 59.16, so the result is 100.
     */
    public static float calculateSlope(Page3 page3, PhPage4 page4) {
        float pH1 = page3.getpH1();
        float pH2 = page3.getpH2();
        float v1 = page3.getV1();
        float v2 = page3.getV2();
        float pHIso = page4.getpHIso();

        float slope100;
        float t25 = 25.0f; // temperature = 25C
        // Exact float comparison. Both temperatures are decoded from the same 12-bit scale, so
        // identical raw values always compare equal. When the temperatures are equal, both
        // formulas give the same value.
        if (page3.getT1() == page3.getT2()) {
            float temperature = page3.getT1();
            float slope25C = calculateS(v1, v2, pH1, pH2, temperature, t25);
            slope100 = slope25C / 59.16f * 100.0f;
        } else {
            float t1 = page3.getT1();
            float t2 = page3.getT2();
            float slope25C = calculateSAlt(v1, v2, pH1, pH2, pHIso, t1, t2, t25);
            slope100 = slope25C / 59.16f * 100.0f;
        }
        return slope100;
    }

    /**
     * Zero point, meaning the pH at which the raw voltage is 0. The call passes 0 as the measured
     * voltage and u as the offset, so the result is pHIso + u/slope. Example: pHIso 7, u 5.916 and
     * slope 59.16 give 7.1.
     */
    public static float calculatepH(Page3 page3, PhPage4 page4) {
        float pH1 = page3.getpH1();
        float pH2 = page3.getpH2();
        float v1 = page3.getV1();
        float v2 = page3.getV2();
        float pHIso = page4.getpHIso();

        float offset = 0.0f;

        float u = calculateUOf(pH1, pH2, v1, v2, pHIso);
        float slope;
        if (page3.getT1() == page3.getT2()) {
            float t25 = 25.0f;
            float temperature = page3.getT1();
            slope = calculateS(v1, v2, pH1, pH2, temperature, t25);
        } else {
            float t25 = 25.0f;
            float t1 = page3.getT1();
            float t2 = page3.getT2();
            slope = calculateSAlt(v1, v2, pH1, pH2, pHIso, t1, t2, t25);
        }
        return calculatepH(pHIso, offset, u, slope);
    }

    /**
     * Writes the newest value into the ring, advances the index (9 wraps to 0), then checks
     * whether all ten slots lie within 0.8 of each other. Slots that have not yet been written are
     * still 0. After construction, a steady reading of 150 is therefore not stable until ten
     * samples have replaced every zero.
     */
    private boolean isStabilityCriteriaMet(float currentReading) {
        calibrationValues[calibrationCount] = currentReading;
        calibrationCount = (calibrationCount + 1) % calibrationValues.length;

        float min = calibrationValues[0];
        float max = calibrationValues[0];
        for (int i = 0; i < calibrationValues.length; i++) {
            if (calibrationValues[i] < min) {
                min = calibrationValues[i];
            }
            if (calibrationValues[i] > max) {
                max = calibrationValues[i];
            }
        }
        float maxGap = 0.8f;
        return max - min <= maxGap;
    }

    /**
     * Overrides that store the raw replies for pages 4, 3 and 16. Pages 4 and 16 go through the
     * factory methods so that a subclass layout applies. applyPage16 and CALIBRATING8 read these
     * fields.
     */
    @Override
    protected void processPage4(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
        page4 = getPage4FromCommand(command);
    }

    @Override
    protected void processPage3(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
        page3 = new Page3(command);
    }

    @Override
    protected void processPage16(CommandWithPage command) throws Page.IncompletePageException, Page.WrongChecksumException {
        page16 = getPage16FromCommand(command);
    }

    /**
     * Order: battery, pH, ORP (unless excluded), temperature, glass and reference impedance. The
     * check boxes articleNumber into a Long, and Long.equals then compares the numeric values.
     */
    @Override
    public ArrayList<Reading> getMeasurementReadings() {
        ArrayList<Reading> result = new ArrayList<Reading>(5);
        result.add(batteryReading);
        result.add(rpH);
        if(!Arrays.asList(noOrpArticleNumbers).contains(articleNumber))result.add(rOrp);
        result.add(temperatureReading);
        result.add(rRg);
        result.add(rRref);
        return result;
    }

    @Override
    public ArrayList<Reading> getMeasurementInputReadings() {
        return new ArrayList<Reading>(0);
    }

    /**
     * Returns the identity request until the prerequisites are met. After that it returns one
     * request per calibration state: reads for states 0 to 2, the calculation and page 3 write at
     * state 8, and then one page write per state from 9 to 15.
     */
    @Override
    public Command getCalibrationCommand() {
        Command cmd = null;
        C100 pageCommand;
        if (!prerequisitesDone) {
            return getSensorCommand();
        }
        // States that wait for the user or are idle keep sending the measurement command, so
        // readings stay live while the dialog is open.
        switch (calibrationState) {
            case MEASURING:
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
            case FINISHED_CALIBRATION:
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
            case PROCESS_CALIBRATION_REQUEST_INPUT:
                Log.d("getCalibrationCommand", calibrationState.toString());
                cmd = getMeasurementCommand();
                break;

            case CALIBRATING0_NOTHING:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.GET);
                cmd = pageCommand;
                pageCommand.setPage(0);
                break;

            case CALIBRATING1_PAGE0:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.GET);
                cmd = pageCommand;
                pageCommand.setPage(1);
                break;

            // A single measurement round trip. Its reply moves the state to CALIBRATING8, where
            // the saved pages are loaded and the new calibration is computed.
            case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                cmd = getMeasurementCommand();
                break;

            case CALIBRATING2_CALIB_PAGES:
                Log.d("getCalibrationCommand", calibrationState.toString());
                // The history pages and page 13 are fetched in one request. The reply handler
                // parses each of them and backs them up before anything is changed.
                cmd = new C101(new int[]{6, 7, 8, 9, 10, 13});
                break;

            // Needs page3, page4 and page16 from measurement or a saved capture, page0 and page1
            // from states 0 and 1, and pages 6 to 10 and 13 from state 2.
            case CALIBRATING8_GOT_ALL_PREREQUISITES:
                // new calibration

                // ------------------------ READ VALUES ------------------------

                if (processCalibration) {
                    // This only logs. If files are missing, the load below throws
                    // FileNotFoundException (an IOException), and the calibration is cancelled.
                    if(!capturedReadingExists()) Log.e("PH CALIBRATION", "CAPTURED READING DOES NOT EXIST IN PROCESS CALIBRATION");

                    // In process calibration the saved pages replace the live ones, so the
                    // calculation below uses the captured page 16. If loading fails, the
                    // calibration is canceled and nothing is written.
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
                float temperature = page16.getTemperature();
                float upH = page16.getUpH();
                float pH1 = page3.getpH1();
                float pH2 = page3.getpH2();
                float v1 = page3.getV1();
                float v2 = page3.getV2();
                float pHIso = page4.getpHIso();
                float t1 = page3.getT1();
                float t2 = page3.getT2();

                // ------------------------------------------

                float u = calculateUOf(pH1, pH2, v1, v2, pHIso);
                // s is the slope at the measurement temperature.
                float s = calculateSAlt(v1, v2, pH1, pH2, pHIso, t1, t2, temperature);

                // The second point lies 2 pH units from the entered value, towards pH 7
                float oldPHValue = wpH.getValue();
                // The second point is 2 pH units towards 7. Example: entered 4.0 gives 6.0,
                // entered 9.0 gives 7.0, and entered exactly 7.0 gives 5.0.
                float newPHValue;
                if (oldPHValue < 7) {
                    newPHValue = oldPHValue + 2.0f;
                } else {
                    newPHValue = oldPHValue - 2.0f;
                }
                // Moving 2 pH units shifts the voltage by 2*s. Example: entered pH 4.0, upH 170
                // and s 59.16 give newV2 = 170 - 118.32 = 51.68.
                float newV2;
                if (oldPHValue < 7) {
                    newV2 = upH - 2.0f * s;   // V2
                } else {
                    newV2 = 2.0f * s + upH;   // V2
                }

                // Recomputes the slope from the two new points. All three temperatures are equal,
                // so the denominator is (pH2-pH1)*k and s2 equals s apart from rounding. The value
                // is only logged.
                float s2 = calculateSAlt(upH,newV2, oldPHValue, newPHValue, pHIso, temperature, temperature, temperature);
                Log.e("calib", String.format("V1 = %f V2 = %f newV1 = %f, newV2 = %f, s = %f, newS = %f",v1,v2,upH,newV2,s,s2));


                // Point 1 is the live raw voltage with the entered pH at the current temperature.
                // Points 2 and 3 are the derived point. The setters truncate to their fixed
                // scales, so the stored values can be slightly below the ones computed here.
                page3.setV1(upH);
                page3.setpH1(oldPHValue);
                page3.setT1(temperature);
                page3.setV2(newV2);
                page3.setpH2(newPHValue);
                page3.setT2(temperature);
                page3.setV3(newV2);
                page3.setpH3(newPHValue);

                // The impedances stored here are page16's raw values, not the 25°C-corrected ones.
                // Later measurements compare their corrected values against these.
                page4.setT3(temperature);

                page4.setGlassR(page16.getRGlass());
                page4.setRefR(page16.getRRef());


                // The checksum must come after the last page4 change, and before page10 copies
                // page4 and the page is written.
                page4.embedChecksum();

                // calibrationDay is the day count from a fixed reference date. If parsing fails,
                // the exception is swallowed and the field keeps its previous value.
                Date currentDate = new Date();

                try {
                    SimpleDateFormat sfd = new SimpleDateFormat("dd/MM/yyyy");
                    Date refDate = sfd.parse("01/01/1998");
                    int calibrationDay = daysBetween(refDate, currentDate);
                    page3.setCalibrationDay(calibrationDay);
                } catch (ParseException e) {
                }

                // Zeroing the time fields gives local midnight, and the difference is converted to
                // whole minutes. Example: 14:30:45 gives 870. The largest value, 1439, fits the
                // 12-bit field.
                Calendar cal = Calendar.getInstance();
                long currentMillis = cal.getTimeInMillis();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                long endCal = cal.getTimeInMillis();
                long delta = currentMillis - endCal;
                int minutesSinceMidnight = (int) (delta / (1000 * 60));
                page3.setMinutesSinceMidnight(minutesSinceMidnight);

                // The serial number comes from page0, which was read at CALIBRATING0. The
                // description has exactly 8 characters, the most setUserDescription stores.
                page3.setCalibrationMode(1);
                page3.setSerialNumber(page0.getSerialNumber());
                page3.setUserDescription("iMobileA");
                page3.setCountPoints(0);
                // page3 must be complete with its checksum before page9.rotate copies its whole
                // data below.
                page3.embedChecksum();

                // The order matters because each rotate reads its sources before they are
                // overwritten. page6 (a blank page) takes the older record from page7 and page8.
                // page7 then takes part of page8, then page9's header. page8 takes the rest of
                // page9 and page10. Finally page9 and page10 receive the new page3 and page4. The
                // oldest record, formerly in page6 and page7's lower part, is dropped.
                page6 = new Page6();
                page6.rotate(page7, page8);
                page7.rotate(page8);
                page7.rotate(page9);
                page8.rotate(page9, page10);
                page9.rotate(page3);
                page10.rotate(page4);

                // Sets the ACT counter to the ACT limit from page1 and re-checksums before page 13
                // is written last.
                page13.setAct(page1.getActMax());
                page13.embedChecksum();

                // First write. Its reply moves the state to CALIBRATING9, which writes page 4.
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(3);
                pageCommand.setData(page3.getPageData());
                break;

            // Pages 4, 6, 7, 8, 9, 10 and 13 are each written in their own state.
            // setCalibrationResponse advances one state per reply, so the write order is fixed.
            case CALIBRATING9_WROTE_PAGE3:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(4);
                pageCommand.setData(page4.getPageData());
                break;

            case CALIBRATING10_WROTE_PAGE4:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(6);
                pageCommand.setData(page6.getPageData());
                break;

            case CALIBRATING11_WROTE_PAGE6:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(7);
                pageCommand.setData(page7.getPageData());
                break;

            case CALIBRATING12_WROTE_PAGE7:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(8);
                pageCommand.setData(page8.getPageData());
                break;

            case CALIBRATING13_WROTE_PAGE8:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(9);
                pageCommand.setData(page9.getPageData());
                break;

            case CALIBRATING14_WROTE_PAGE9:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(10);
                pageCommand.setData(page10.getPageData());
                break;

            case CALIBRATING15_WROTE_PAGE10:
                Log.d("getCalibrationCommand", calibrationState.toString());
                pageCommand = new C100(Command.Type.SET);
                cmd = pageCommand;
                pageCommand.setPage(13);
                pageCommand.setData(page13.getPageData());
                break;
            // Any state not named above gets no command.
            default:
                cmd = null;
                break;
        }
        return cmd;
    }

    /**
     * Returns true except when a measurement-type state hands the reply to setMeasurementResponse.
     * Identity handling runs only for a C101 reply; any other reply during the identity phase goes
     * through the switch.
     */
    @Override
    public boolean setCalibrationResponse(Command command) {
        successful = true;
        updateBatteryReading(command);

        if (!prerequisitesDone && command instanceof C101) {
            handleCommandResponse(command);
            successful = prerequisitesDone;
            return true;
        }

        switch (calibrationState) {
            case MEASURING:
            case FINISHED_CALIBRATION:
            case ONE_POINT_CALIBRATION_REQUEST_INPUT:
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
            case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
                Log.d("setCalibrationResponse", calibrationState.toString());
                return setMeasurementResponse(command);

            // The reply content is not checked. Any reply moves on to the calculation state.
            case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
                break;

            // Loading the saved pages also runs applyPage16, so rpH shows the captured value in
            // the dialog. Errors are only printed and the state stays the same, so the load is
            // tried again on the next reply.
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

            // Replies that are not page commands are ignored, and the state stays, so the same
            // page 0 request is sent again. The same applies at CALIBRATING1.
            case CALIBRATING0_NOTHING:
                if (command instanceof CommandWithPage) {
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page0 = new Page0((CommandWithPage) command);
                        calibrationState = StateCalibration.CALIBRATING1_PAGE0;
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 0.", e);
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
                        Log.e(TAG, "Error while processing page 1.");
                        forceUnsuccess();
                    }
                }
                break;

            // Each page is parsed in its own try, so every failure is logged. Any failure clears
            // successful, the state stays, and the whole C101 request is repeated.
            case CALIBRATING2_CALIB_PAGES:
                if (command instanceof C101) {
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page6 = new Page6(((C101) command).getPageData(6));
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 6.");
                        forceUnsuccess();
                    }
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page7 = new Page7(((C101) command).getPageData(7));
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 7.");
                        forceUnsuccess();
                    }
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page8 = new Page8(((C101) command).getPageData(8));
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Incomplete page while processing page 8.");
                        forceUnsuccess();
                    }
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page9 = new Page9(((C101) command).getPageData(9));
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 9.");
                        forceUnsuccess();
                    }
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page10 = new Page10(((C101) command).getPageData(10));
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 10.");
                        forceUnsuccess();
                    }
                    try {
                        Log.d("setCalibrationResponse", calibrationState.toString());
                        page13 = new Page13(((C101) command).getPageData(13));
                        // Backup runs only when page 13 and the pages above parsed. It runs before
                        // CALIBRATING8 rewrites the pages, so the files hold the values as they
                        // were before this calibration.
                        if (successful) backupPages();
                    } catch (Page.PageException e) {
                        Log.e(TAG, "Error while processing page 13.");
                        forceUnsuccess();
                    }

                    if (successful) {
                        Log.d("setCalibrationResponse", calibrationState.toString() + " successful");
                        // In a process calibration with a reading captured, the pages are saved to
                        // files. If capturedReadingFlag is set, the sensor goes back to measuring
                        // and keeps the capture; otherwise the user is asked for the process
                        // value.
                        if(readingCaptured && processCalibration){
                            captureCurrentReading();
                            if(capturedReadingFlag){
                                resetToMeasured(false);
                            } else {
                                calibrationState = StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT;
                            }
                        } else {
                            calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
                        }
                    } else {
                        Log.d("setCalibrationResponse", calibrationState.toString() + " unsuccessful");
                    }
                }
                break;

            // Each reply to a page write moves one state forward without inspecting the reply.
            case CALIBRATING8_GOT_ALL_PREREQUISITES:
                Log.d("Set Cal Response O2", "CALIBRATING8_GOT_ALL_PREREQUISITES");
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

            // All pages are written. The saved capture is removed so that a later process
            // calibration starts fresh.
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

    /**
     * Writes the pages to timestamped files in backupDirectory. Each page has its own try, so a
     * failure on one page is logged and the rest are still written. Two backups within the same
     * second use the same names, and FileOutputStream overwrites the earlier files. Needs page3
     * and page4 already filled by measurement.
     */
    private void backupPages() {

        if (backupDirectory == null) {
            Log.i(TAG, "Cannot backup page data - no writeable sdcard.");
            return;
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        String dateStr = fmt.format(new Date());

        String newFilename = null;

        try {
            newFilename = dateStr + "_pH_Page3.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page3.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }

        try {
            newFilename = dateStr + "_pH_Page4.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page4.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }

        try {
            newFilename = dateStr + "_pH_Page6.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page6.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }

        try {
            newFilename = dateStr + "_pH_Page7.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page7.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }
        try {
            newFilename = dateStr + "_pH_Page8.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page8.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }
        try {
            newFilename = dateStr + "_pH_Page9.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page9.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }
        try {
            newFilename = dateStr + "_pH_Page10.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page10.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }
        try {
            newFilename = dateStr + "_pH_Page13.dat";
            File newFile = new File(backupDirectory, newFilename);
            FileOutputStream newFileStream = new FileOutputStream(newFile);
            page13.writeToStream(newFileStream);
            newFileStream.close();
        } catch (IOException ex) {
            Log.e(TAG, "Error writing " + newFilename);
        }
    }

    @Override
    public CalibrationDialog getCalibrationDialog() {
        PhCalibrationDialog phCalibrationDialog = new PhCalibrationDialog();
        phCalibrationDialog.setSensor(this);
        return phCalibrationDialog;
    }

    /**
     * showCaptured is re-evaluated on every call. Each call checks the eleven capture files.
     */
    @Override
    public ArrayList<Reading> getCalibrationReadings() {
        ArrayList<Reading> result = new ArrayList<Reading>(3);
        result.add(batteryReading);
        rpH.setShowCaptured(capturedReadingExists());
        result.add(rpH);
        return result;
    }

    /**
     * While a reading can be captured, only the live pH is shown. Otherwise the list has the pH
     * (live, or a copy titled as captured during process calibration) followed by the editable wpH
     * with matching titles.
     */
    @Override
    public ArrayList<Reading> getCalibrationDialogReadings() {
        ArrayList<Reading> result;
        switch (calibrationState) {
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
                result = new ArrayList<Reading>(1);
                result.add(rpH);
                break;
            default:
                result = new ArrayList<Reading>(2);
                if (isInProcessCalibration()) {
                    // A copy is used so that the changed title does not touch rpH. Its value is
                    // rpH's current value, which after loadPagesFromSavedCalibration is the
                    // captured pH.
                    InertialNumericalReading capturedReading = new InertialNumericalReading(rpH.getValue(), rpH.getTitle(), rpH.getSubtitle(), rpH.getUnit());
                    capturedReading.setTitle("Captured " + capturedReading.getTitle());
                    result.add(capturedReading);
                    wpH.setTitle("New Process Value");
                    wpH.setSubtitle("pH");
                } else {
                    result.add(rpH);
                    wpH.setTitle("pH Value");
                    wpH.setSubtitle("new value");
                }
                result.add(wpH);
        }
        return result;
    }

    /**
     * getMeasurementInputReadings offers no inputs, so nothing is stored.
     */
    @Override
    public void setMeasurementInputReadings(List<Reading> inputReadings) {
    }

    @Override
    public void setCaptureCalibrationInputReadings(ArrayList<Reading> inputReadings) {
    }

    /**
     * Takes the first input reading as the entered pH. A one-point calibration restarts at page 0;
     * a process calibration resumes from the saved pages. In any other state the input is ignored.
     */
    @Override
    public void confirmSetVariables(List<Reading> inputReadings) {
        if (calibrationState == StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT) {
            float targetValue = ((NumericalReading) inputReadings.get(0)).getValue();
            wpH.setValue(targetValue);
            calibrationState = StateCalibration.CALIBRATING0_NOTHING;
        } else if (calibrationState == StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) {
            float targetValue = ((NumericalReading) inputReadings.get(0)).getValue();
            wpH.setValue(targetValue);
            calibrationState = StateCalibration.CALIBRATING_RESUME_PROCESS_CALIBRATION;
        }
    }

    /**
     * Saves the raw data of eleven pages, one file per key, in a private directory named
     * sensorNumber_articleNumber. capturedReadingExists and loadPagesFromSavedCalibration rely on the
     * same directory name and file names.
     */
    private void captureCurrentReading() {
        String filedirectory = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File dir = application.getApplicationContext().getDir(filedirectory, Context.MODE_PRIVATE); //Creating an internal dir
        // Every page field must be non-null here, because Hashtable.put throws
        // NullPointerException on a null value.
        Hashtable<String,Page> pageTable = new Hashtable<String, Page>(){{
            put("page3",page3);
            put("page4",page4);
            put("page16",page16);
            put("page0",page0);
            put("page1",page1);
            put("page6",page6);
            put("page7",page7);
            put("page8",page8);
            put("page9",page9);
            put("page10",page10);
            put("page13",page13);
        }};
        // A failed write is printed and the loop goes on. A partial set then makes
        // capturedReadingExists return false.
        Enumeration<String> keys = pageTable.keys();
        while (keys.hasMoreElements()) {
            String fileName = keys.nextElement();
            Page p = pageTable.get(fileName);
            File page = new File(dir,fileName);
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(page);
                fos.write(p.getPageData());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when all eleven files exist; their size and content are not checked.
     * Context.getDir creates the directory if it is missing.
     */
    @Override
    public boolean capturedReadingExists() {

        String filedirectory = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File dir = application.getApplicationContext().getDir(filedirectory, Context.MODE_PRIVATE); //Creating an internal dir

        String[] fileNames = {"page3","page4","page16","page0","page1","page6","page7","page8","page9","page10","page13"};
        for (int i = 0; i < fileNames.length; i++){
            File file = new File(dir,fileNames[i]);
            if (!file.exists()) return false;
        }
        return true;

    }

    /**
     * Reads each file into the same 32-byte array and builds the page from it. A missing file
     * throws before the rest are read, so pages loaded earlier are already replaced. The final
     * applyPage16 recomputes the readings from the loaded pages.
     */
    private void loadPagesFromSavedCalibration() throws Page.IncompletePageException, Page.WrongChecksumException, IOException {
        String filedirectory = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File dir = application.getApplicationContext().getDir(filedirectory, Context.MODE_PRIVATE); //Creating an internal dir
        byte[] buf = new byte[32];

        FileInputStream fos = new FileInputStream(new File(dir,"page3"));
        fos.read(buf);
        fos.close();
        page3 = new Page3(buf);

        fos = new FileInputStream(new File(dir,"page4"));
        fos.read(buf);
        fos.close();
        page4 = getPage4FromBuffer(buf);

        fos = new FileInputStream(new File(dir,"page16"));
        fos.read(buf);
        fos.close();
        page16 = getPage16FromBuffer(buf);

        fos = new FileInputStream(new File(dir,"page0"));
        fos.read(buf);
        fos.close();
        page0 = new Page0(buf);

        fos = new FileInputStream(new File(dir,"page1"));
        fos.read(buf);
        fos.close();
        page1 = new Page1(buf);

        fos = new FileInputStream(new File(dir,"page6"));
        fos.read(buf);
        fos.close();
        page6 = new Page6(buf);

        fos = new FileInputStream(new File(dir,"page7"));
        fos.read(buf);
        fos.close();
        page7 = new Page7(buf);

        fos = new FileInputStream(new File(dir,"page8"));
        fos.read(buf);
        fos.close();
        page8 = new Page8(buf);

        fos = new FileInputStream(new File(dir,"page9"));
        fos.read(buf);
        fos.close();
        page9 = new Page9(buf);

        fos = new FileInputStream(new File(dir,"page10"));
        fos.read(buf);
        fos.close();
        page10 = new Page10(buf);

        fos = new FileInputStream(new File(dir,"page13"));
        fos.read(buf);
        fos.close();
        page13 = new Page13(buf);

        applyPage16();
    }

    /**
     * Converts page16's raw voltage into pH, using page3's calibration points and page4's
     * isothermal pH. It also sets temperature, ORP, the corrected impedances with their statuses,
     * and the pH stability. Each call also stores one sample in the stability ring.
     */
    @Override
    protected void applyPage16() {
        float temperature = page16.getTemperature();
        float upH = page16.getUpH();
        float pH1 = page3.getpH1();
        float pH2 = page3.getpH2();
        float v1 = page3.getV1();
        float v2 = page3.getV2();
        float pHIso = page4.getpHIso();
        float t1 = page3.getT1();
        float t2 = page3.getT2();
        float ORP = page16.getUOrp() + page4.getOrpOffset();


        float u = calculateUOf(pH1, pH2, v1, v2, pHIso);
        float s = 0;
        // Same branching as calculateSlope, except that the slope is scaled to the current
        // measured temperature instead of 25°C.
        if (t1 == t2) {
            s = calculateS(v1, v2, pH1, pH2, t1, temperature);
        } else {
            s = calculateSAlt(v1, v2, pH1, pH2, pHIso, t1, t2, temperature);
        }
        // The call gives pHIso - (upH - u)/s. Example: pHIso 7, u 0, s 59.16 and upH 177.48 give 7
        // - 3 = 4.0.
        float pH = calculatepH(pHIso, upH, u, s);

        temperatureReading.setValue(temperature);
        rpH.setValue(pH);
        rOrp.setValue(ORP);

        float Rglass = calculateGlassResistance();
        float Rref = calculateReferenceResistance();

        rRg.setValue(Rglass);
        rRref.setValue(Rref);

        // Statuses compare the corrected values with the ones that page4 stored at the last
        // calibration.
        rRg.setErrorStatus(getRglass25Status(Rglass, page4.getGlassR()));
        rRref.setErrorStatus(getRref25Status(Rref, page4.getRefR()));


        // An unstable result is reported only when calibrationCount is odd after the write. On even
        // samples the stability stays NONE.
        boolean isStable = isStabilityCriteriaMet(upH);
        InertialNumericalReading.Stability stability = InertialNumericalReading.Stability.NONE;
        if (isStable) {
            stability = InertialNumericalReading.Stability.STABLE;
        } else if (calibrationCount % 2 == 1) {
            stability = InertialNumericalReading.Stability.UNSTABLE;
        }
        rpH.setStability(stability);
    }

    /**
     * Multiplies the raw value by 10^((T-25)/35). Example: raw 100 at 60°C gives a factor of 10
     * and a result of 1000; at 25°C the value is unchanged.
     */
    protected float calculateGlassResistance() {
        float temperatureFactor = (page16.getTemperature() - 25.0f) / 35.0f;
        temperatureFactor = (float) Math.pow(10.0, temperatureFactor);
        float Rglass = (float) page16.getRGlass();
        Rglass *= temperatureFactor;
        return Rglass;
    }

    /**
     * Scales the raw value by 2% per degree away from 25°C. Example: raw 50 at 15°C gives 50*0.8 =
     * 40, and at 35°C gives 60.
     */
    protected float calculateReferenceResistance() {
        return page16.getRRef() * (1.0f - (25.0f - page16.getTemperature()) * 0.02f);
    }

    /**
     * The class builds pages 4 and 16 only through these four public methods. Overriding them
     * changes the field layout used for measurement, calibration and saved captures.
     */
    public PhPage16 getPage16FromCommand(CommandWithPage command)
            throws Page.IncompletePageException, Page.WrongChecksumException {
        return new Page16(command);
    }

    public PhPage16 getPage16FromBuffer(byte[] buffer)
            throws Page.IncompletePageException, Page.WrongChecksumException {
        return new Page16(buffer);
    }

    public PhPage4 getPage4FromCommand(CommandWithPage command)
            throws Page.IncompletePageException, Page.WrongChecksumException {
        return new Page4(command);
    }

    public PhPage4 getPage4FromBuffer(byte[] buffer)
            throws Page.IncompletePageException, Page.WrongChecksumException {
        return new Page4(buffer);
    }

    // Slope for two calibration points taken at the same temperature, scaled to temperature t
    private static float calculateS(float v1, float v2, float pH1, float pH2, float tCal, float t) {
        // The factor k(x) = 0.1984x+54.2 gives 59.16 at 25°C. Example: V1 177.48 at pH 4 and V2 0
        // at pH 7, calibrated at 25 and evaluated at 25, give 59.16. If pH1 equals pH2, float
        // division gives Infinity or NaN, not an exception.
        return (v1 - v2) / ((pH2 - pH1) * (tCal * 0.1984f + 54.2f)) * (t * 0.1984f + 54.2f);
    }

    // Slope for two calibration points taken at different temperatures, scaled to temperature t
    private static float calculateSAlt(float v1, float v2, float pH1, float pH2, float pHIso,
                                       float t1, float t2, float t) {
        // Each point's pH distance from pHIso is weighted by its own temperature factor. With t1
        // equal to t2, the denominator reduces to (pH2-pH1)*k(t1), the same as calculateS.
        // Example: pHIso 7, points pH 4 and 7 at 25°C, V1-V2 177.48, t 25 give
        // 177.48/(3*59.16)*59.16 = 59.16.
        return (v1 - v2) / ((pHIso - pH1) * (t1 * 0.1984f + 54.2f) - (pHIso - pH2) * (t2 * 0.1984f + 54.2f))
                * (t * 0.1984f + 54.2f);
    }

    /**
     * Linear interpolation of the voltage at pHIso from the two points. Example: (4, 177.48) and
     * (10, -177.48) with pHIso 7 give (-177.48*3 - 177.48*(-3))/6 = 0.
     */
    private static float calculateUOf(float pH1, float pH2, float v1, float v2, float pHIso) {
        return (v2 * (pHIso - pH1) - v1 * (pHIso - pH2)) / (pH2 - pH1);
    }

    /**
     * Callers pass the measured voltage as u and the voltage at pHIso as uOffset.
     * calculatepH(Page3, PhPage4) passes 0 and u, giving pHIso + u/slope.
     */
    private static float calculatepH(float pHIso, float u, float uOffset, float slope) {
        return pHIso - (u - uOffset) / slope;
    }

    public static class Page1 extends Page {


        private Page1(){};

        /**
         * Builds a page without device data, with fixed values in the three limit fields, for use
         * without a sensor.
         */
        public static Page1 createMock(){
            Page1 p = new Page1();
            p.putUnsigned(24*365*4,234,10);
            p.putUnsigned(844,198,12);
            p.putUnsigned(486,244,12);
            return p;
        }

        public Page1(CommandWithPage page)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(page);
        }

        public Page1(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        // RETURN DLI_MAX in hours
        public int getDliMax() {
            // The raw field is scaled by 24. Example: raw 30 gives 720.
            return getUnsigned(234, 10) * 24;
        }

        // RETURN TTM_MAX in hours
        public int getTtmMax() {
            // The raw field is multiplied by 2.4 and truncated. Example: raw 100 gives 240, and
            // raw 7 gives 16 (16.8 truncated).
            return (int) ((float) (getUnsigned(244, 12)) * 2.4f);
        }

        public int getActMax() {
            // Returned unscaled. setIsmResponse passes it as the ACT limit, and CALIBRATING8
            // writes it into page 13's ACT counter.
            return getUnsigned(198, 12);
        }

        @Override
        public byte getPageNumber() {
            return 1;
        }
    }

    /** Implementation of Page 3 specific to pH sensor **/
    public static class Page3 extends Page {

        /**
         * Logs the first buffer byte and the sum of the other 31 bytes for inspection. Neither
         * value affects the page.
         */
        public Page3(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);
            String msg = "";
            int xor = buffer.get(0);
            msg += "checksum = " + xor;
            Log.i("Page3",msg);
            xor = 0;
            for(int i = 1; i < 32; i++) {
                xor += buffer.get(i);
            }
            msg = "other sum = " + xor;
            Log.i("Page3",msg);
        }

        public Page3(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 3;
        }

        public float getV1() {
            // Voltage scale: 0.1 per count, starting at -819.1. The 14-bit range 0..16383 covers
            // -819.1 to 819.2. Example: raw 9891 gives 170.0.
            return (getUnsigned(138, 14) * 0.1f + -819.1f);
        }

        public void setV1(float v1) {
           // Inverse of getV1, truncated by the cast. Example: 170.0 stores 9891, and 170.05 also
           // stores 9891, which reads back as 170.0.
           putUnsigned((int) ((v1 + 819.1f) * 10.0f),138,14);
        }

        public float getV2() {
            return (getUnsigned(190, 14) * 0.1f + -819.1f);
        }

        public void setV2(float v2) {
            putUnsigned((int) ((v2 + 819.1f) * 10.0f), 190, 14);
        }

        public float getpH1() {
            // pH scale: 0.0011 per count, starting at -2. Example: raw 5454 gives 3.9994.
            return (getUnsigned(124, 14) * 0.0011f + -2.0f);
        }

        public void setpH1(float pH1) {
            // Truncation means pH 4.0 stores 5454 (5454.5 cut down), so it reads back as 3.9994.
            putUnsigned((int) ((pH1 + 2.0f) / 0.0011f), 124, 14);
        }

        public float getT1() {
            // Temperature scale: 0.1 per count, starting at -50. Example: raw 750 gives 25.0. The
            // 12-bit range reaches 359.5.
            return (getUnsigned(152, 12) * 0.1f + -50.0f);
        }

        public void setT1(float t1) {
            putUnsigned((int) ((t1 + 50.0f) * 10.0f), 152, 12);
        }

        public float getT2() {
            return (getUnsigned(204, 12) * 0.1f + -50.0f);
        }

        public void setT2(float t2) {
            putUnsigned((int) ((t2 + 50.0f) * 10.0f), 204, 12);
        }

        public float getpH2() {
            return (getUnsigned(176, 14) * 0.0011f + -2.0f);
        }

        public void setpH2(float pH2) {
            putUnsigned((int) ((pH2 + 2.0f) / 0.0011f), 176, 14);
        }

        public void setpH3(float pH3) {
            putUnsigned((int) ((pH3 + 2.0f) / 0.0011f), 228, 14);
        }

        public void setV3(float v3) {
            putUnsigned((int) ((v3 + 819.1f) * 10.0f), 242, 14);
        }

        public void setCalibrationDay(int days) {
            // Stored in a 16-bit field.
            putUnsigned(days, 8, 16);
        }

        public void setMinutesSinceMidnight(int minutes) {
            putUnsigned(minutes, 24, 12);
        }

        /**
         * Stores up to 8 characters at 7 positions each, starting at 36. A shorter string leaves
         * the remaining character fields as they were.
         */
        public void setUserDescription(String desc) {
            int len = 8;
            int startPos = 36;

            for (int i = 0; i < Math.min(len, desc.length()); i++)
                putUnsigned((int) desc.charAt(i), startPos + i * 7, 7);
        }

        public void setSerialNumber(int serial) {
            putUnsigned(serial, 92, 24);
        }

        public void setCalibrationMode(int mode) {
            putUnsigned(mode, 116, 4);
        }

        public void setCountPoints(int count) {
            putUnsigned(count, 120, 4);
        }
    }

    public static class Page4 extends PhPage4 {

        public Page4(CommandWithPage page)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(page);
            Log.e("PH", "Page 4 standard");
        }

        public Page4(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
            Log.e("PH", "Page 4 standard");
        }

        @Override
        public float getGlassR() {
            // Glass value is 0.5 per count. The 12-bit field reaches 2047.5. Example: raw 400
            // gives 200.
            return getUnsigned(32, 12) * 0.5f;
        }

        @Override
        public float getRefR() {
            // Reference value is 0.05 per count, reaching 204.75. Example: raw 400 gives 20.
            return getUnsigned(44, 12) * 0.05f;
        }

        @Override
        public void setGlassR(float value) {
            // Inverse of getGlassR, truncated. Example: 200.7 stores 401, which reads back as
            // 200.5.
            putUnsigned((int) (value * 2.0f), 32,12);
        }

        @Override
        public void setRefR(float value) {
            // Inverse of getRefR, truncated. Example: 20.03 stores 400, which reads back as 20.0.
            putUnsigned((int) (value * 20.0f), 44, 12);
        }

    }

    public static class Page16 extends PhPage16 {

        public Page16(CommandWithPage page)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(page, false);
        }

        public Page16(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, false);
        }

        @Override
        public int getRGlass() {
            // Raw value. calculateGlassResistance applies the temperature correction.
            return getUnsigned(16, 16);
        }

        @Override
        public int getRRef() {
            return getUnsigned(48, 16);
        }
    }

    /** Implementation of Page 6 specific to pH sensor **/
    public static class Page6 extends Page {

        /**
         * Blank page used at CALIBRATING8, where rotate fills every field before it is written.
         */
        public Page6() {

        }
        public Page6(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);
        }

        public Page6(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 6;
        }

        // Takes over the older calibration record from page 7 and the first part of page 8
        public void rotate(Page7 p7, Page8 p8) {
            // page6 ends up with page 3's layout. The header and calibration fields come from
            // page7's upper part (128..243), which holds an older record's header.
            putUnsigned(p7.getUnsigned(128,16),8,16);

            putUnsigned(p7.getUnsigned(144,12),24,12);

            for(int i = 0; i < 8; i++) {
                int start = 36 + i * 7;
                int src_start = 156 + i * 7;
                putUnsigned(p7.getUnsigned(src_start,7),start,7);
            }

            putUnsigned(p7.getUnsigned(212,24),92,24);

            putUnsigned(p7.getUnsigned(236,4),116,4);

            putUnsigned(p7.getUnsigned(240,4),120,4);


            // The point fields from 124 upward come from page8's lower part, which holds the same
            // record's voltage, pH and temperature fields.
            putUnsigned(p8.getUnsigned(8,14),124,14);

            putUnsigned(p8.getUnsigned(22,14),138,14);

            putUnsigned(p8.getUnsigned(36,12),152,12);

            putUnsigned(p8.getUnsigned(48,12),164,12);

            putUnsigned(p8.getUnsigned(60,14),176,14);

            putUnsigned(p8.getUnsigned(74,14),190,14);

            putUnsigned(p8.getUnsigned(88,12),204,12);

            putUnsigned(p8.getUnsigned(100,12),216,12);

            putUnsigned(p8.getUnsigned(112,14),228,14);

            putUnsigned(p8.getUnsigned(126,14),242,14);

            // The checksum is embedded after the last field is copied and before the page is
            // written.
            embedChecksum();
        }
    }

    /** Implementation of Page 7 specific to pH sensor **/
    public static class Page7 extends Page {

        public Page7(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);


        }

        public Page7(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 7;
        }

        // Takes over the first part of page 9 into the upper part of this page
        public void rotate(Page9 p9) {
            // Copies page9's header fields (calibration day, time, description, serial, mode and
            // count, as in page 3's layout) into this page from 128 upward.
            putUnsigned(p9.getUnsigned(8,16),128,16);
            putUnsigned(p9.getUnsigned(24,12),144,12);
            for(int i = 0; i < 8; i++) {
                int offset = i * 7;
                putUnsigned(p9.getUnsigned(offset + 36,7),offset + 156,7);
            }
            putUnsigned(p9.getUnsigned(92,24),212,24);
            putUnsigned(p9.getUnsigned(116,4),236,4);
            putUnsigned(p9.getUnsigned(120,4),240,4);
            embedChecksum();
        }

        // Takes over the upper part of page 8 into the lower part of this page
        public void rotate(Page8 p8) {
            // Copies page8's upper part, which holds page 4's fields, into this page's lower part
            // from 8 upward.
            putUnsigned(p8.getUnsigned(140,12),8,12);
            putUnsigned(p8.getUnsigned(152,12),20,12);
            putUnsigned(p8.getUnsigned(164,12),32,12);
            putUnsigned(p8.getUnsigned(176,12),44,12);
            putUnsigned(p8.getUnsigned(188,10),56,10);
            putUnsigned(p8.getUnsigned(198,12),66,12);
            putUnsigned(p8.getUnsigned(210,12),78,12);
            putUnsigned(p8.getUnsigned(222,12),90,12);
            putUnsigned(p8.getUnsigned(234,14),102,14);
            putUnsigned(p8.getUnsigned(248,4),116,4);
            embedChecksum();
        }

    }

    public static class Page8 extends Page {

        public Page8(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);
        }

        public Page8(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 8;
        }

        // Takes over the upper part of page 9 and the lower part of page 10
        public void rotate(Page9 p9, Page10 p10) {
            // The lower part takes page9's point fields (124..255); the upper part takes page10's
            // fields (8..119) from 140 upward.
            putUnsigned(p9.getUnsigned(124,14),8,14);
            putUnsigned(p9.getUnsigned(138,14),22,14);
            putUnsigned(p9.getUnsigned(152,12),36,12);
            putUnsigned(p9.getUnsigned(164,12),48,12);
            putUnsigned(p9.getUnsigned(176,14),60,14);
            putUnsigned(p9.getUnsigned(190,14),74,14);
            putUnsigned(p9.getUnsigned(204,12),88,12);
            putUnsigned(p9.getUnsigned(216,12),100,12);
            putUnsigned(p9.getUnsigned(228,14),112,14);
            putUnsigned(p9.getUnsigned(242,14),126,14);
            putUnsigned(p10.getUnsigned(8,12),140,12);
            putUnsigned(p10.getUnsigned(20,12),152,12);
            putUnsigned(p10.getUnsigned(32,12),164,12);
            putUnsigned(p10.getUnsigned(44,12),176,12);
            putUnsigned(p10.getUnsigned(56,10),188,10);
            putUnsigned(p10.getUnsigned(66,12),198,12);
            putUnsigned(p10.getUnsigned(78,12),210,12);
            putUnsigned(p10.getUnsigned(90,12),222,12);
            putUnsigned(p10.getUnsigned(102,14),234,14);
            putUnsigned(p10.getUnsigned(116,4),248,4);
            embedChecksum();
        }


    }

    public static class Page9 extends Page {

        public Page9(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);
        }

        public Page9(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 9;
        }

        // Copies page 3 as a whole
        public void rotate(Page3 page3){
            ((Buffer) buffer).position(0);
            // Sets the position to 0 so the relative put starts at the first byte. The copied data
            // includes page3's checksum, which was embedded before this call.
            buffer.put(page3.getPageData());

        }

    }

    public static class Page10 extends Page {

        public Page10(CommandWithPage page) throws Page.IncompletePageException,
                Page.WrongChecksumException {
            super(page);
        }

        public Page10(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        public byte getPageNumber() {
            return 10;
        }

        // Copies the data fields of page 4
        public void rotate(PhPage4 page4) {
            // Each field keeps the same position as in page 4, so page10 mirrors page 4's layout.
            putUnsigned( page4.getUnsigned(8,12),0+8,12);
            putUnsigned( page4.getUnsigned(20,12),12+8,12);
            putUnsigned( page4.getUnsigned(32,12),24+8,12);
            putUnsigned( page4.getUnsigned(44,12),36+8,12);
            putUnsigned( page4.getUnsigned(56,10),48+8,10);
            putUnsigned( page4.getUnsigned(66,12),58+8,12);
            putUnsigned( page4.getUnsigned(78,12),70+8,12);
            putUnsigned( page4.getUnsigned(90,12),82+8,12);
            putUnsigned( page4.getUnsigned(102,14),94+8,14);
            putUnsigned( page4.getUnsigned(116,4),108+8,4);

            embedChecksum();
        }
    }

    public  static class Page13 extends Page {

        private Page13(){}

        /**
         * Fills the DLI, TTM and ACT fields with 17520, 480 and 168; setIsmResponse would show
         * them as 730, 20 and 7.
         */
        public static Page13 createMock(){
            Page13 p = new Page13();
            p.putUnsigned(24*365*2,40,16);
            p.putUnsigned(20*24,56,16);
            p.putUnsigned(7*24,72,16);
            return p;
        }

        public Page13(CommandWithPage page)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(page);
        }

        public Page13(byte[] buffer)
                throws Page.IncompletePageException, Page.WrongChecksumException {
            super(buffer, true);
        }

        @Override
        protected byte getPageNumber() {
            return 13;
        }

        public int getDliLifetime() {
            return getUnsigned(40, 16);
        }

        public int getTtm() {
            return getUnsigned(56, 16);
        }

        public int getAct() {
            return getUnsigned(72, 16);
        }

        public void setAct(int act) {
            // Stored in a 16-bit field, so values from 0 to 65535 fit.
            putUnsigned(act,72,16);
        }

    }

    @Override
    public String getRecordingPrefix() {
        return "pH_";
    }
}
