/*
 * Reads an oxygen sensor over a paged command protocol, turns its raw current and temperature into
 * five oxygen readings, and writes new calibration data back to it. Until prerequisitesDone is
 * set, getIsmCommand and getCalibrationCommand both request identity data through
 * getSensorCommand, and handleCommandResponse sets the flag once pages 0 and 2 match. After that,
 * getIsmCommand polls pages 1, 13 and 3 for lifetime counters, slope and zero point, and
 * applyPage16 recomputes every reading from page 16 and the page 3 slope and offset. Calibration
 * is a state machine: getCalibrationCommand picks the command for calibrationState and
 * setCalibrationResponse advances the state on each reply, first reading pages 0, 1 and 6 to 13,
 * then writing pages 3, 4, 6 to 10 and 13. Process calibration saves all pages and both pressures
 * to app-private files at capture time and reloads them before the slope is computed.
 */
package com.bravotra.iOne.sensors;

import android.content.Context;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_1WireAccessory;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalibrationDialog;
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
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds one set of cached sensor pages and the dialog input readings; the calibration states, the
 * ring buffer fields and processPressure come from AbstractOneWireSensor.
 */
public class O2 extends AbstractOneWireSensor {

    /**
     * Indexed by measurementUnit in the order 0 mbar, 1 %air, 2 %O2, 3 ppm, 4 ppb. This differs
     * from the field declaration order, where rPpb comes before rPpm.
     */
    InertialNumericalReading[] measurementReadings;

    /**
     * All five readings are set together in applyPage16 from the same current, temperature and
     * page 3 values, and they share one stability status.
     */
    private InertialNumericalReading rMbar, rPercAir, rPercO2, rPpb, rPpm;

    /**
     * Inputs edited in the dialogs: the measurement pressure feeds %air, the calibration pressure
     * and relative humidity feed the one-point slope, and the new process value feeds the process
     * slope.
     */
    private NumericalReading wMeasurementPressure, wCalibrationPressure, wNewProcessValue, wRelativeHumidity;

    /**
     * Pressure used for %air and %O2 in applyPage16. setMeasurementInputReadings sets it,
     * loadPagesFromSavedCalibration replaces it with the captured value, and resetToMeasured
     * restores it from wMeasurementPressure.
     */
    float measurementPressure;


    public final String TAG = "O2";

    /**
     * Index into measurementReadings, re-read from the "O2MeasurementUnit" preference before each
     * list is built. Values outside 0 to 4 would fall outside the array.
     */
    int measurementUnit;

    /**
     * Page fields shared by the polling, calibration and capture paths. The calibration write in
     * state CALIBRATING8 reads pages 1, 3, 4, 7 to 10, 13 and 16, so all of them must be set
     * before that state is reached.
     */
    private Page0 page0;
    private Page1 page1;
    private Page3 page3;
    private Page4 page4;
    private Page6 page6;
    private Page7 page7;
    private Page8 page8;
    private Page9 page9;
    private Page10 page10;
    private Page13 page13;
    private Page16 page16;

    /**
     * Creates a new Oxygen Sensor.
     */
    public O2(SensorSpecification sensorSpecification, File directory, boolean hasIsm, String accessoryName, int sensorNumber, String model, String version, long articleNumber, ISenseApplication app) {
        // Sensor and article numbers passed here also name the capture directory used by
        // captureCurrentReading and loadPagesFromSavedCalibration.
        super(sensorSpecification, directory, accessoryName, sensorNumber, model, version, articleNumber, app);

        // Defaults to 0, so mbar is shown until the preference is set.
        measurementUnit = preferences.getInt("O2MeasurementUnit", 0);

        // Both state machines start idle: no adjustment for measuring, plain measuring for
        // calibration.
        measurementState = StateMeasurement.NO_ADJUSTMENT;
        calibrationState = StateCalibration.MEASURING;

        // all 5 readings are inertial

        rMbar = new InertialNumericalReading(0f, "O2 Value", "", "mbar", 1);
        rPercAir = new InertialNumericalReading(0f, "O2 Value", "", "%air", 1);
        rPercO2 = new InertialNumericalReading(0f, "O2 Value", "", "%O2", 1);
        rPpb = new InertialNumericalReading(0f, "O2 Value", "", "ppb", 1);
        rPpm = new InertialNumericalReading(0f, "O2 Value", "", "ppm", 1);

        // Starts at the inherited processPressure and accepts 0 to 12000; the calibration pressure
        // below shares that start value and range.
        wMeasurementPressure = new NumericalReading(processPressure, "Process Pressure", "mbar", "mbar", true, 0, 12000f);
        wCalibrationPressure = new NumericalReading(processPressure, "Calibration Pressure", "mbar", "", true, 0, 12000f);
        // Placeholder only; updateProcessCalInput replaces this object with a unit-specific
        // default and range when the process dialog is built.
        wNewProcessValue = new NumericalReading(1013f, "O2 Value", "", "", true);
        // 100 % humidity means the one-point formula subtracts the full water vapour pressure from
        // the calibration pressure.
        wRelativeHumidity = new NumericalReading(100, "Relative Humidity", "%", "", true);

        // Keeps the pressure used in the readings in step with the input reading from the start.
        measurementPressure = wMeasurementPressure.getValue();

        // ring buffer for the stability check
        calibrationValues = new float[10];
        // calibrationCount is the next slot written by isStabilityCriteriaMet and wraps at 10.
        calibrationCount = 0;
        // Cleared so the first command of either path is the identity request.
        prerequisitesDone = false;

        // The position in this array is what the measurementUnit preference selects, and the
        // process calibration switch uses the same numbering.
        measurementReadings = new InertialNumericalReading[]{rMbar, rPercAir, rPercO2, rPpm, rPpb};

        // Sensors without ISM get the simplified reading set.
        simplifiedReadings = !hasIsm;
        // Slope and zero point are display readings filled from page 3 in setIsmResponse and
        // checked against the model limits there.
        slopeReading = new NumericalReading(0f, "Slope", "Last Calibration", "nA", 2, false);
        zeroPointReading = new NumericalReading(0f, "Zero Point", "Last Calibration", "nA", 2, false);
    }

    @Override
    public Command getIsmCommand() {
        // A command from the superclass always takes precedence; this sensor only adds commands
        // when it returns null.
        Command command = super.getIsmCommand();
        if (command != null)
            return command;


        // Before the identity is confirmed, every poll repeats the sensor command; afterwards one
        // C101 reads pages 1, 13 and 3 together, matching the three parses in setIsmResponse.
        if (!prerequisitesDone)
            command = getSensorCommand();
        else {
            command = new C101(new int[]{1, 13, 3});
        }
        return command;
    }

    @Override
    protected void handleCommandResponse(Command command) {
        // Both pages come from one C101 response. On an identity match the pages are stored and
        // prerequisitesDone is set; on a mismatch the sensor is flagged as changed and the flag
        // stays false, so the identity is asked for again.
        try {
            page0 = new Page0(((C101) command).getPageData(0));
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
            Log.e(TAG, "Error while processing page 0.");
        } catch (ClassCastException ce) {
            Log.e(TAG, "Class cast exception.");
        }
    }

    @Override
    public boolean setIsmResponse(Command command) {
        // successful starts true for every response and is lowered by forceUnsuccess when a page
        // fails to parse.
        successful = true;
        updateBatteryReading(command);

        // Until the identity is known, the response only counts as successful if it set
        // prerequisitesDone.
        if (!prerequisitesDone) {
            handleCommandResponse(command);
            successful = prerequisitesDone;
        } else {
            if (command instanceof C101) {
                try {
                    // This local page1 hides the field, so polling never updates the page1 used in
                    // calibration.
                    Page1 page1 = new Page1(((C101) command).getPageData(1));
                    setProgressReadings(page1.getDliMax(), page1.getTtmMax(), page1.getActMax());
                } catch (Page.PageException e) {
                    Log.e(TAG, "Error while processing page 1.");
                    forceUnsuccess();
                }

                try {
                    Page13 page13 = new Page13(((C101) command).getPageData(13));

                    // Each counter is divided by 24 and rounded to the day counts printed in the
                    // dump. For example, 60 gives Math.round(2.5) = 3, and the status compares it
                    // with the maximum set by setProgressReadings.
                    dliReading.setValue(Math.round(page13.getDliLifetime() / 24d));
                    dliReading.setErrorStatus(getIsmStatus(dliReading.getValue(), dliReading.getMaxValue()));

                    ttmReading.setValue(Math.round(page13.getTtm() / 24d));
                    ttmReading.setErrorStatus(getIsmStatus(ttmReading.getValue(), ttmReading.getMaxValue()));

                    actReading.setValue(Math.round(page13.getAct() / 24d));
                    actReading.setErrorStatus(getIsmStatus(actReading.getValue(), actReading.getMaxValue()));
                } catch (Page.PageException e) {
                    Log.e(TAG, "Error while processing page 13.");
                    forceUnsuccess();
                }


                try {
                    // The parsed page is stored in the page3 field, so a later calibration that
                    // skips the capture files starts from this polled copy.
                    page3 = new Page3(((C101) command).getPageData(3));

                    slopeReading.setValue(page3.getSlope());
                    // The offset is divided by 1000 in float math, so 250 shows as 0.25.
                    zeroPointReading.setValue(page3.getI0() / 1000);

                    // The model number comes from page 0, which is set by the identity response or
                    // by calibration. Without it, the readings keep their previous status.
                    if (page0 != null) {
                        // The slope is negated before the check, so a stored slope of -60 on model
                        // 6850 is tested as 60 and lands inside the 35 to 90 normal band.
                        slopeReading.setErrorStatus(getAirCurrentStatus(-slopeReading.getValue(), page0.getModelNumber()));
                        zeroPointReading.setErrorStatus(getZeroCurrentStatus(zeroPointReading.getValue(), page0.getModelNumber()));
                    }

                } catch (Page.PageException e) {
                    Log.e(TAG, "Error while processing page 3.");
                    forceUnsuccess();
                }

                // getPage2 returns the page 2 stored by handleCommandResponse, which must run
                // before this dump, since it is only reached once prerequisitesDone is true.
                String content = String.format("AbstractAccessory: %s\n" +
                                "Identifier AbstractAccessory: %s\n\n" +
                                "Sensor Type: %s\n" +
                                "Article Number: %d\n" +
                                "Serial Number: %d\n\n" +

                                "DLI: %s Days\n" +
                                "ACT: %s Days\n" +
                                "TTM: %s Days\n\n" +

                                "Slope: %s nA\n" +
                                "Offset: %s pA\n"
                        ,

                        application.getSelectedAccessoryName(),
                        application.getSelectedAccessoryIdentifier(),

                        getPage2().getSensorKind(),
                        articleNumber,
                        sensorNumber,

                        dliReading.getFormattedValue(),
                        actReading.getFormattedValue(),
                        ttmReading.getFormattedValue(),

                        slopeReading.getFormattedValue(),
                        zeroPointReading.getFormattedValue()
                );

                // The dump text is built after all three pages are parsed, so it shows the values
                // from this same response.
                handleDumpResponse(command, content);
            }
        }

        // Returns false for every response; callers see only the successful flag.
        return false;
    }

    /**
     * Stores the value in the ring buffer and checks whether all other stored
     * values lie within 1/80 of it.
     */
    private boolean isStabilityCriteriaMet(float measurementValue) {
        // Writes the new value into the current slot, then compares it with the other nine slots,
        // starting at the slot after the current one and wrapping. For example, with 800 the
        // tolerance is 10, so a stored 812 ends the check as unstable. Slots start at 0, so a
        // non-zero value can only be stable once all ten slots hold close values; a value of 0
        // against an empty buffer counts as stable at once.
        calibrationValues[calibrationCount] = measurementValue;
        int index = (calibrationCount + 1) % calibrationValues.length;

        boolean isStable = true;
        // The loop stops at the first slot outside the tolerance or after visiting the nine other
        // slots.
        while (isStable && index != calibrationCount) {
            // The test uses strict greater-than, so a difference exactly equal to the tolerance
            // still counts as stable.
            isStable = !(Math.abs(calibrationValues[index] - measurementValue) > Math.abs(measurementValue / 80));
            ++index;
            index = index % calibrationValues.length;
        }
        // The write pointer advances only after the comparison, and applyPage16 reads the new
        // calibrationCount to choose between UNSTABLE and NONE.
        calibrationCount = (calibrationCount + 1) % calibrationValues.length;

        return isStable;
    }

    @Override
    protected void processPage4(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException {
        // Stores the page so the next applyPage16 and calibration write use it.
        page4 = new Page4(commandWithPage);
    }

    @Override
    protected void processPage3(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException {
        page3 = new Page3(commandWithPage);
    }

    @Override
    protected void processPage16(CommandWithPage commandWithPage) throws Page.IncompletePageException, Page.WrongChecksumException {
        // Page 16 carries the live current, temperature and polarization voltage that applyPage16
        // and the calibration write read.
        page16 = new Page16(commandWithPage);
    }

    @Override
    public ArrayList<Reading> getMeasurementReadings() {
        // List order is battery, the selected oxygen reading, then temperature.
        ArrayList<Reading> result = new ArrayList<Reading>(5);
        result.add(batteryReading);

        // Re-read on every call, so a unit change in the preferences shows up in the next list.
        measurementUnit = preferences.getInt("O2MeasurementUnit", 0);

        result.add(measurementReadings[measurementUnit]);

        result.add(temperatureReading);
        return result;
    }


    /**
     * Get the readings for the manual process pressure input. No input is
     * requested if an M100 accessory is selected.
     *
     * @return The readings used to get the process pressure.
     */
    @Override
    public ArrayList<Reading> getMeasurementInputReadings() {
        ArrayList<Reading> result = new ArrayList<Reading>(1);
        // With an M100 accessory selected, the list is empty and no pressure is asked for.
        if (!(application.getSelectedAccessory() instanceof M100Abstract)) {
            result.add(wMeasurementPressure);
        }
        return result;
    }

    @Override
    public void setMeasurementInputReadings(List<Reading> readings) {
        // Requires at least one reading, and negative pressures clamp to 0. The local variable
        // shadows the inherited processPressure, which is left unchanged; only
        // wMeasurementPressure and measurementPressure change.
        float processPressure = (((NumericalReading) readings.get(0)).getValue());
        if (processPressure < 0) processPressure = 0;
        wMeasurementPressure.setValue(processPressure);
        measurementPressure = processPressure;
    }

    /**
     * Set the input values required for a capture calibration
     *
     * @param inputReadings the input readings for the calibration
     */
    @Override
    public void setCaptureCalibrationInputReadings(ArrayList<Reading> inputReadings) {
        // Same clamp as the measurement input, but only the calibration pressure changes;
        // measurementPressure and %air stay as they were.
        float processPressure = (((NumericalReading) inputReadings.get(0)).getValue());
        if (processPressure < 0) processPressure = 0;
        wCalibrationPressure.setValue(processPressure);
    }

    /**
     * Returns the state dependent command for the calibration.
     *
     * @return <li>the measurement command while measuring<br>
     *         <li>page read and write commands while calibrating<br>
     *         <li><code>null</code> on default<br>
     */
    @Override
    public Command getCalibrationCommand() {
        // Each state maps to one command, and setCalibrationResponse moves to the next state when
        // the reply arrives. A state whose reply fails to parse therefore sends the same command
        // again.
        Command command;
        if (!prerequisitesDone) {
            // The identity must be confirmed before any calibration page is read or written.
            command = getSensorCommand();
        } else {
            switch (calibrationState) {
                case CALIBRATING0_NOTHING:
                    Log.d("Get Cal Command O2", "CALIBRATING0_NOTHING");
                    // Reads page 0 alone with a C100 GET; the reply is parsed into page0 in state
                    // CALIBRATING0_NOTHING.
                    command = new C100(Command.Type.GET);
                    ((C100) command).setPage(0);
                    break;
                case CALIBRATING1_PAGE0:
                    Log.d("Get Cal Command O2", "CALIBRATING1_PAGE0");
                    command = new C100(Command.Type.GET);
                    ((C100) command).setPage(1);
                    break;
                case CALIBRATING2_CALIB_PAGES:
                    Log.d("Get Cal Command O2", "CALIBRATING2_CALIB_PAGES");
                    // One read returns all six history and counter pages, which
                    // setCalibrationResponse parses in state CALIBRATING2_CALIB_PAGES.
                    command = new C101(new int[]{6, 7, 8, 9, 10, 13});
                    break;

                case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                    // After the user enters the process value, one measurement round trip runs,
                    // and its reply moves the state to CALIBRATING8_GOT_ALL_PREREQUISITES.
                    command = getMeasurementCommand();
                    break;
                case CALIBRATING8_GOT_ALL_PREREQUISITES:
                    // Process calibration replaces the live pages with those saved at capture, so
                    // the slope uses the captured current, temperature and pressures. A load error
                    // cancels the calibration, so nothing is written.
                    if (processCalibration) {
                        // restore the pages saved with the captured reading
                        if (!capturedReadingExists()) {
                            // Only logged. With a file missing, the load below throws
                            // FileNotFoundException, an IOException, and the calibration is reset.
                            Log.e("O2 Calibration", "CAPTURED READING DOES NOT EXIST IN PROCESS CALIBRATION");
                        }
                        try {
                            // Replaces the page fields, calibration pressure and
                            // measurementPressure with the values saved at capture, so the slope
                            // below uses the captured current and temperature.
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
                    Log.d("Get Cal Command O2", "CALIBRATING8_GOT_ALL_PREREQUISITES");
                    // Temperature and current come from page 16, from the saved copy in a process
                    // calibration and otherwise from the last measurement page.
                    float temperature = page16.getTemperature();
                    float current = page16.getCurrent();
                    // The current is scaled to 25 °C first, so the slope is independent of the
                    // temperature at calibration.
                    float liveCurrent = calculateI25(current, temperature);
                    float i0 = page3.getI0();
                    // Only logged, for comparison with the new slope.
                    float old = page3.getSlope() / 0.205589f;

                    // Water vapour pressure at the sensor temperature; solubility is needed only
                    // by the ppm and ppb cases.
                    float pw = calculatePw(temperature);
                    float o2Solubility = calculateO2Solubility(temperature);

                    float newSlope = 0;
                    float calibrationPressure = wCalibrationPressure.getValue();
                    float newProcessValue = wNewProcessValue.getValue();
                    float relativeHumidity = wRelativeHumidity.getValue();
                    if (!processCalibration) {
                        // One-point slope from air at the entered pressure and humidity. Example:
                        // net current 2000 at 20 °C gives pw = 23.373, so at 1013 mbar and 100 %
                        // humidity newSlope = 200000 / (989.627 × 20.95) ≈ 9.647. A later mbar
                        // reading gives 2000 / 9.647 ≈ 207.3, which is 0.2095 × 989.627.
                        newSlope = 100 * (liveCurrent - i0) / ((calibrationPressure - relativeHumidity / 100 * pw) * 20.95f);
                    } else {
                        // measurementUnit follows the measurementReadings order: 0 mbar, 1 %air, 2
                        // %O2, 3 ppm, 4 ppb; any other value leaves newSlope at 0. A reading taken
                        // right after the write returns the entered newProcessValue exactly for
                        // mbar and ppb. For ppm this holds when salinity is 0. For %air and %O2 it
                        // holds when measurementPressure equals the calibration pressure.
                        switch (measurementUnit) {
                            case 0:
                                // Example: net current 2000 and a new value of 200 mbar give a
                                // slope of 10, stored as 2.05589. applyPage16 then computes 2000 ×
                                // 0.205589 / 2.05589 = 200 mbar.
                                newSlope = (liveCurrent - i0) / newProcessValue;
                                break;
                            case 1:
                                newSlope = 100 * (liveCurrent - i0) / (newProcessValue * 0.2095f * (calibrationPressure - (1 * pw)));
                                break;
                            case 2:
                                newSlope = 100 * (liveCurrent - i0) / (newProcessValue * 1 * (calibrationPressure - (1 * pw)));
                                break;
                            case 3:
                                newSlope = (liveCurrent - i0) * o2Solubility / (newProcessValue * 0.2095f * (1013f - pw));
                                break;
                            case 4:
                                newSlope = (liveCurrent - i0) * o2Solubility / ((newProcessValue / 1000) * 0.2095f * (1013f - pw));
                                break;
                        }
                    }
                    // Logging only; none of these values feed the pages.
                    Log.e("O2", "SL: " + newSlope);
                    Log.e("CALIB", "old Slpa = " + old + " new Slpa = " + newSlope);
                    Log.e("CALIB", "Slope = " + page3.getSlope() + ", " +
                            "I = " + page3.getCalibrationCurrent1() + ", " +
                            "T1 = " + page3.getT1() + ", " +
                            "P1 = " + page3.getP1() + ", " +
                            "Rh1 = " + page3.getRh1());
                    // Stamps the calibration with the day count and minute of day from the
                    // superclass helpers and a fixed description.
                    page3.setCalibrationDay(daysSince1998());
                    page3.setMinutesFromMidnight(minutesOfDay());
                    page3.setUserDescription("iMobileA");
                    // The page stores the slope times 0.205589; applyPage16 multiplies the net
                    // current by the same factor, so the two cancel. For example, 9.647 is stored
                    // as about 1.983.
                    page3.setSlope(newSlope * 0.205589f);
                    // The raw page 16 current is stored here, not the 25 °C value used for the
                    // slope, together with the temperature, pressure and humidity of this
                    // calibration.
                    page3.setCalibrationCurrent1(current);
                    page3.setT1(temperature);
                    page3.setP1(wCalibrationPressure.getValue());
                    page3.setRh1(wRelativeHumidity.getValue());
                    // embedChecksum runs after the last field setter and before getPageData is
                    // sent in this state. Page 4 follows the same order below.
                    page3.embedChecksum();
                    page4.setPolarizationVoltage(page16.getPolarizationVoltage());
                    // Polarization voltage is copied from the live page 16 and the mode is set to
                    // 1 before page 4 is written in the next state.
                    page4.setCalibrationMode(1);
                    page4.embedChecksum();

                    // Each target is filled from its sources before they are overwritten. Page 6
                    // takes the halves of the page 3 record held in pages 7 and 8. Page 7 takes
                    // the upper half of page 8 and the lower half of page 9, page 8 takes the
                    // upper half of page 9 and page 10, and pages 9 and 10 take the new pages 3
                    // and 4. Changing this order would copy already rotated data.
                    page6 = new Page6();
                    page6.rotate(page7, page8);
                    page7.rotate(page8);
                    page7.rotate(page9);
                    page8.rotate(page9, page10);
                    page9.rotate(page3);
                    page10.rotate(page4);

                    // The ACT counter is reset to the maximum from page 1, so page1 must have been
                    // read in state CALIBRATING1_PAGE0.
                    page13.setAct(page1.getActMax()); // set ACT
                    page13.embedChecksum();

                    // Page 3 is written first; its reply moves the state to
                    // CALIBRATING9_WROTE_PAGE3, which writes page 4, and so on up to page 13.
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(3);
                    ((C100) command).setData(page3.getPageData());
                    break;
                case CALIBRATING9_WROTE_PAGE3:
                    Log.d("Get Cal Command O2", "CALIBRATING9_WROTE_PAGE3");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(4);
                    ((C100) command).setData(page4.getPageData());
                    break;
                case CALIBRATING10_WROTE_PAGE4:
                    Log.d("Get Cal Command O2", "CALIBRATING10_WROTE_PAGE4");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(6);
                    ((C100) command).setData(page6.getPageData());
                    break;
                case CALIBRATING11_WROTE_PAGE6:
                    Log.d("Get Cal Command O2", "CALIBRATING11_WROTE_PAGE6");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(7);
                    ((C100) command).setData(page7.getPageData());
                    break;
                case CALIBRATING12_WROTE_PAGE7:
                    Log.d("Get Cal Command O2", "CALIBRATING12_WROTE_PAGE7");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(8);
                    ((C100) command).setPageData(page8.getPageData());
                    break;
                case CALIBRATING13_WROTE_PAGE8:
                    Log.d("Get Cal Command O2", "CALIBRATING13_WROTE_PAGE8");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(9);
                    ((C100) command).setPageData(page9.getPageData());
                    break;
                case CALIBRATING14_WROTE_PAGE9:
                    Log.d("Get Cal Command O2", "CALIBRATING14_WROTE_PAGE9");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(10);
                    ((C100) command).setPageData(page10.getPageData());
                    break;
                case CALIBRATING15_WROTE_PAGE10:
                    Log.d("Get Cal Command O2", "CALIBRATING15_WROTE_PAGE10");
                    command = new C100(Command.Type.SET);
                    ((C100) command).setPage(13);
                    ((C100) command).setPageData(page13.getPageData());
                    break;

                // In these states the sensor keeps measuring, so the readings update while a
                // dialog waits for the user.
                case MEASURING:
                case ONE_POINT_CALIBRATION_REQUEST_INPUT:
                case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
                case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
                case PROCESS_CALIBRATION_REQUEST_INPUT:
                case FINISHED_CALIBRATION:
                    Log.d("Get Cal Command O2", "MEASURING");
                    command = getMeasurementCommand();
                    break;
                default:
                    // States not listed send nothing.
                    command = null;
            }
        }
        return command;
    }

    /**
     * Handle the calibration data returned from the sensor and advance the
     * calibration state.
     *
     * @param command the response of the sensor
     * @return the result of the measurement response while measuring, else <code>true</code>
     */
    @Override
    public boolean setCalibrationResponse(Command command) {
        Log.d("O2", "setCalibrationResponse");

        // Stays true in every branch; only the measuring states return the result of
        // setMeasurementResponse instead.
        boolean result = true;
        successful = true;
        updateBatteryReading(command);
        // Only a C101 reply is taken as the identity answer here; any other reply goes on to the
        // state switch.
        if (!prerequisitesDone && command instanceof C101) {
            Log.d("O2", "no identity");
            handleCommandResponse(command);
            successful = prerequisitesDone;
        } else {
            switch (calibrationState) {
                case MEASURING:
                case ONE_POINT_CALIBRATION_REQUEST_INPUT:
                case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
                case PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS:
                case FINISHED_CALIBRATION:
                    Log.d("Set Cal Response O2", calibrationState.toString());
                    return setMeasurementResponse(command);
                case PROCESS_CALIBRATION_REQUEST_INPUT:
                    Log.d("Set Cal Response O2", calibrationState.toString());
                    try {
                        // Loading the saved pages runs applyPage16, so the readings show the
                        // captured values while the user enters the new process value. Load errors
                        // are only printed and the state does not change.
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
                    Log.d("Set Cal Response O2", "CALIBRATING0_NOTHING");
                    if (command instanceof CommandWithPage) {
                        try {
                            // The state advances only when the page parses. Otherwise the same
                            // state sends the page 0 read again.
                            page0 = new Page0(((CommandWithPage) command));
                            calibrationState = StateCalibration.CALIBRATING1_PAGE0;
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 0.", e);
                            forceUnsuccess();
                        }
                    }
                    break;
                case CALIBRATING1_PAGE0:
                    Log.d("Set Cal Response O2", "CALIBRATING1_PAGE0");
                    if (command instanceof CommandWithPage) {
                        try {
                            // Unlike the polling path, this stores page 1 in the field, where the
                            // calibration write reads actMax.
                            page1 = new Page1(((CommandWithPage) command));
                            calibrationState = StateCalibration.CALIBRATING2_CALIB_PAGES;
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 1.");
                            forceUnsuccess();
                        }
                    }
                    break;

                case CALIBRATING2_CALIB_PAGES:
                    Log.d("Set Cal Response O2", "CALIBRATING2_CALIB_PAGES");
                    if (command instanceof C101) {
                        try {
                            // Each of the six pages is parsed on its own, so one bad page does not
                            // stop the others. The state still changes only if successful survives
                            // all of them.
                            page6 = new Page6(((C101) command).getPageData(6));
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 6.");
                            forceUnsuccess();
                        }

                        try {
                            page7 = new Page7(((C101) command).getPageData(7));
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 7.");
                            forceUnsuccess();
                        }

                        try {
                            page8 = new Page8(((C101) command).getPageData(8));
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 8.");
                            forceUnsuccess();
                        }

                        try {
                            page9 = new Page9(((C101) command).getPageData(9));
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 9.");
                            forceUnsuccess();
                        }

                        try {
                            page10 = new Page10(((C101) command).getPageData(10));
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 10.");
                            forceUnsuccess();
                        }
                        try {
                            page13 = new Page13(((C101) command).getPageData(13));
                            // The backup runs only if no earlier page failed, and before any
                            // write, so the files hold the pages as they were before this
                            // calibration.
                            if (successful) backupPages();
                        } catch (Page.PageException e) {
                            Log.e(TAG, "Error while processing page 13.");
                            forceUnsuccess();
                        }
                        if (successful) { // got pages 6 to 13
                            // For a captured process calibration, all pages are saved to files
                            // first. capturedReadingFlag then decides between resetting to
                            // measuring and asking for the new process value.
                            if (readingCaptured && processCalibration) {
                                captureCurrentReading();
                                if (capturedReadingFlag) {
                                    resetToMeasured(false);
                                } else {
                                    calibrationState = StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT;
                                }
                            } else {
                                // The one-point path, and a process calibration without a captured
                                // reading, go straight to computing and writing.
                                calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
                            }
                        }

                    } else {
                        Log.e(TAG, "Not a C101 command received");
                    }
                    break;

                case CALIBRATING_RESUME_PROCESS_CALIBRATION:
                    // Reached after the measurement round trip sent in this state; the next
                    // command computes the slope from the reloaded pages.
                    calibrationState = StateCalibration.CALIBRATING8_GOT_ALL_PREREQUISITES;
                    break;

                // set pages case: for 1pt calibration as well as process calibration
                case CALIBRATING8_GOT_ALL_PREREQUISITES:
                    Log.d("Set Cal Response O2", "CALIBRATING8_GOT_ALL_PREREQUISITES");
                    // The write states never inspect the reply: any response moves to the next
                    // page write, in the order 3, 4, 6, 7, 8, 9, 10, 13.
                    calibrationState = StateCalibration.CALIBRATING9_WROTE_PAGE3; // wrote page 3
                    break;
                case CALIBRATING9_WROTE_PAGE3:
                    Log.d("Set Cal Response O2", "CALIBRATING9_WROTE_PAGE3");
                    calibrationState = StateCalibration.CALIBRATING10_WROTE_PAGE4; // wrote page 4
                    break;
                case CALIBRATING10_WROTE_PAGE4:
                    Log.d("Set Cal Response O2", "CALIBRATING10_WROTE_PAGE4");
                    calibrationState = StateCalibration.CALIBRATING11_WROTE_PAGE6; // wrote page 6
                    break;
                case CALIBRATING11_WROTE_PAGE6:
                    Log.d("Set Cal Response O2", "CALIBRATING11_WROTE_PAGE6");
                    calibrationState = StateCalibration.CALIBRATING12_WROTE_PAGE7; // wrote page 7
                    break;
                case CALIBRATING12_WROTE_PAGE7:
                    Log.d("Set Cal Response O2", "CALIBRATING12_WROTE_PAGE7");
                    calibrationState = StateCalibration.CALIBRATING13_WROTE_PAGE8; // wrote page 8
                    break;
                case CALIBRATING13_WROTE_PAGE8:
                    Log.d("Set Cal Response O2", "CALIBRATING13_WROTE_PAGE8");
                    calibrationState = StateCalibration.CALIBRATING14_WROTE_PAGE9; // wrote page 9
                    break;
                case CALIBRATING14_WROTE_PAGE9:
                    Log.d("Set Cal Response O2", "CALIBRATING14_WROTE_PAGE9");
                    calibrationState = StateCalibration.CALIBRATING15_WROTE_PAGE10; // wrote page 10
                    break;
                case CALIBRATING15_WROTE_PAGE10:
                    Log.d("Set Cal Response O2", "CALIBRATING15_WROTE_PAGE10");
                    // The captured reading is removed only after the last page write is
                    // acknowledged, so an interrupted write sequence leaves the saved files in
                    // place.
                    removeCapturedReadingForSensor();
                    calibrationState = StateCalibration.FINISHED_CALIBRATION; // calibration all done
                    break;
            }
        }
        return result;
    }


    private void backupPages() {
        // Without a backup directory, nothing is written and the calibration goes on.
        if (backupDirectory == null) {
            Log.i(TAG, "Cannot backup page data - no writeable sdcard.");
            return;
        }

        // All files of one backup share a timestamp with one-second resolution, for example
        // <timestamp>_O2_Page3.dat. A second backup within the same second overwrites the first.
        String now = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String fileName = null;
        FileOutputStream outputStream;

        // Each page has its own try block, so a failed file is logged and the remaining pages are
        // still written.
        try {
            fileName = now + "_" + TAG + "_Page3.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page3.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page4.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page4.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page6.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page6.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page7.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page7.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page8.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page8.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page9.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page9.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page10.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page10.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }

        try {
            fileName = now + "_" + TAG + "_Page13.dat";
            File outputFile = new File(backupDirectory, fileName);
            outputStream = new FileOutputStream(outputFile);
            page13.writeToStream(outputStream);
            outputStream.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing " + fileName);
        }
    }

    /**
     * Get a dialog which provide the user with information about the current
     * calibration state.
     *
     * @return The calibration dialog.
     */
    @Override
    public CalibrationDialog getCalibrationDialog() {
        // The dialog gets this sensor so it can read the calibration state and readings.
        O2CalibrationDialog dialog = new O2CalibrationDialog();
        dialog.setSensor(this);
        return dialog;
    }

    /**
     * Get readings for the calibration interface.
     *
     * @return the calibration readings
     */
    @Override
    public ArrayList<Reading> getCalibrationReadings() {
        ArrayList<Reading> result = new ArrayList<Reading>(5);

        result.add(batteryReading);

        // Re-read here as in getMeasurementReadings, so the calibration screen follows the current
        // unit preference.
        measurementUnit = preferences.getInt("O2MeasurementUnit", 0);

        result.add(measurementReadings[measurementUnit]);

        result.add(temperatureReading);

        // Both flags mark the readings as captured when all capture files exist. Each call checks
        // the files twice.
        measurementReadings[measurementUnit].setShowCaptured(capturedReadingExists());
        temperatureReading.setShowCaptured(capturedReadingExists());

        return result;
    }

    /**
     * Get readings for the calibration dialog, depending on the calibration
     * state.
     *
     * @return The array of the calibration dialog readings.
     */
    @Override
    public ArrayList<Reading> getCalibrationDialogReadings() {
        ArrayList<Reading> result;

        // While a process reading can be captured, the live reading, temperature and the editable
        // calibration pressure are shown.
        switch (calibrationState) {
            case PROCESS_CALIBRATION_CAN_CAPTURE_READING: // Capture O2, Temp, Pressure
                result = new ArrayList<Reading>(3);
                result.add(measurementReadings[measurementUnit]);
                result.add(temperatureReading);
                result.add(wCalibrationPressure);
                break;
            default: // O2, Temp, Pressure[ , rH][, NewProcessValue]
                result = new ArrayList<Reading>(4);
                // A new reading with the current value is shown, so the dialog value stays fixed
                // while measuring goes on, and the title can be changed without touching the
                // shared reading.
                InertialNumericalReading dialogMeasurement = new InertialNumericalReading(measurementReadings[measurementUnit].getValue(), measurementReadings[measurementUnit].getTitle(), measurementReadings[measurementUnit].getSubtitle(), measurementReadings[measurementUnit].getUnit());
                if (isInProcessCalibration()) {
                    dialogMeasurement.setTitle("Captured " + dialogMeasurement.getTitle());
                }
                result.add(dialogMeasurement);
                result.add(temperatureReading);
                if (isInProcessCalibration()) {
                    // Builds a fresh process value input with the default and range of the current
                    // unit each time this list is built, so any value typed earlier is dropped.
                    updateProcessCalInput();
                    // The calibration pressure appears as a new reading built from the saved
                    // value, while the one-point branch shows the shared wCalibrationPressure.
                    result.add(new NumericalReading(wCalibrationPressure.getValue(), "Calibration Pressure", "mbar", "", false));
                    result.add(wNewProcessValue);
                } else {
                    result.add(wCalibrationPressure);
                    result.add(wRelativeHumidity);
                }

        }
        return result;
    }

    private void updateProcessCalInput() {
        // Defaults and ranges by unit: 1013 mbar (0 to 2000), 100 %air (0 to 500), 100 %O2 (0 to
        // 200), 10 ppm (0 to 50), 10000 ppb (0 to 50000). Other unit values leave the previous
        // input in place.
        switch (measurementUnit) {
            case 0:
                wNewProcessValue = new NumericalReading(1013f, "New Process Value", "mbar", "", true, 0, 2000);
                break;

            case 1:
                wNewProcessValue = new NumericalReading(100f, "New Process Value", "%air", "", true, 0, 500);
                break;

            case 2:
                wNewProcessValue = new NumericalReading(100f, "New Process Value", "%O2", "", true, 0, 200);
                break;

            case 3:
                wNewProcessValue = new NumericalReading(10f, "New Process Value", "ppm", "", true, 0, 50);
                break;

            case 4:
                wNewProcessValue = new NumericalReading(10000f, "New Process Value", "ppb", "", true, 0, 50000);
                break;
        }
    }

    /**
     * Confirm the set of the calibration readings.
     *
     * @param readings The readings that were set.
     */
    @Override
    public void confirmSetVariables(List<Reading> readings) {
        // For a one-point calibration, index 0 must hold the pressure and index 1 the humidity.
        // Moving to CALIBRATING0_NOTHING starts the page reads.
        if (calibrationState == StateCalibration.ONE_POINT_CALIBRATION_REQUEST_INPUT) { // 1P Calibration
            float setOuterPressure = ((NumericalReading) readings.get(0)).getValue();
            float relativeHumidity = ((NumericalReading) readings.get(1)).getValue();
            wCalibrationPressure.setValue(setOuterPressure);
            wRelativeHumidity.setValue(relativeHumidity);
            calibrationState = StateCalibration.CALIBRATING0_NOTHING;
        } else if (calibrationState == StateCalibration.PROCESS_CALIBRATION_REQUEST_INPUT) { // Process Calibration
            // For a process calibration, only index 0 is read. Humidity is forced to 100 and
            // stored in page 3 as Rh1, since the process formulas do not use it.
            float newProcessValue = ((NumericalReading) readings.get(0)).getValue();
            wRelativeHumidity.setValue(100f);
            wNewProcessValue.setValue(newProcessValue);

            // The next command is one measurement, after which the slope is computed from the
            // reloaded pages. Other states change nothing.
            calibrationState = StateCalibration.CALIBRATING_RESUME_PROCESS_CALIBRATION;

        }
    }

    /**
     * Saves every page field plus both pressures into the app-private directory named
     * sensorNumber_articleNumber. Hashtable.put throws NullPointerException on a null value, so all
     * eleven pages must be set before capture. File names must match capturedReadingExists and
     * loadPagesFromSavedCalibration.
     */
    private void captureCurrentReading() {
        String filepath = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        // Context.getDir creates the directory when it is missing, so the same sensor and article
        // number always map to the same folder.
        File folder = application.getApplicationContext().getDir(filepath, Context.MODE_PRIVATE);
        // An anonymous Hashtable subclass fills the map in its initializer. Enumeration order is
        // unspecified, which does not matter because each key has its own file.
        @SuppressWarnings("serial")
        Hashtable<String, Page> map = new Hashtable<String, Page>() {
            {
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
            }
        };
        // write page data to file
        Enumeration<String> keys = map.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            Page value = map.get(key);
            File f = new File(folder, key);
            try {
                FileOutputStream fos = new FileOutputStream(f);
                // A failed file write is only printed, which leaves that file missing or partial
                // and the remaining files still written.
                fos.write(value.getPageDataToSaveOnFile());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // write Calibration Pressure to file
        File cpf = new File(folder, "wCalibrationPressure");
        try {
            FileOutputStream cpfos = new FileOutputStream(cpf);
            // ByteBuffer writes the float as four big-endian bytes, the form
            // loadPagesFromSavedCalibration decodes.
            cpfos.write(ByteBuffer.allocate(4).putFloat(wCalibrationPressure.getValue()).array());
            cpfos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        File ppf = new File(folder, "processPressure");
        try {
            FileOutputStream cpfos = new FileOutputStream(ppf);
            // measurementPressure is saved under the name "processPressure" and restored into
            // measurementPressure, not into the inherited processPressure.
            cpfos.write(ByteBuffer.allocate(4).putFloat(measurementPressure).array());
            cpfos.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean capturedReadingExists() {
        // Checks only that all thirteen files exist; their size and content are not inspected.
        String filepath = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File folder = application.getApplicationContext().getDir(filepath, Context.MODE_PRIVATE);
        String[] filenames = new String[]{"page3", "page4", "page16", "page0", "page1", "page6", "page7", "page8", "page9", "page10", "page13", "wCalibrationPressure", "processPressure"};
        File f;
        for (int i = 0; i < filenames.length; ++i) {
            f = new File(folder, filenames[i]);
            if (!f.exists())
                return false;
        }
        return true;
    }

    /**
     * Throws on the first file that cannot be opened or page that fails to parse. Fields loaded
     * before that point stay replaced, which is why the callers that abort reset to measuring.
     */
    private void loadPagesFromSavedCalibration() throws Page.IncompletePageException, Page.WrongChecksumException, IOException {
        String filepath = String.valueOf(sensorNumber) + "_" + String.valueOf(articleNumber);
        File folder = application.getApplicationContext().getDir(filepath, Context.MODE_PRIVATE);
        // One 32-byte buffer serves every file in turn, and each page is built from it right after
        // its read.
        byte[] page_data = new byte[32];
        FileInputStream fis;

        fis = new FileInputStream(new File(folder, "page3"));
        fis.read(page_data);
        fis.close();
        page3 = new Page3(page_data);

        fis = new FileInputStream(new File(folder, "page4"));
        fis.read(page_data);
        fis.close();
        page4 = new Page4(page_data);

        fis = new FileInputStream(new File(folder, "page16"));
        fis.read(page_data);
        fis.close();
        page16 = new Page16(page_data);

        fis = new FileInputStream(new File(folder, "page0"));
        fis.read(page_data);
        fis.close();
        page0 = new Page0(page_data);

        fis = new FileInputStream(new File(folder, "page1"));
        fis.read(page_data);
        fis.close();
        page1 = new Page1(page_data);

        fis = new FileInputStream(new File(folder, "page6"));
        fis.read(page_data);
        fis.close();
        page6 = new Page6(page_data);

        fis = new FileInputStream(new File(folder, "page7"));
        fis.read(page_data);
        fis.close();
        page7 = new Page7(page_data);

        fis = new FileInputStream(new File(folder, "page8"));
        fis.read(page_data);
        fis.close();
        page8 = new Page8(page_data);

        fis = new FileInputStream(new File(folder, "page9"));
        fis.read(page_data);
        fis.close();
        page9 = new Page9(page_data);

        fis = new FileInputStream(new File(folder, "page13"));
        fis.read(page_data);
        fis.close();
        page13 = new Page13(page_data);

        fis = new FileInputStream(new File(folder, "page10"));
        fis.read(page_data);
        fis.close();
        page10 = new Page10(page_data);

        Log.d("O2", "wCalibrationPressure");
        fis = new FileInputStream(new File(folder, "wCalibrationPressure"));
        fis.read(page_data);
        fis.close();
        // Decodes the first four bytes big-endian, matching the ByteBuffer write in
        // captureCurrentReading.
        wCalibrationPressure.setValue(ByteBuffer.wrap(page_data).getFloat());

        Log.d("O2", "processPressure");
        fis = new FileInputStream(new File(folder, "processPressure"));
        fis.read(page_data);
        fis.close();
        // This replaces the live measurement pressure until resetToMeasured restores it from
        // wMeasurementPressure.
        measurementPressure = (ByteBuffer.wrap(page_data).getFloat());

        // Recomputes all readings from the restored pages 16 and 3 and the restored
        // measurementPressure.
        applyPage16();
    }


    @Override
    protected void applyPage16() {
        // Runs on every new page 16 and after a capture reload, and feeds all five readings, the
        // temperature reading and the stability ring buffer.
        float temperature, current, mbar, ppm, ppb, percAir, percO2;
        temperature = page16.getTemperature();
        current = page16.getCurrent();
        float i0 = this.page3.getI0();
        float slope = this.page3.getSlope();
        float Pw = calculatePw(temperature);
        // The page 3 slope already carries the 0.205589 factor, so mbar is the net current divided
        // by the calibration slope. Example: a net current of 2055.89 with a page 3 slope of
        // 2.05589 gives 205.589 mbar. All math is float, so a zero slope, or measurementPressure
        // equal to Pw, yields Infinity or NaN instead of an exception.
        mbar = ((calculateI25(current, temperature) - i0) * 0.205589f) / slope;
        // Example: net current 2000 with the stored slope 1.983 from the one-point example,
        // measurementPressure 1013 and Pw 23.373 gives 41117.8 / (1.983 × 0.2095 × 989.627) ≈ 100
        // %air, the value expected in air.
        percAir = ((calculateI25(current, temperature) - i0) * 0.205589f * 100) / ((slope * 0.2095f) * (measurementPressure - Pw));
        // %O2 scales %air by 0.2095, so 100 %air shows as 20.95 %O2.
        percO2 = 0.2095f * percAir;
        float salinity;
        // Salinity comes from an M100 1-Wire accessory only when it reports a value; otherwise 0,
        // which leaves the solubility uncorrected.
        if (application.getSelectedAccessory() instanceof M100_1WireAccessory && ((M100_1WireAccessory) application.getSelectedAccessory()).getaDOSalinity() != null) {
            Log.e("O2", "Set salinity from M100");
            salinity = ((M100_1WireAccessory) application.getSelectedAccessory()).getaDOSalinity();
        } else
            salinity = 0f;
        Log.e("O2", "Salinity: " + salinity);
        // ppm with salinity correction
        ppm = (calculateI25(current, temperature) - this.page3.getI0()) * (getO2Solubility(temperature) - salinity * getSalinityCorrectionFactor(temperature)) * 0.205589f / (slope * 0.2095f * (1013 - calculatePw(temperature)));

        // The ppm line above uses 1013 mbar instead of measurementPressure and lowers the
        // solubility by salinity times the temperature factor. ppb is ppm times 1000, so 8.5 ppm
        // shows as 8500 ppb.
        ppb = 1000 * ppm;

        rPercAir.setValue(percAir);
        rPpm.setValue(ppm);
        rMbar.setValue(mbar);
        rPercO2.setValue(percO2);
        rPpb.setValue(ppb);
        // Temperature is shown straight from page 16, without the 25 °C compensation applied to
        // the current.
        temperatureReading.setValue(temperature);

        // Stability is judged on the raw page 16 current, not the compensated value. Each call
        // stores one value in the ring buffer, so repeated calls with the same page count as
        // repeated samples.
        boolean stabilityCriteriaMet = isStabilityCriteriaMet(current);

        // Defining the stability - none, unstable, stable
        InertialNumericalReading.Stability sStatus = InertialNumericalReading.Stability.NONE;
        // A stable buffer shows STABLE. Otherwise the status depends on the parity of the advanced
        // write pointer: a count of 3 shows UNSTABLE and a count of 4 shows NONE, so an unstable
        // signal alternates between the two.
        if (stabilityCriteriaMet) {
            sStatus = InertialNumericalReading.Stability.STABLE;
        } else if (calibrationCount % 2 == 1) {
            sStatus = InertialNumericalReading.Stability.UNSTABLE;
        }

        rPercAir.setStability(sStatus);
        rPpm.setStability(sStatus);
        rMbar.setStability(sStatus);
        rPercO2.setStability(sStatus);
        rPpb.setStability(sStatus);
    }

    /**
     * Oxygen 1Point-calibration, Oxygen Process-Slope Calibration
     *
     * @return the names of the possible calibrations
     */
    @Override
    public ArrayList<String> getPossibleCalibrations() {
        // The list order is 1-point then process slope.
        ArrayList<String> calibrationTypes = new ArrayList<String>();
        calibrationTypes.add("1-Point Calibration");
        calibrationTypes.add("Process Slope Calibration");
        return calibrationTypes;
    }

    @Override
    public void startCalibration(List<Reading> dialogReadings, int calibrationIndex) {
        // The superclass sets calibrationState first; for the process capture states, the
        // calibration pressure then starts from the current measurement pressure.
        super.startCalibration(dialogReadings, calibrationIndex);
        if (calibrationState == StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING ||
                calibrationState == StateCalibration.PROCESS_CALIBRATION_NOTIFY_CAPTURED_READING_EXISTS) {
            wCalibrationPressure.setValue(wMeasurementPressure.getValue());
        }
    }

    @Override
    public void resetToMeasured(boolean aborted) {
        // Restores measurementPressure from the measurement input, replacing any pressure loaded from
        // the capture files. It also resets the calibration pressure before the superclass resets
        // the state.
        measurementPressure = wMeasurementPressure.getValue();
        // The inherited processPressure is the default for the calibration pressure, the same
        // value the constructor used.
        wCalibrationPressure.setValue(processPressure);
        super.resetToMeasured(aborted);
    }

    /***
     * Calculates the reading at 25 degrees Celsius
     *
     * @param measurementCurrent the current measured at measurementTemperature
     * @param measurementTemp    the temperature
     * @return reading at 25 degrees Celsius
     */
    private float calculateI25(float measurementCurrent, float measurementTemp) {
        // Divides the current by a polynomial in T − 25 whose value is 1 at 25 °C, so a current at
        // 25 °C passes unchanged. At 35 °C the divisor is about 1.2733, so 2000 becomes about
        // 1570.7.
        float t = measurementTemp - 25f;
        float t2 = t * t;
        float t3 = t2 * t;
        float t4 = t3 * t;
        return measurementCurrent / (t * 0.024974f + 1.0f + t2 * 2.280794E-4f + t3 * 7.850421E-7f + t4 * -3.22459E-10f + t4 * t * -5.154592E-12f);
    }

    /***
     * Calculates the water vapour pressure
     *
     * @param temperature the temperature
     * @return Pw the water vapour pressure
     */
    private float calculatePw(float temperature) {
        // Polynomial in T − 20 that returns 23.373 at 20 °C and about 31.67 at 25 °C. It is
        // subtracted from the pressures in the %air, ppm and slope formulas.
        float t1 = temperature - 20f;
        float t2 = t1 * t1;
        float t3 = t2 * t1;
        float t4 = t3 * t1;

        return t1 * (1.4478f) + 23.373f + t2 * (3.9262E-2f) + t3 * (5.9652E-4f) + t4 * (5.3782E-6f) + t4 * t1 * (3.042E-8f);
    }

    private float calculateO2Solubility(float temperature) {
        // Polynomial in the temperature that gives 14.646009 at 0 °C and about 8.24 at 25 °C. Used
        // only by the ppm and ppb process slopes, while applyPage16 uses getO2Solubility with the
        // same coefficients.
        float temp2 = temperature * temperature;
        float temp3 = temp2 * temperature;
        float temp4 = temp3 * temperature;
        return temp4 * temperature * (-2.7825549E-9f) + temp4 * (8.261194E-7f) - temp3 * (1.1381568E-4f) + temp2 * (8.538494E-3f) - temperature * (4.102272E-1f) + 14.646009f;
    }

    private float getO2Solubility(float temperature) {
        // Same coefficients as calculateO2Solubility; this copy feeds the ppm reading in
        // applyPage16, so both must change together to keep the readings and slopes consistent.
        float temp2 = temperature * temperature;
        float temp3 = temp2 * temperature;
        float temp4 = temp3 * temperature;
        return temp4 * temperature * (-2.7825549E-9f) + temp4 * (8.261194E-7f) - temp3 * (1.1381568E-4f) + temp2 * (8.538494E-3f) - temperature * (4.102272E-1f) + 14.646009f;
    }

    private float getSalinityCorrectionFactor(float temperature) {
        // Sixth-degree polynomial in the temperature, 0.087336294 at 0 °C, multiplied by salinity
        // and subtracted from the solubility in the ppm reading.
        float T2 = temperature * temperature;
        float T3 = T2 * temperature;
        float T4 = T3 * temperature;
        float T5 = T4 * temperature;
        float T6 = T5 * temperature;
        return 0.087336294f - 0.0030706192f * temperature + 7.961664E-5f * T2 - 1.6465789E-6f * T3 + 2.261889E-8f * T4 - 1.643671E-10f * T5 + 4.688701E-13f * T6;
    }

    @Override
    public String getRecordingPrefix() {
        return "O2_";
    }

    /**
     * Anything outside min to max is ERROR, anything else outside the warning band is WARNING, and
     * the rest is NORMAL. For 6900, 470 is NORMAL, 300 is WARNING and 200 is ERROR. Callers pass
     * page 0's model number. An unknown number gets all-zero limits, so any non-zero value is
     * ERROR.
     */
    public static Reading.ErrorStatus getAirCurrentStatus(float airCurrent, int articleNumber) {
        float min, max, lowerW, upperW;

        switch (articleNumber) {
            case 6850:
                min = 30f;
                max = 110f;
                lowerW = 35f;
                upperW = 90f;
                break;
            case 6900:
                min = 220f;
                max = 525f;
                lowerW = 460f;
                upperW = 500f;
                break;
            case 6950:
                min = 2000f;
                max = 6000f;
                lowerW = 2500f;
                upperW = 5000f;
                break;
            default:
                min = 0f;
                max = 0f;
                lowerW = 0f;
                upperW = 0f;
        }

        if (airCurrent < min || airCurrent > max)
            return Reading.ErrorStatus.ERROR;
        if (airCurrent < lowerW || airCurrent > upperW)
            return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }

    /**
     * Same three-band check as getAirCurrentStatus; 6900 and 6950 share the wider limits. On 6850
     * a zero current of 0.4 is above 0.3 but below 0.6, so it is WARNING.
     */
    public static Reading.ErrorStatus getZeroCurrentStatus(float zeroCurrent, int articleNumber) {
        float min, max, lowerW, upperW;

        switch (articleNumber) {
            case 6850:
                min = -0.6f;
                max = 0.6f;
                lowerW = -0.3f;
                upperW = 0.3f;
                break;
            case 6900:
            case 6950:
                min = -1.0f;
                max = 1.0f;
                lowerW = -0.5f;
                upperW = 0.5f;
                break;
            default:
                min = 0f;
                max = 0f;
                lowerW = 0f;
                upperW = 0f;
        }

        if (zeroCurrent < min || zeroCurrent > max)
            return Reading.ErrorStatus.ERROR;
        if (zeroCurrent < lowerW || zeroCurrent > upperW)
            return Reading.ErrorStatus.WARNING;
        return Reading.ErrorStatus.NORMAL;
    }

    /**
     * Calibration record: the annotations give each field's bit offset and length. The setters
     * only assign the field, and getCalibrationCommand calls embedChecksum after them before
     * sending the page.
     */
    public static class Page3 extends Page {

        @Unsigned(offset = 8, length = 16)
        private int calibrationDay;

        @Unsigned(offset = 24, length = 12)
        private int minutesFromMidnight;

        @Text(offset = 36, stringLength = 8)
        private String userDescription;

        /**
         * Holds the slope already multiplied by 0.205589; getCalibrationCommand stores it that way
         * and applyPage16 relies on it.
         */
        @Float(offset = 130, length = 18, min = -10000, step = 0.1f)
        private float slope;

        /**
         * Offset current subtracted from the compensated current in every reading; setIsmResponse
         * shows it divided by 1000.
         */
        @Float(offset = 116, length = 14, min = -8190)
        private float i0;

        @Float(offset = 206, length = 12, min = -50, step = 0.1f)
        private float t1;

        @Float(offset = 218, length = 14)
        private float p1;

        /**
         * Receives the raw, uncompensated page 16 current at calibration time.
         */
        @Float(offset = 182, length = 24, min = -16767214)
        private float calibrationCurrent1;

        @Float(offset = 232, length = 7)
        private float rh1;

        public Page3(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page3(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 3;
        }

        public float getSlope() {
            return slope;
        }

        public float getI0() {
            return i0;
        }

        public float getT1() {
            return t1;
        }

        public float getP1() {
            return p1;
        }

        public float getRh1() {
            return rh1;
        }

        public float getCalibrationCurrent1() {
            return calibrationCurrent1;
        }

        public String getUserDescription() {
            return userDescription;
        }

        public void setUserDescription(String userDescription) {
            this.userDescription = userDescription;
        }

        public void setCalibrationDay(int calibrationDay) {
            this.calibrationDay = calibrationDay;
        }

        public void setMinutesFromMidnight(int minutesFromMidnight) {
            this.minutesFromMidnight = minutesFromMidnight;
        }

        public void setSlope(float slope) {
            this.slope = slope;
        }

        public void setCalibrationCurrent1(float calibrationCurrent1) {
            this.calibrationCurrent1 = calibrationCurrent1;
        }

        public void setT1(float t1) {
            this.t1 = t1;
        }

        public void setP1(float p1) {
            this.p1 = p1;
        }

        public void setRh1(float rh1) {
            this.rh1 = rh1;
        }
    }

    public static class Page4 extends Page {

        /**
         * Set to 1 by the calibration write; both fields sit in bits 96 to 109, which
         * Page10.rotate and Page7.rotate(Page8) copy.
         */
        @Unsigned(offset = 106, length = 4)
        private int calibrationMode;

        @Unsigned(offset = 96, length = 10, step = -1f)
        private int polarizationVoltage;

        public Page4(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page4(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 4;
        }

        public void setPolarizationVoltage(int polarizationVoltage) {
            this.polarizationVoltage = polarizationVoltage;
        }

        public void setCalibrationMode(int calibrationMode) {
            this.calibrationMode = calibrationMode;
        }
    }

    /**
     * Live measurement page decoded on demand with getUnsigned instead of annotated fields.
     */
    public static class Page16 extends Page {

        public Page16(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage, false);
        }

        public Page16(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, false);
        }

        @Override
        public byte getPageNumber() {
            return 16;
        }

        public boolean isHighCurrent() {
            // Bit 0x08 of the byte at bit 248 selects the high-current range; getCurrent tests the
            // same bit.
            return (getUnsigned(248, 8) & 0x08) != 0;
        }

        public float getCurrent() {
            int raw = getUnsigned(0, 16);
            // The high range scales by 200 and the low range by 4.
            int multiplier = (getUnsigned(248, 8) & 0x08) != 0 ? 200 : 4;

            // The raw count is subtracted from 12480, so 12000 gives 480 × 4 = 1920 in the low
            // range or 96000 in the high range. Counts above 12480 give negative currents.
            return (12480 - raw) * multiplier;
        }

        public float getTemperature() {
            // Reads 16 bits as a signed value in hundredths: 2500 gives 25.00 and 0xFF9C gives
            // -1.00.
            return ((short) (getUnsigned(32, 16) & 0xffff)) * 0.01f;
        }

        public int getPolarizationVoltage() {
            // The 10-bit field is cast to short, which keeps it in the range 0 to 1023. The
            // calibration write copies it into page 4.
            return ((short) getUnsigned(16, 10));
        }

        public float getImpedance() {
            return (getUnsigned(48, 16) & 0xffff);
        }
    }

    /**
     * Holds the maximum counts; polling passes all three to setProgressReadings, and calibration
     * resets the page 13 ACT to actMax.
     */
    public static class Page1 extends Page {

        @Unsigned(offset = 238, length = 9, step = 48)
        private int ttmMax;

        @Unsigned(offset = 247, length = 9, step = 240)
        private int dliMax;

        @Unsigned(offset = 191, length = 12)
        private int actMax;

        public Page1(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page1(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 1;
        }

        public int getDliMax() {
            return dliMax;
        }

        public int getTtmMax() {
            return ttmMax;
        }

        public int getActMax() {
            return actMax;
        }
    }

    public static class Page6 extends Page {

        /**
         * Used only by the calibration write, where rotate then fills every field before page 6 is
         * sent.
         */
        public Page6() {
            super();
        }

        public Page6(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page6(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 6;
        }

        /**
         * Rebuilds a page 3 layout from the oldest stored record: the upper half of page 7 (bits
         * 128 to 249) lands in bits 8 to 129, and the lower half of page 8 lands in bits 130 to
         * 249. The slope ends up at bit 130 and i0 at bit 116, as in Page3.
         */
        public void rotate(Page7 page7, Page8 page8) {
            putUnsigned(page7.getUnsigned(128, 16), 8, 16);
            putUnsigned(page7.getUnsigned(144, 12), 24, 12);

            // The eight 7-bit groups cover bits 36 to 91, the span of the eight-character
            // description in page 3.
            for (int i = 0; i < 8; ++i) {
                putUnsigned(page7.getUnsigned(156 + 7 * i, 7), 36 + 7 * i, 7);
            }
            putUnsigned(page7.getUnsigned(212, 24), 92, 24);
            putUnsigned(page7.getUnsigned(236, 14), 116, 14);

            putUnsigned(page8.getUnsigned( 8, 18), 130, 18);
            putUnsigned(page8.getUnsigned(26, 14), 148, 14);
            putUnsigned(page8.getUnsigned(40, 20), 162, 20);
            putUnsigned(page8.getUnsigned(60, 24), 182, 24);
            putUnsigned(page8.getUnsigned(84, 12), 206, 12);
            putUnsigned(page8.getUnsigned(96, 14), 218, 14);
            putUnsigned(page8.getUnsigned(110, 7), 232, 7);
            putUnsigned(page8.getUnsigned(117, 11),239, 11);

            embedChecksum();
        }
    }

    public static class Page7 extends Page {

        public Page7(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page7(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 7;
        }

        /**
         * Moves the lower half of page 9 (bits 8 to 129 of a page 3 record) into the upper half of
         * this page, bits 128 to 249.
         */
        public void rotate(Page9 page9) {
            putUnsigned(page9.getUnsigned(  8, 16), 128, 16);
            putUnsigned(page9.getUnsigned( 24, 12), 144, 12);

            for (int i = 0; i < 8; ++i) {
                putUnsigned(page9.getUnsigned(36 + 7 * i, 7), 156 + 7 * i, 7);
            }
            putUnsigned(page9.getUnsigned( 92, 24), 212, 24);
            putUnsigned(page9.getUnsigned(116, 14), 236, 14);

            embedChecksum();
        }

        /**
         * Moves the page 4 record held in the upper half of page 8 into bits 8 to 109, the same
         * offsets Page4 uses.
         */
        public void rotate(Page8 page8) {
            putUnsigned(page8.getUnsigned(128, 20),   8, 20);
            putUnsigned(page8.getUnsigned(148, 24),  28, 24);
            putUnsigned(page8.getUnsigned(172, 12),  52, 12);
            putUnsigned(page8.getUnsigned(184, 14),  64, 14);
            putUnsigned(page8.getUnsigned(198,  7),  78,  7);
            putUnsigned(page8.getUnsigned(205, 11),  85, 11);
            putUnsigned(page8.getUnsigned(216, 10),  96, 10);
            putUnsigned(page8.getUnsigned(226,  4), 106,  4);

            embedChecksum();
        }
    }

    public static class Page8 extends Page {

        public Page8(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page8(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 8;
        }

        /**
         * The lower half takes the upper half of page 9 (slope through bit 249), and the upper
         * half takes the page 4 record from page 10, so page 8 holds one record split across two
         * pages.
         */
        public void rotate(Page9 page9, Page10 page10) {
            putUnsigned(page9.getUnsigned(130, 18),   8, 18);
            putUnsigned(page9.getUnsigned(148, 14),  26, 14);
            putUnsigned(page9.getUnsigned(162, 20),  40, 20);
            putUnsigned(page9.getUnsigned(182, 24),  60, 24);
            putUnsigned(page9.getUnsigned(206, 12),  84, 12);
            putUnsigned(page9.getUnsigned(218, 14),  96, 14);
            putUnsigned(page9.getUnsigned(232,  7), 110,  7);
            putUnsigned(page9.getUnsigned(239, 11), 117, 11);

            putUnsigned(page10.getUnsigned(  8, 20), 128, 20);
            putUnsigned(page10.getUnsigned( 28, 24), 148, 24);
            putUnsigned(page10.getUnsigned( 52, 12), 172, 12);
            putUnsigned(page10.getUnsigned( 64, 14), 184, 14);
            putUnsigned(page10.getUnsigned( 78,  7), 198,  7);
            putUnsigned(page10.getUnsigned( 85, 11), 205, 11);
            putUnsigned(page10.getUnsigned( 96, 10), 216, 10);
            putUnsigned(page10.getUnsigned(106,  4), 226,  4);

            embedChecksum();
        }
    }

    public static class Page9 extends Page {

        public Page9(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page9(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 9;
        }

        /**
         * Copies all of page 3's bytes from position 0, including the checksum embedded just
         * before rotation, so no embedChecksum call follows here.
         */
        public void rotate(Page3 page3) {
            buffer.position(0);
            buffer.put(page3.getPageData());
        }
    }

    public static class Page10 extends Page {

        public Page10(CommandWithPage commandWithPage) throws IncompletePageException, WrongChecksumException {
            super(commandWithPage);
        }

        public Page10(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        public byte getPageNumber() {
            return 10;
        }

        /**
         * Copies bits 8 to 109 of page 4 to the same offsets, so page 10 mirrors the new page 4.
         */
        public void rotate(Page4 page4) {
            putUnsigned(page4.getUnsigned(  8, 20),   8, 20);
            putUnsigned(page4.getUnsigned( 28, 24),  28, 24);
            putUnsigned(page4.getUnsigned( 52, 12),  52, 12);
            putUnsigned(page4.getUnsigned( 64, 14),  64, 14);
            putUnsigned(page4.getUnsigned( 78,  7),  78,  7);
            putUnsigned(page4.getUnsigned( 85, 11),  85, 11);
            putUnsigned(page4.getUnsigned( 96, 10),  96, 10);
            putUnsigned(page4.getUnsigned(106, 4), 106,  4);

            embedChecksum();
        }
    }

    /**
     * Lifetime counters; setIsmResponse divides each getter's result by 24 and rounds before
     * showing days.
     */
    public static class Page13 extends Page {

        @Unsigned(offset = 40, length = 16, step = 24.f)
        private int dliLifetime;

        @Unsigned(offset = 56, length = 16)
        private int ttm;

        @Unsigned(offset = 72, length = 16)
        private int act;

        public Page13(byte[] page) throws IncompletePageException, WrongChecksumException {
            super(page, true);
        }

        @Override
        protected byte getPageNumber() {
            return 13;
        }

        public int getDliLifetime() {
            return this.dliLifetime;
        }

        public int getTtm() {
            // Scales by 2.4 and truncates: 100 gives 240, which the dump shows as 10 days.
            return (int) (this.ttm * 2.4);
        }

        public int getAct() {
            return this.act;
        }

        public void setAct(int act)
        {
            this.act = act;
        }
    }
}
