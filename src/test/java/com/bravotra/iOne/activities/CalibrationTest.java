/*
 * Runs each calibration wizard on the Calibration tab of a sensor screen, under Robolectric and
 * against accessories that StandInHost keeps in memory. The tests share one driving path:
 * calibrationTab opens the tab and start taps a calibration button. waitForPage then blocks until
 * a given wizard page shows an enabled proceed button, and enter, proceed, adjustment, cancel and
 * finish act on that page. After a wizard closes, the tests check the accessory's pages, its m112
 * bytes, its hold flags and the list of requests it received. Fields inside a page are read bit by
 * bit with bits, and wrotePages checks that the full block of eight page writes arrived.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.chooseSensor;
import static com.bravotra.iOne.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalSetData;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalibrationCaptureReading;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalibrationFinished;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalibrationNotifyCapturedReadingExists;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalSetData;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalibrationCaptureReading;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalibrationFinished;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalibrationNotifyCapturedReadingExists;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationCaptureReading;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationDetectStability;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationFinished;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationNotifyCapturedReadingExists;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationStabilityConfirmed;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationValid;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOOnePointCalSetData;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalSetData;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalibrationCaptureReading;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalibrationFinished;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalibrationNotifyCapturedReadingExists;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** The Calibration tab's wizards (J14): pH, O2, CO2 and ODO calibrations, cancel and an invalid entry. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * Bluetooth addresses that StandInHost.find and chooseSensor use to pick each accessory. The
     * ODO tests also open the JBOX address, but with the second flag set.
     */
    private static final String PH = "00:11:22:33:44:01", JBOX = "00:11:22:33:44:03", O2 = "00:11:22:33:44:04",
            ODO = "00:11:22:33:44:05";

    @Before
    public void standardAccessoriesInRange() {
        // Each test finds its accessories through StandInHost, so their pages, hold flags and
        // request lists must start again from the reset state rather than carry over from the test
        // before.
        StandInHost.reset();
        // Screen frames come as the clock passes: the action bar's icon bounces for as long as a calibration runs,
        // and frames that moved the clock themselves would never let the main looper go idle.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * The one-point pH flow has a single data page. After the value is written, the test checks
     * the page field, the block of page writes and the backup files taken from the pages as they
     * were before.
     */
    @Test
    public void phOnePointCalibrationWritesTheBufferPointAndBacksUpTheOldPages() throws IOException {
        // The directory is emptied before the calibration, so the eight files counted at the end
        // are the ones this run wrote.
        File backup = backupDirectory();
        StandInAccessory iLink = StandInHost.find(PH);
        // Cloned before the wizard runs, because the calibration writes into this same array.
        byte[] oldPage3 = iLink.pages[3].clone();
        Phone phone = calibrationTab(PH, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, PhCalSetData.class);
        assertEquals(string(R.string.one_point_cal_title), text(dialog(phone), R.id.calibration_dialog_title));
        enter(phone, 0, "4.00");
        proceed(phone);
        waitForPage(phone, PhCalibrationFinished.class);
        assertEquals(string(R.string.dialog_calibration_success), text(page(phone), R.id.dialog_calibration_success));
        finish(phone, PhCalibrationFinished.class);
        assertTrue(ShadowToast.showedToast(string(R.string.message_calibration_success)));

        // The 14-bit field that starts at bit 124 holds the pH as raw * 0.0011 - 2. For 4.00 the
        // raw value is about 5455, since 5455 * 0.0011 - 2 = 4.0005. The 0.002 tolerance allows
        // for one or two raw steps.
        assertEquals(4.00, bits(iLink.pages[3], 124, 14) * 0.0011 - 2, 0.002);
        assertTrue(wrotePages(iLink));
        // Eight backups, one for each page in the write block that wrotePages checks.
        assertEquals(8, backup.list().length);
        assertArrayEquals(oldPage3, Files.readAllBytes(backupFile(backup, "_pH_Page3.dat").toPath()));
    }

    /**
     * The process calibration runs in two passes. The first pass only captures a reading and
     * closes with a toast. The second pass finds that capture, asks for the process value and
     * writes it.
     */
    @Test
    public void phProcessCalibrationCapturesAReadingAndLaterWritesTheProcessValue() {
        StandInAccessory iLink = StandInHost.find(PH);
        Phone phone = calibrationTab(PH, false);

        start(phone, R.id.second_cal_button);
        waitForPage(phone, PhCalibrationCaptureReading.class);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));
        assertTrue(ShadowToast.showedToast(string(R.string.calibration_value_captured)));
        // The capture pass must not write any page. pageSet gives the request name for this
        // accessory's kind.
        assertFalse(iLink.requests.contains(pageSet(iLink)));

        start(phone, R.id.second_cal_button);
        waitForPage(phone, PhCalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, PhCalSetData.class);
        assertEquals(string(R.string.process_cal_title), text(dialog(phone), R.id.calibration_dialog_title));
        enter(phone, 0, "6.80");
        proceed(phone);
        finish(phone, PhCalibrationFinished.class);

        assertEquals(6.80, bits(iLink.pages[3], 124, 14) * 0.0011 - 2, 0.002);
        assertTrue(wrotePages(iLink));
    }

    /**
     * Damages the file that holds the captured page 3 between the two passes. The second pass must
     * then end as canceled and send no page write.
     */
    @Test
    public void phProcessCalibrationFromABrokenCaptureIsCanceledAndWritesNothing() throws IOException {
        StandInAccessory iLink = StandInHost.find(PH);
        Phone phone = calibrationTab(PH, false);

        start(phone, R.id.second_cal_button);
        waitForPage(phone, PhCalibrationCaptureReading.class);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));
        // The captured page 3 (sensor 100001, article 30389700) no longer adds up to its checksum.
        File page3 = new File(RuntimeEnvironment.getApplication().getDir("100001_30389700", Context.MODE_PRIVATE), "page3");
        byte[] saved = Files.readAllBytes(page3.toPath());
        // Changing one byte is enough to break the page's checksum.
        saved[0]++;
        Files.write(page3.toPath(), saved);

        start(phone, R.id.second_cal_button);
        waitForPage(phone, PhCalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, PhCalSetData.class);
        enter(phone, 0, "6.80");
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));
        assertTrue(ShadowToast.showedToast(string(R.string.calibration_canceled)));
        assertFalse(iLink.requests.contains(pageSet(iLink)));
    }

    /**
     * The O2 one-point flow takes pressure and humidity as two inputs. While the wizard is on its
     * last page the accessory must be in hold, and it must leave hold after the wizard closes.
     */
    @Test
    public void o2OnePointCalibrationWritesPressureAndHumidityUnderHoldMode() {
        StandInAccessory m100 = StandInHost.find(O2);
        Phone phone = calibrationTab(O2, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, O2CalSetData.class);
        enter(phone, 0, "950");
        enter(phone, 1, "50");
        proceed(phone);
        waitForPage(phone, O2CalibrationFinished.class);
        assertEquals(1, m100.hold[1]);
        finish(phone, O2CalibrationFinished.class);

        // The pressure is a 14-bit field at bit 218, so it can hold 0 to 16383. The humidity is a
        // 7-bit field at bit 232, so it can hold 0 to 127. Both entered values fit.
        assertEquals(950, bits(m100.pages[3], 218, 14));
        assertEquals(50, bits(m100.pages[3], 232, 7));
        assertTrue(wrotePages(m100));
        assertTrue(phone.runUntil(() -> m100.hold[1] == 0, 10000));
    }

    /**
     * The pressure is typed during the capture pass and the process value during the second pass.
     * The written pressure must come from the capture, and the slope field must change.
     */
    @Test
    public void o2ProcessSlopeCalibrationWritesTheCapturedPressure() {
        StandInAccessory m100 = StandInHost.find(O2);
        // The 18-bit slope at bit 130 is read before the calibration so the test can show later
        // that it changed.
        long oldSlope = bits(m100.pages[3], 130, 18);
        Phone phone = calibrationTab(O2, false);

        start(phone, R.id.second_cal_button);
        // The user types the process pressure as soon as the step shows its input field.
        waitForReadings(phone, O2CalibrationCaptureReading.class, 3);
        enter(phone, 0, "950");
        // The value is typed before the page enables proceed. The test then waits for the enabled
        // page, so the typed value has to survive the page's next refresh.
        waitForPage(phone, O2CalibrationCaptureReading.class);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));
        assertTrue(ShadowToast.showedToast(string(R.string.calibration_value_captured)));

        start(phone, R.id.second_cal_button);
        waitForPage(phone, O2CalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, O2CalSetData.class);
        enter(phone, 0, "200");
        proceed(phone);
        finish(phone, O2CalibrationFinished.class);

        // The pressure typed at the capture, and 100 % humidity; a new slope.
        assertEquals(950, bits(m100.pages[3], 218, 14));
        assertEquals(100, bits(m100.pages[3], 232, 7));
        assertTrue(bits(m100.pages[3], 130, 18) != oldSlope);
        assertTrue(wrotePages(m100));
        assertFalse(m100.requests.contains("Z103"));
    }

    /**
     * Same pH field as the pH test, at bit 124 with 14 bits and raw * 0.0011 - 2. Here 7.50 needs
     * a raw value of about 8636.
     */
    @Test
    public void co2OnePointCalibrationWritesThePhPoint() {
        StandInAccessory jBox = StandInHost.find(JBOX);
        Phone phone = calibrationTab(JBOX, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, CO2CalSetData.class);
        enter(phone, 0, "7.50");
        proceed(phone);
        finish(phone, CO2CalibrationFinished.class);

        assertEquals(7.50, bits(jBox.pages[3], 124, 14) * 0.0011 - 2, 0.002);
        assertTrue(wrotePages(jBox));
    }

    /**
     * Breaks page 6 only for the first reply after proceed. The wizard must then read the history
     * pages again and still finish with the whole write block and eight backups.
     */
    @Test
    public void co2CalibrationReadsTheHistoryPagesAgainWhenOneArrivesBroken() {
        File backup = backupDirectory();
        StandInAccessory jBox = StandInHost.find(JBOX);
        Phone phone = calibrationTab(JBOX, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, CO2CalSetData.class);
        enter(phone, 0, "7.50");
        // Page 6 comes with a wrong checksum in the first reply to the history pages.
        jBox.pages[6][0]++;
        // Requests from before this point are excluded, so the search below only looks at what the
        // wizard sent after proceeding.
        int sent = jBox.requests.size();
        proceed(phone);
        assertTrue(phone.runUntil(() -> jBox.requests.subList(sent, jBox.requests.size()).contains("R101"), 20000));
        // Restores the checksum once the R101 request has been seen, so the next reply comes
        // through whole and the wizard can finish.
        jBox.pages[6][0]--;
        finish(phone, CO2CalibrationFinished.class);

        assertTrue(wrotePages(jBox));
        assertEquals(8, backup.list().length);
    }

    /**
     * Sets the CO2 unit preference to mmHg before the tab opens. The captured value must then be
     * shown converted, and the calibration must still write its pages.
     */
    @Test
    public void co2ProcessCalibrationInMmHgWritesThePages() {
        StandInAccessory jBox = StandInHost.find(JBOX);
        // The user has chosen mmHg as the CO2 unit.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE).edit()
                .putInt("CO2MeasurementUnit", 1).commit();
        Phone phone = calibrationTab(JBOX, false);

        start(phone, R.id.second_cal_button);
        waitForPage(phone, CO2CalibrationCaptureReading.class);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));

        start(phone, R.id.second_cal_button);
        waitForPage(phone, CO2CalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, CO2CalSetData.class);
        // The captured 35.0 mbar shown in mmHg.
        assertEquals("26.25 mmHg", hudValue(phone, 0));
        enter(phone, 0, "30");
        proceed(phone);
        finish(phone, CO2CalibrationFinished.class);

        assertTrue(wrotePages(jBox));
        // The process calibration stores its point at 25 °C as 0 mV (raw 8191) at the pH that the entered CO2 gives.
        assertEquals(8191, bits(jBox.pages[3], 138, 14));
        // Checks only that the pH field changed from this raw value after the entered CO2 was
        // applied.
        assertTrue(bits(jBox.pages[3], 124, 14) != 5454);
    }

    /**
     * The pressure is typed as soon as two readings are built, before proceed is enabled. The
     * second pass must then show that same pressure as its second reading.
     */
    @Test
    public void co2CaptureTakesAPressureTypedRightAfterTheStepAppears() {
        Phone phone = calibrationTab(JBOX, false);
        start(phone, R.id.second_cal_button);
        // The user types as soon as the step shows its input field.
        waitForReadings(phone, CO2CalibrationCaptureReading.class, 2);
        enter(phone, 0, "950");
        waitForPage(phone, CO2CalibrationCaptureReading.class);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 20000));

        start(phone, R.id.second_cal_button);
        waitForPage(phone, CO2CalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, CO2CalSetData.class);
        // hudValue counts every reading row, so index 1 is the second row, whatever its kind. The
        // failure message is the value that was actually shown.
        assertTrue(hudValue(phone, 1), hudValue(phone, 1).startsWith("950"));
    }

    /**
     * After the entered values, the ODO one-point flow goes through the validity page, where the
     * adjustment option is chosen. The test checks the result in the m112 bytes, which ByteBuffer
     * reads big-endian by default.
     */
    @Test
    public void odoOnePointCalibrationOnAnM100WritesM112UnderHoldMode() {
        StandInAccessory m100 = StandInHost.find(ODO);
        Phone phone = calibrationTab(ODO, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, ODOOnePointCalSetData.class);
        enter(phone, 0, "980");
        enter(phone, 1, "40");
        proceed(phone);
        waitForPage(phone, ODOCalibrationValid.class);
        assertEquals(1, m100.hold[1]);
        adjustment(phone, true);
        finish(phone, ODOCalibrationFinished.class);
        assertTrue(ShadowToast.showedToast(string(R.string.message_calibration_success)));

        ByteBuffer m112 = ByteBuffer.wrap(m100.m112);
        assertEquals(2, m112.get(0));
        assertEquals(1, m112.get(1));
        assertEquals(26.5f, m112.getFloat(6), 0.001f);
        // The entered pressure 980 is the short at offset 50, and the entered humidity 40 is the
        // byte at offset 52.
        assertEquals(980, m112.getShort(50));
        assertEquals(40, m112.get(52));
        // S112 must be sent exactly twice.
        assertEquals(2, Collections.frequency(m100.requests, "R200/S112"));
        assertTrue(m100.requests.contains("R200/G129"));
        assertTrue(phone.runUntil(() -> m100.hold[1] == 0, 10000));
    }

    /**
     * Opens the JBOX with the second flag set, waits for the stability page, and captures 990 as
     * the pressure. It then enters 90 as the process value and chooses calibration instead of
     * adjustment.
     */
    @Test
    public void odoProcessCalibrationOnTheJBoxCapturesAndWritesTheProcessValue() {
        StandInAccessory jBox = StandInHost.find(JBOX);
        Phone phone = calibrationTab(JBOX, true);

        start(phone, R.id.second_cal_button);
        waitForStability(phone, "Sensor stable and ready for calibration");
        proceed(phone);
        waitForPage(phone, ODOCalibrationCaptureReading.class);
        enter(phone, 0, "990");
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 10000));
        assertTrue(ShadowToast.showedToast(string(R.string.calibration_value_captured)));

        start(phone, R.id.second_cal_button);
        waitForPage(phone, ODOCalibrationNotifyCapturedReadingExists.class);
        proceed(phone);
        waitForPage(phone, ODOCalibrationStabilityConfirmed.class);
        enter(phone, 0, "90");
        proceed(phone);
        waitForPage(phone, ODOCalibrationValid.class);
        adjustment(phone, false);
        finish(phone, ODOCalibrationFinished.class);

        ByteBuffer m112 = ByteBuffer.wrap(jBox.m112);
        assertEquals(4, m112.get(0));
        assertEquals(2, m112.get(1));
        // The process value is the float at offset 31, and the captured pressure 990 is the short
        // at offset 50.
        assertEquals(90f, m112.getFloat(31), 0.001f);
        assertEquals(990, m112.getShort(50));
    }

    /**
     * With the alternative validity preference on, each of two process calibrations in a row must
     * take at least ten G100 readings of its own. These are counted from its S112 write up to its
     * first G129.
     */
    @Test
    public void odoAlternativeValidityCheckOfEachProcessCalibrationTakesItsOwnTenReadings() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE).edit()
                .putBoolean("processCalAlternative", true).commit();
        StandInAccessory jBox = StandInHost.find(JBOX);
        Phone phone = calibrationTab(JBOX, true);
        for (int round = 1; round <= 2; round++) {
            start(phone, R.id.second_cal_button);
            waitForStability(phone, "Sensor stable and ready for calibration");
            proceed(phone);
            waitForPage(phone, ODOCalibrationCaptureReading.class);
            enter(phone, 0, "990");
            proceed(phone);
            assertTrue(phone.runUntil(() -> dialog(phone) == null, 10000));

            start(phone, R.id.second_cal_button);
            waitForPage(phone, ODOCalibrationNotifyCapturedReadingExists.class);
            proceed(phone);
            waitForPage(phone, ODOCalibrationStabilityConfirmed.class);
            enter(phone, 0, "90");
            // Marks where this round's requests begin, so the requests of round 1 do not count
            // toward round 2.
            int sent = jBox.requests.size();
            proceed(phone);
            waitForPage(phone, ODOCalibrationValid.class);
            // The readings between the process value's write and the first validity read
            List<String> check = new ArrayList<>(jBox.requests.subList(sent, jBox.requests.size()));
            // If no G129 has been sent yet, the count runs to the end of the list.
            int end = check.contains("R200/G129") ? check.indexOf("R200/G129") : check.size();
            assertTrue("round " + round, Collections.frequency(check.subList(check.indexOf("R200/S112"), end), "R200/G100") >= 10);
            adjustment(phone, false);
            finish(phone, ODOCalibrationFinished.class);
        }
    }

    /**
     * The third button starts scaling. It has no capture pass, goes straight from stability to the
     * value page, and writes m112 only once.
     */
    @Test
    public void odoProcessScalingOnTheJBoxWritesTheScalingValue() {
        StandInAccessory jBox = StandInHost.find(JBOX);
        Phone phone = calibrationTab(JBOX, true);

        start(phone, R.id.third_cal_button);
        waitForStability(phone, "Sensor stable and ready for scaling");
        proceed(phone);
        waitForPage(phone, ODOCalibrationStabilityConfirmed.class);
        enter(phone, 0, "80");
        proceed(phone);
        waitForPage(phone, ODOCalibrationFinished.class);
        assertEquals(string(R.string.scaling_successful), text(page(phone), R.id.dialog_calibration_success));
        finish(phone, ODOCalibrationFinished.class);

        ByteBuffer m112 = ByteBuffer.wrap(jBox.m112);
        assertEquals(5, m112.get(0));
        assertEquals(1, m112.get(1));
        assertEquals(80f, m112.getFloat(31), 0.001f);
        assertEquals(1, Collections.frequency(jBox.requests, "R200/S112"));
    }

    /**
     * Cancels on the data page after a value was typed. No page may change, no page write may be
     * sent, hold must end, and the tab's button must become usable again.
     */
    @Test
    public void cancelReturnsTheSensorToMeasuringAndLeavesTheCalibrationUnchanged() {
        StandInAccessory m100 = StandInHost.find(O2);
        // A deep copy, so Arrays.deepEquals later compares against the pages as they were before
        // the wizard.
        byte[][] pages = copy(m100.pages);
        Phone phone = calibrationTab(O2, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, O2CalSetData.class);
        // Waits until hold is on, so the test shows that cancel really ends it.
        assertTrue(phone.runUntil(() -> m100.hold[1] == 1, 10000));
        enter(phone, 0, "950");
        cancel(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 10000));
        assertTrue(ShadowToast.showedToast(string(R.string.calibration_canceled)));
        assertTrue(phone.runUntil(() -> enabled(phone, R.id.first_cal_button), 10000));

        assertTrue(Arrays.deepEquals(pages, m100.pages));
        assertFalse(m100.requests.contains(pageSet(m100)));
        assertTrue(phone.runUntil(() -> m100.hold[1] == 0, 10000));
    }

    /**
     * 15 is above the 14.0 limit. The field shows the error, proceed stays disabled, and three
     * seconds later the wizard is still on the same page with nothing written.
     */
    @Test
    public void anOutOfRangeEntryKeepsTheWizardOnItsStep() {
        StandInAccessory iLink = StandInHost.find(PH);
        Phone phone = calibrationTab(PH, false);

        start(phone, R.id.first_cal_button);
        waitForPage(phone, PhCalSetData.class);
        enter(phone, 0, "15");
        assertEquals("The value must be between 0.0 and 14.0", input(phone, 0).getError().toString());
        View proceed = page(phone).getView().findViewById(R.id.proceed_button);
        assertFalse(proceed.isEnabled());
        // Runs the phone's clock for 3000 ms so that any late page change or write would have time
        // to happen.
        phone.run(3000);
        assertTrue(page(phone) instanceof PhCalSetData);
        assertEquals(string(R.string.insert_data_status_message),
                text(dialog(phone), R.id.calibration_dialog_status_message));
        assertFalse(iLink.requests.contains(pageSet(iLink)));

        enter(phone, 0, "4");
        // The same proceed view is checked again: a valid 4 must enable it without the page being
        // rebuilt.
        assertTrue(proceed.isEnabled());
    }

    /**
     * Pausing and resuming the sensor screen must close the open CO2 wizard, and a new wizard must
     * then start normally.
     */
    @Test
    public void co2CalibrationDialogFollowsTheSensorScreenAsTheOthersDo() {
        Phone phone = calibrationTab(JBOX, false);
        start(phone, R.id.first_cal_button);
        waitForPage(phone, CO2CalSetData.class);

        // The sensor screen goes to the background and comes back with a new sensor, which measures: the wizard
        // of the old one closes on the next reply.
        phone.topController().pause().resume();
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 10000));
        start(phone, R.id.first_cal_button);
        waitForPage(phone, CO2CalSetData.class);
    }

    /**
     * Detaches and reattaches the Calibration fragment, so its view is destroyed and built again
     * while the fragment object stays. The buttons of the rebuilt view must still start a wizard.
     */
    @Test
    public void theCalibrationTabMadeAgainByThePagerStartsItsCalibrations() {
        Phone phone = calibrationTab(JBOX, false);
        // The button is only enabled once the tab is ready; without this wait the fragment may not
        // be in the list yet.
        assertTrue(phone.runUntil(() -> enabled(phone, R.id.first_cal_button), 40000));
        Sensor sensor = phone.top();
        Fragment tab = null;
        for (Fragment fragment : sensor.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof com.bravotra.iOne.tabs.Calibration) tab = fragment;
        }
        // The pager drops the tab's view and makes it again, keeping the tab.
        sensor.getSupportFragmentManager().beginTransaction().detach(tab).commit();
        // executePendingTransactions runs each transaction at once, so the detach takes effect
        // before the attach.
        sensor.getSupportFragmentManager().executePendingTransactions();
        sensor.getSupportFragmentManager().beginTransaction().attach(tab).commit();
        sensor.getSupportFragmentManager().executePendingTransactions();

        start(phone, R.id.first_cal_button);
        waitForPage(phone, CO2CalSetData.class);
    }

    // ----- helpers -----

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The app's backup directory, emptied: it persists across tests. */
    private static File backupDirectory() {
        // Looks up the backup directory under the application's own directory. listFiles returns
        // null when the directory does not exist yet, so there is nothing to delete then. Only the
        // entries directly inside are deleted.
        File backup = new File(((ISenseApplication) RuntimeEnvironment.getApplication()).getIsenseDirectory(), "backup");
        File[] old = backup.listFiles();
        if (old != null) for (File file : old) file.delete();
        return backup;
    }

    private static File backupFile(File backup, String suffix) {
        // Returns the first file whose name ends with the suffix. Throwing AssertionError makes a
        // missing backup fail the test with its suffix.
        for (File file : backup.listFiles()) if (file.getName().endsWith(suffix)) return file;
        throw new AssertionError("no backup " + suffix);
    }

    /** The name of a page write as it reaches the accessory: iLink and RS400 name a SET differently. */
    private static String pageSet(StandInAccessory accessory) {
        // Accessories with classic set receive S100, and all others receive W100.
        return accessory.classic ? "S100" : "W100";
    }

    /** Whether the accessory got the page writes of a 1-wire calibration once: pages 3, 4, 6 to 10 and 13 in a row. */
    private static boolean wrotePages(StandInAccessory accessory) {
        // The pattern is eight page writes in a row.
        List<String> writes = Collections.nCopies(8, pageSet(accessory));
        // Only the page requests: an M100 puts its own requests in between.
        List<String> pageRequests = new ArrayList<>(accessory.requests);
        pageRequests.retainAll(Arrays.asList("G100", "R100", "G101", "R101", "S100", "W100"));
        // There must be exactly eight writes, and they must appear as one unbroken run. A page
        // read between two writes would split the run, so indexOfSubList would return -1.
        return Collections.frequency(pageRequests, pageSet(accessory)) == 8
                && Collections.indexOfSubList(pageRequests, writes) >= 0;
    }

    private static byte[][] copy(byte[][] pages) {
        // Every row is cloned as well, so later writes to the accessory's pages do not change the
        // copy.
        byte[][] out = new byte[pages.length][];
        for (int i = 0; i < pages.length; i++) out[i] = pages[i].clone();
        return out;
    }

    /** A page field of length bits at a bit offset, least significant bit first. */
    private static long bits(byte[] page, int offset, int length) {
        // Bit n of the page is bit n % 8 of byte n / 8. For offset 124 with length 14, the read
        // runs from byte 15 bit 4 to byte 17 bit 1, and each bit becomes bit i of the result.
        long value = 0;
        for (int i = 0; i < length; i++) {
            int bit = offset + i;
            if ((page[bit / 8] & (1 << (bit % 8))) != 0) value |= 1L << i;
        }
        return value;
    }

    /** Chooses the sensor and opens its Calibration tab. */
    private static Phone calibrationTab(String address, boolean second) {
        // The second flag is passed through to chooseSensor unchanged.
        Phone phone = chooseSensor(address, second);
        click(phone, R.id.button_calibrate);
        // Waits up to 8 s until the top screen is Sensor; every later helper casts it to that
        // type.
        assertTrue(phone.runUntil(() -> phone.top() instanceof Sensor, 8000));
        return phone;
    }

    /** Waits for the tab's calibration button, taps it and waits for the wizard. */
    private static void start(Phone phone, int button) {
        // A button can stay disabled for a long time while the tab loads, hence the 40 s limit.
        // The wizard then needs its view before any page can be found.
        assertTrue(phone.runUntil(() -> enabled(phone, button), 40000));
        tap(phone, ((Activity) phone.top()).findViewById(button));
        assertTrue(phone.runUntil(() -> dialog(phone) != null && dialog(phone).getView() != null, 8000));
    }

    /** Whether the tab shows the button enabled; the tab's view comes after the sensor screen. */
    private static boolean enabled(Phone phone, int button) {
        // findViewById returns null until the tab's view exists, and that counts as not enabled.
        View view = ((Activity) phone.top()).findViewById(button);
        return view != null && view.isEnabled();
    }

    /**
     * Returns null when the top screen is not a sensor screen, or when the fragment tagged
     * "calibration dialog" is missing or no longer added. The tests treat each of these cases as a
     * closed wizard.
     */
    private static CalibrationDialog dialog(Phone phone) {
        if (!(phone.top() instanceof Sensor)) return null;
        Fragment dialog = ((Sensor) phone.top()).getSupportFragmentManager().findFragmentByTag("calibration dialog");
        return dialog != null && dialog.isAdded() ? (CalibrationDialog) dialog : null;
    }

    /** The wizard's current page. */
    private static Fragment page(Phone phone) {
        CalibrationDialog dialog = dialog(phone);
        // The current page is whichever child fragment sits in the calibration_content container.
        return dialog == null ? null : dialog.getChildFragmentManager().findFragmentById(R.id.calibration_content);
    }

    /** Waits until the page has just built its first readings, before the next refresh. */
    private static void waitForReadings(Phone phone, Class<? extends Fragment> type, int count) {
        // Counts every child of the readings container, input fields included. It can succeed
        // before the page enables proceed, which is the moment the typing-early tests need.
        assertTrue(phone.runUntil(() -> type.isInstance(page(phone)) && page(phone).getView() != null
                && ((ViewGroup) page(phone).getView().findViewById(R.id.dialog_readings)).getChildCount() >= count, 40000));
    }

    /** Waits until the wizard shows the page with its proceed button enabled. */
    private static void waitForPage(Phone phone, Class<? extends Fragment> type) {
        // The failure message names the page class that never appeared, or whose proceed button
        // never became enabled.
        assertTrue("waiting for " + type.getSimpleName(), phone.runUntil(() -> type.isInstance(page(phone))
                && page(phone).getView() != null && page(phone).getView().findViewById(R.id.proceed_button).isEnabled(), 40000));
    }

    /** Waits until the stability page tells that the sensor is stable. */
    private static void waitForStability(Phone phone, String stable) {
        waitForPage(phone, ODOCalibrationDetectStability.class);
        // The stability page can show proceed enabled before it reports stability, so its text is
        // also compared with the expected sentence.
        assertTrue(phone.runUntil(() -> page(phone) instanceof ODOCalibrationDetectStability
                && stable.equals(text(page(phone), R.id.check_stability_text_old)), 20000));
    }

    /** Proceeds on the finished page and waits until the wizard has closed. */
    private static void finish(Phone phone, Class<? extends Fragment> finished) {
        // Proceeding closes the wizard, which is why dialog is then expected to return null.
        waitForPage(phone, finished);
        proceed(phone);
        assertTrue(phone.runUntil(() -> dialog(phone) == null, 10000));
    }

    private static String text(Fragment fragment, int id) {
        return com.bravotra.iOne.Screens.text(fragment.getView(), id);
    }

    private static EditText input(Phone phone, int n) {
        // Only HudInputNumber children are collected, in layout order, so n counts input fields
        // and skips plain readings. An n past the last field throws.
        List<HudInputNumber> inputs = new ArrayList<>();
        ViewGroup readings = page(phone).getView().findViewById(R.id.dialog_readings);
        for (int i = 0; i < readings.getChildCount(); i++) {
            if (readings.getChildAt(i) instanceof HudInputNumber) inputs.add((HudInputNumber) readings.getChildAt(i));
        }
        return inputs.get(n).findViewById(R.id.hudInputValue);
    }

    /** Types a value into the page's n-th input field. */
    private static void enter(Phone phone, int n, String value) {
        input(phone, n).setText(value);
        // settle lets the page react to the new text, for example by validating it and enabling or
        // disabling proceed, before the test reads the result.
        phone.settle();
    }

    /** The value the page's n-th reading shows. */
    private static String hudValue(Phone phone, int n) {
        // Unlike input, n here counts every child in the readings container.
        ViewGroup readings = page(phone).getView().findViewById(R.id.dialog_readings);
        return com.bravotra.iOne.Screens.text(readings.getChildAt(n), R.id.value);
    }

    /** Chooses adjustment or calibration on the valid page and proceeds. */
    private static void adjustment(Phone phone, boolean adjustment) {
        // The radio click must land before proceed, because proceeding acts on whichever option is
        // checked.
        page(phone).getView().findViewById(adjustment ? R.id.radio_adjustment : R.id.radio_calibration).performClick();
        proceed(phone);
    }

    private static void proceed(Phone phone) {
        tap(phone, page(phone).getView().findViewById(R.id.proceed_button));
    }

    private static void cancel(Phone phone) {
        tap(phone, page(phone).getView().findViewById(R.id.cancel_button));
    }

    /** Taps a ButtonText, which takes its clicks on its inner view, once it is enabled. */
    private static void tap(Phone phone, View button) {
        // Checks that the button is enabled before pressing, so a disabled button makes the test
        // fail here and not later.
        assertTrue(button.isEnabled());
        com.bravotra.iOne.Screens.press(phone, button);
    }
}
