/*
 * Robolectric tests of the Sensor screen opened from SensorOptions. They cover the tab it opens
 * on, how the pager and the action bar tabs stay in step, the values the ISM and measurement tabs
 * show for each accessory, the screen ending when its accessory stops answering, the shared
 * diagnostic report, and recording to and exporting from files. huds walks the view tree into a
 * map from title to value. expectHud and expectHuds run the phone until those values appear and
 * then assert, and entries reads a recording back as pairs of objects. Many tests change an
 * accessory's data between two waits, so the second wait shows that the screen follows the change.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.chooseSensor;
import static com.bravotra.iOne.Screens.click;
import static com.bravotra.iOne.Screens.press;
import static com.bravotra.iOne.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.HudBattery;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.controls.TappableViewPager;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.tabs.Ism;
import com.bravotra.iOne.tabs.Measurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** The Sensor screen: its tabs and pulse, ISM, the diagnostic report, live values, recording and tap snapshots. */
@RunWith(RobolectricTestRunner.class)
public class SensorScreenTest {
    /**
     * Addresses of the accessories used here, passed to chooseSensor and StandInHost.find.
     */
    static final String PH = "00:11:22:33:44:01", PH_4850I = "00:11:22:33:44:02", JBOX = "00:11:22:33:44:03",
            M100_1WIRE = "00:11:22:33:44:04", M100_RS400 = "00:11:22:33:44:05";

    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
    }

    // ----- what the tests read on the Sensor screen -----

    /** Chooses the sensor, presses a SensorOptions button and waits for the Sensor screen the next reply opens. */
    static Sensor open(Phone phone, int button) {
        // Waits up to 8000 ms and returns the Sensor found, so later asserts can compare its
        // identity with phone.top().
        click(phone, button);
        assertTrue(phone.runUntil(() -> phone.top() instanceof Sensor, 8000));
        return phone.top();
    }

    /** Title and shown value of every hud under the view (the battery hud as "Battery", input fields by their text). */
    static Map<String, String> huds(View view) {
        // LinkedHashMap keeps the depth-first order in which huds appear, though map equality
        // ignores order. A title that occurs twice keeps the later value, since putAll overwrites.
        // The three hud types are tested before ViewGroup, so a hud's own children are never
        // walked, and a view of none of these kinds adds nothing.
        Map<String, String> huds = new LinkedHashMap<>();
        if (view instanceof HudText) {
            huds.put(text(view, R.id.title), text(view, R.id.value));
        } else if (view instanceof HudBattery) {
            huds.put("Battery", text(view, R.id.value));
        } else if (view instanceof HudInputNumber) {
            huds.put(text(view, R.id.title), text(view, R.id.hudInputValue));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) huds.putAll(huds(((ViewGroup) view).getChildAt(i)));
        }
        return huds;
    }

    static View tabView(Sensor sensor, Class<? extends Fragment> tab) {
        // Returns the view of the first fragment of the given class, or null when no such fragment
        // exists yet.
        for (Fragment fragment : sensor.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) return fragment.getView();
        }
        return null;
    }

    static Map<String, String> huds(Sensor sensor, Class<? extends Fragment> tab) {
        View view = tabView(sensor, tab);
        // The empty map lets runUntil keep polling while the tab's fragment is missing, instead of
        // failing on null.
        return view == null ? new LinkedHashMap<>() : huds(view);
    }

    /** The stability marker a tab's hud shows. */
    static String marker(Sensor sensor, Class<? extends Fragment> tab, String title) {
        // Looks only at direct children of the readings group that are HudText, and returns null
        // when no hud has that title. Unlike huds, this throws when the tab has no view.
        ViewGroup readings = tabView(sensor, tab).findViewById(R.id.readings);
        for (int i = 0; i < readings.getChildCount(); i++) {
            View hud = readings.getChildAt(i);
            if (hud instanceof HudText && text(hud, R.id.title).equals(title)) return text(hud, R.id.status);
        }
        return null;
    }

    /** Waits until the tab's huds show the given titles and values, then compares them. */
    /** Opens the pH iLink's Sensor screen on its measurement tab once the pH reading shows. */
    static Sensor measuringPh(Phone phone) {
        Sensor sensor = open(phone, R.id.button_measure);
        // Waiting for the first pH value to show means readings already arrive before a test
        // starts recording.
        expectHud(phone, Measurement.class, "pH Value", "6.50");
        return sensor;
    }

    static void expectHuds(Phone phone, Class<? extends Fragment> tab, Map<String, String> expected) {
        Sensor sensor = phone.top();
        // The boolean from runUntil is not checked. If the wait runs out, the assertEquals below
        // fails and shows both maps.
        phone.runUntil(() -> huds(sensor, tab).equals(expected), 15000);
        // The identity check comes first, so a screen that closed during the wait fails with this
        // message rather than with a map mismatch.
        assertSame("the Sensor screen closed", sensor, phone.top());
        assertEquals(expected, huds(sensor, tab));
    }

    static void expectHud(Phone phone, Class<? extends Fragment> tab, String title, String value) {
        Sensor sensor = phone.top();
        // Same order as expectHuds: wait without checking, then the identity check, then the value
        // compared with the title as the message.
        phone.runUntil(() -> value.equals(huds(sensor, tab).get(title)), 15000);
        assertSame("the Sensor screen closed", sensor, phone.top());
        assertEquals(title, value, huds(sensor, tab).get(title));
    }

    static Map<String, String> map(String... titlesAndValues) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments alternate title and value. For example, map("DLI", "21 days", "ACT", "4 days")
        // gives {DLI=21 days, ACT=4 days} in that order. An odd count throws
        // ArrayIndexOutOfBoundsException on the last title.
        for (int i = 0; i < titlesAndValues.length; i += 2) map.put(titlesAndValues[i], titlesAndValues[i + 1]);
        return map;
    }

    /** A short tap in the middle of the Sensor screen's pages. */
    static void tap(Phone phone, Sensor sensor) {
        TappableViewPager pager = sensor.findViewById(R.id.content);
        // Down and up at the pager's centre, 50 ms and 2 pixels apart, so the movement stays a
        // short tap rather than a swipe. settle then lets the work the tap starts run.
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x + 2, y, 0));
        phone.settle();
    }

    static SharedPreferences preferences() {
        // The tests write flags here with commit, which stores them synchronously, before opening
        // the screen that reads them.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE);
    }

    /** The app's storage directory, emptied: it outlives a test within one JVM. */
    static File emptyStorage() {
        File dir = ((ISenseApplication) RuntimeEnvironment.getApplication()).getIsenseDirectory();
        // Contents are removed depth first and the directory is then recreated, in case it was
        // deleted or never existed.
        deleteContents(dir);
        dir.mkdirs();
        return dir;
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for a plain file or a missing directory, which ends the
        // recursion.
        if (files == null) return;
        for (File file : files) {
            // Children go before their directory, since File.delete fails on a directory that is
            // not empty.
            deleteContents(file);
            file.delete();
        }
    }

    static List<File> recordings(File dir) {
        List<File> files = new ArrayList<>();
        // Only files ending in .readings count, so the export subdirectory and its CSV files are
        // skipped.
        for (File file : dir.listFiles()) if (file.getName().endsWith(".readings")) files.add(file);
        return files;
    }

    /** The (readings, date) entries of a recording file. */
    static List<Object[]> entries(File file) throws IOException, ClassNotFoundException {
        // Reads objects in pairs until EOFException, the normal end of an ObjectInputStream. If
        // the second read of a pair hits the end, that partial pair is not added.
        List<Object[]> entries = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            while (true) entries.add(new Object[] {in.readObject(), in.readObject()});
        } catch (EOFException end) {
            return entries;
        }
    }

    @SuppressWarnings("unchecked")
    static List<Reading> readings(Object[] entry) {
        // The first object of an entry is the list of readings. The second is the Date that the
        // CSV check formats.
        return (List<Reading>) entry[0];
    }

    /**
     * Returns the value of the first reading with that title, cast to NumericalReading. It throws
     * AssertionError when no reading has the title, so a missing column fails the test.
     */
    static float value(Object[] entry, String title) {
        for (Reading reading : readings(entry)) {
            if (reading.getTitle().equals(title)) return ((NumericalReading) reading).getValue();
        }
        throw new AssertionError("no " + title);
    }

    // ----- jobs -----

    @Test
    public void theScreenOpensOnTheChosenTabChangesTabBySwipeAndByTheActionBarAndKeepsPulsing() {
        // Tabs are switched on before the screen opens. With Calibrate the pager starts on page 1,
        // and the selected action bar tab matches it.
        preferences().edit().putBoolean(Sensor.PREF_USE_TABS, true).commit();
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = open(phone, R.id.button_calibrate);
        phone.run(500);
        TappableViewPager pager = sensor.findViewById(R.id.content);
        ActionBar bar = sensor.getActionBar();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(1, bar.getSelectedNavigationIndex());

        // A page change on the pager must move the selected tab, and selecting a tab must move the
        // pager, so both directions are checked.
        pager.setCurrentItem(2);
        phone.settle();
        assertEquals(2, bar.getSelectedNavigationIndex());
        expectHud(phone, Measurement.class, "pH Value", "6.50");

        bar.selectTab(bar.getTabAt(0));
        phone.settle();
        assertEquals(0, pager.getCurrentItem());
        expectHud(phone, Ism.class, "DLI", "21 days");

        StandInAccessory iLink = StandInHost.find(PH);
        // At least three more requests within 4000 ms show that polling continues after the tab
        // changes.
        int sent = iLink.requests.size();
        phone.run(4000);
        assertTrue(iLink.requests.size() >= sent + 3);
    }

    @Test
    public void aSensorThatNoLongerAnswersEndsTheScreenAfterTheFailureStreak() {
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "DLI", "21 days");
        StandInAccessory iLink = StandInHost.find(PH);
        // The accessory goes silent once the ISM values have shown. Within 60000 ms the screen
        // must be finishing after six or more further requests, with result code 101 and the
        // closed-connection toast, and SensorOptions must be on top afterwards.
        iLink.answering = false;
        int answered = iLink.requests.size();
        assertTrue(phone.runUntil(sensor::isFinishing, 60000));
        assertTrue(iLink.requests.size() - answered >= 6);
        assertEquals(101, shadowOf(sensor).getResultCode());
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.closed_connection)));
        phone.settle();
        assertTrue(phone.top() instanceof SensorOptions);
    }

    @Test
    public void theIsmTabShowsEachSensorsHealthFromItsPages() {
        // Each row holds the address, the chooseSensor flag and every hud the ISM tab must show.
        // expectHuds compares whole maps, so an extra or missing hud fails.
        Object[][] sensors = {
                // pH: page 13 DLI 500 h, ACT 100 h, TTM 50 h in days; pH 4.00/177.5 mV and 7.00/0 mV give 100 % and 7.00
                {PH, false, map("Battery", "> 90%", "DLI", "21 days", "ACT", "4 days", "TTM", "2 days",
                        "Slope", "100.02 %", "Zero Point", "7.00 pH")},
                // CO2 (no battery hud off an iLink): page 13 DLI 20 days, ACT 100 h, TTM 50 units of 2.4 h
                {JBOX, false, map("DLI", "20 days", "ACT", "4 days", "TTM", "5 days", "Slope", "100.02 %",
                        "Zero Point", "7.00 pH")},
                // O2: page 13 DLI 1000 days, ACT 500 h, TTM 1000 units of 2.4 h; slope -60 nA, zero current 0.4 nA
                {M100_1WIRE, false, map("DLI", "1000 days", "ACT", "21 days", "TTM", "100 days", "Slope", "-60.00 nA",
                        "Zero Point", "0.40 nA")},
                // ODO: M100 DLI 400 and ACT 100 days, M132 phases 52.1 and 26.4 degrees
                {M100_RS400, false, map("DLI", "400 days", "ACT", "100 days", "Phase 0%", "52.10 °",
                        "Phase 100%", "26.40 °")}};
        for (Object[] sensor : sensors) {
            StandInHost.reset();
            Phone phone = chooseSensor((String) sensor[0], (Boolean) sensor[1]);
            open(phone, R.id.button_ism);
            @SuppressWarnings("unchecked") Map<String, String> expected = (Map<String, String>) sensor[2];
            expectHuds(phone, Ism.class, expected);
        }
        // These are the requests of the ODO accessory, from the last pass. After its first
        // R200/G134, which must not be the very first request, both R200/G100 and R200/G132 must
        // follow in any order.
        List<String> odo = StandInHost.find(M100_RS400).requests;
        int first = odo.indexOf("R200/G134");
        assertTrue(first > 0);
        assertTrue(odo.subList(first, odo.size()).containsAll(Arrays.asList("R200/G100", "R200/G132")));
    }

    @Test
    public void aFullIsmReplyOfAPhOrCo2SensorBringsTheNextRequestAfterOneSecond() {
        for (String address : Arrays.asList(PH, JBOX)) {
            StandInHost.reset();
            Phone phone = chooseSensor(address, false);
            open(phone, R.id.button_ism);
            expectHud(phone, Ism.class, "Slope", "100.02 %");
            StandInAccessory accessory = StandInHost.find(address);
            int sent = accessory.requests.size();
            // After the slope shows, 9000 ms must bring at least 7 new requests. At one request
            // per 1.0 s about 9 fit, at 1.5 s only 6, so 7 tells the two rates apart.
            phone.run(9000);
            // A reply every 1.0 s rather than every 1.5 s
            assertTrue(address, accessory.requests.size() - sent >= 7);
        }
    }

    @Test
    public void theSlopeOfAnO2_6900SensorWithinItsLimitsShowsAsNormal() {
        // Model 6900, slope -480 nA
        StandInHost.find(M100_1WIRE).page(0, 22, 15, 6900).page(3, 130, 18, 95200);
        // The pages change before the accessory is opened, so the first ISM read already sees the
        // new model and slope.
        Phone phone = chooseSensor(M100_1WIRE, false);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "Slope", "-480.00 nA");
        // The readings group is searched directly, as in marker, because the check is on the
        // colour of the value text rather than on the text itself.
        ViewGroup readings = tabView(sensor, Ism.class).findViewById(R.id.readings);
        for (int i = 0; i < readings.getChildCount(); i++) {
            View hud = readings.getChildAt(i);
            if (hud instanceof HudText && text(hud, R.id.title).equals("Slope")) {
                // Green, not the orange of a warning
                assertEquals(0xff58a747, ((TextView) hud.findViewById(R.id.value)).getCurrentTextColor());
                return;
            }
        }
        // Reached only when the readings group holds no HudText titled Slope.
        throw new AssertionError("no Slope hud");
    }

    @Test
    public void theDiagnosticReportIsSharedOnceAndTheButtonAndTabsComeBack() {
        // Each row holds the address, the chooseSensor flag, a hud title and value to wait for,
        // and then the subject and text the share intent must carry.
        Object[][] sensors = {
                {PH, false, "DLI", "21 days", "ILink/Sensor Diagnostic",
                        "AbstractAccessory: iLink 27E\nIdentifier AbstractAccessory: SN IL7001\n\nSensor Type: pH sensor\n"
                                + "Article Number: 30389700\nSerial Number: 100001\n\nDLI: 21 Days\nACT: 4 Days\nTTM: 2 Days\n\n"
                                + "Slope: 100.02 %\nOffset: 7.00 pH\n"},
                {JBOX, false, "DLI", "20 days", "ILink/Sensor Diagnostic",
                        "AbstractAccessory: J-Box BTLE 0000067E\nIdentifier AbstractAccessory: MAC 00:11:22:33:44:03\n\n"
                                + "Sensor Type: CO2 sensor\nArticle Number: 52000003\nSerial Number: 100003\n\nDLI: 20 Days\n"
                                + "ACT: 4 Days\nTTM: 5 Days\n\nSlope: 100.02 %\nOffset: 7.00 pH\n"},
                {M100_1WIRE, false, "DLI", "1000 days", "ILink/Sensor Diagnostic",
                        "AbstractAccessory: M100 0000077E\nIdentifier AbstractAccessory: MAC 00:11:22:33:44:04\n\n"
                                + "Sensor Type: O2 sensor\nArticle Number: 52000004\nSerial Number: 100004\n\nDLI: 1000 Days\n"
                                + "ACT: 21 Days\nTTM: 100 Days\n\nSlope: -60.00 nA\nOffset: 0.40 pA\n"},
                {M100_RS400, false, "DLI", "400 days", "J-Box BTLE/Sensor Diagnostic",
                        "AbstractAccessory: M100 0100077E\nIdentifier AbstractAccessory: SN M17005\n\nSensor Type: odo\n"
                                + "Article Number: 52200005\nSerial Number: 200005\n\nDLI: 400 Days\nACT: 100 Days\n\n"
                                + "Phase 0 (Last Calibration): 52.10 °\nPhase 100 (Last Calibration): 26.40 °\n"}};
        for (Object[] sensor : sensors) {
            StandInHost.reset();
            // Toasts are cleared on each pass, so the success toast checked at the end comes from
            // this pass.
            ShadowToast.reset();
            Phone phone = chooseSensor((String) sensor[0], (Boolean) sensor[1]);
            Sensor screen = open(phone, R.id.button_ism);
            expectHud(phone, Ism.class, (String) sensor[2], (String) sensor[3]);
            View button = screen.findViewById(R.id.hexdump);
            TappableViewPager pager = screen.findViewById(R.id.content);
            // Pressing disables both the button and the pager until the screen comes back from
            // sharing.
            press(phone, button);
            assertFalse(button.isEnabled());
            assertFalse(pager.isEnabled());

            // Waits for exactly one outgoing intent collected in phone.external.
            assertTrue(phone.runUntil(() -> phone.external.size() == 1, 8000));
            Intent share = phone.external.get(0);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(sensor[4], share.getStringExtra(Intent.EXTRA_SUBJECT));
            // Runs of spaces or NUL characters before a line break are removed before comparing,
            // so trailing filler on a line does not matter.
            assertEquals(sensor[5], share.getStringExtra(Intent.EXTRA_TEXT).replaceAll("[ \\x00]+\n", "\n"));

            // The share app comes up over the screen; the user comes back.
            phone.topController().pause().stop();
            // Pause and stop, then restart and resume, stand for the share app covering the screen
            // and the user returning. The button and the pager must both be enabled again within
            // 8000 ms.
            phone.run(1000);
            phone.topController().restart().start().resume();
            assertTrue(phone.runUntil(() -> button.isEnabled() && pager.isEnabled(), 8000));
            phone.run(3000);
            // Three more seconds with still only one external intent show that the report is
            // shared once per press.
            assertEquals(1, phone.external.size());
            assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.message_hexdump_success)));
        }
    }

    @Test
    public void theMeasurementTabShowsEachSensorsLiveValuesAndFollowsThem() {
        // pH: page 16 pH voltage 29.5 mV gives 6.50 at 25 °C; 0 mV gives the zero point 7.00 at 30 °C, where the
        // impedances are referred to 25 °C (glass x 10^(5/35), reference x 1.1).
        Object[][] sensors = {
                {PH, false, map("Battery", "> 90%", "pH Value", "6.50", "Temperature", "25.0 °C",
                        "Glass Impedance", "200 M\u2126", "Reference Impedance", "100 k\u2126"),
                        (Runnable) () -> StandInHost.find(PH).page(16, 64, 16, 0).page(16, 80, 16, 3000),
                        map("Battery", "> 90%", "pH Value", "7.00", "Temperature", "30.0 °C",
                                "Glass Impedance", "278 M\u2126", "Reference Impedance", "110 k\u2126")},
                // pH 4850i: its page 16 has glass and reference the other way round, in MΩ both, and an ORP value.
                {PH_4850I, false, map("Battery", "> 90%", "pH Value", "6.50", "ORP value", "0.00 mV",
                        "Temperature", "25.0 °C", "Glass Impedance", "100 M\u2126", "Reference Impedance", "200 M\u2126"),
                        (Runnable) () -> StandInHost.find(PH_4850I).page(16, 32, 16, 800).page(16, 80, 16, 3000),
                        map("Battery", "> 90%", "pH Value", "6.51", "ORP value", "100.00 mV",
                                "Temperature", "30.0 °C", "Glass Impedance", "139 M\u2126", "Reference Impedance", "220 M\u2126")},
                // CO2: page 16 partial pressure 350 and 500 in 0.1 mbar
                {JBOX, false, map("CO2 Value", "35.00 mbar", "Temperature", "25.0 °C"),
                        (Runnable) () -> StandInHost.find(JBOX).page(16, 128, 16, 500),
                        map("CO2 Value", "50.00 mbar", "Temperature", "25.0 °C")},
                // O2: page 16 current (12480 - raw) x 4 pA over the -60 nA slope after the 0.4 nA zero current
                {M100_1WIRE, false, map("O2 Value", "211.4 mbar", "Temperature", "25.0 °C"),
                        (Runnable) () -> StandInHost.find(M100_1WIRE).page(16, 0, 16, 19676),
                        map("O2 Value", "100.0 mbar", "Temperature", "25.0 °C")},
                // ODO on the J-Box: M131 process pressure in the input field, M100 % air and medium temperature
                {JBOX, true, map("O2 Value", "100.0 % air", "Temperature", "25.0 °C", "Process Pressure", "1013.0"),
                        (Runnable) () -> ByteBuffer.wrap(StandInHost.find(JBOX).m400.get("100"))
                                .putFloat(0, 50f).putFloat(48, 30f),
                        map("O2 Value", "50.0 % air", "Temperature", "30.0 °C", "Process Pressure", "1013.0")}};
        // Each row holds the address, the chooseSensor flag, the huds shown first, a Runnable that
        // changes the accessory's data, and the huds that must follow. ByteBuffer.wrap writes into
        // the stored array itself, so the JBOX row's floats at offsets 0 and 48 reach the next
        // replies.
        for (Object[] sensor : sensors) {
            StandInHost.reset();
            Phone phone = chooseSensor((String) sensor[0], (Boolean) sensor[1]);
            open(phone, R.id.button_measure);
            @SuppressWarnings("unchecked") Map<String, String> before = (Map<String, String>) sensor[2];
            expectHuds(phone, Measurement.class, before);
            ((Runnable) sensor[3]).run();
            @SuppressWarnings("unchecked") Map<String, String> after = (Map<String, String>) sensor[4];
            expectHuds(phone, Measurement.class, after);
        }
    }

    @Test
    public void theBatteryHudFollowsTheIlinksBatteryState() {
        Phone phone = chooseSensor(PH, false);
        open(phone, R.id.button_measure);
        // The initial battery text is awaited before comstat changes, so the next check sees a
        // transition.
        expectHud(phone, Measurement.class, "Battery", "> 90%");
        // The iLink's replies now carry battery state 1 in their comstat's upper bits.
        StandInHost.find(PH).comstat = 0x40;
        expectHud(phone, Measurement.class, "Battery", "10% - 50%");
    }

    @Test
    public void theStabilityMarkerFollowsTheSensorsStatus() {
        Phone phone = chooseSensor(M100_RS400, false);
        Sensor sensor = open(phone, R.id.button_measure);
        expectHud(phone, Measurement.class, "O2 Value", "100.0 % air");
        assertEquals("stable", marker(sensor, Measurement.class, "O2 Value"));
        // M100 extended status: the low two bits 1 mean "not stable"
        ByteBuffer.wrap(StandInHost.find(M100_RS400).m400.get("100")).putShort(94, (short) 1);
        // The status short at byte 94 is written into the stored array through the wrap. Setting 1
        // and then 2 shows the marker changing in both directions, each within 8000 ms.
        assertTrue(phone.runUntil(() -> "unstable".equals(marker(sensor, Measurement.class, "O2 Value")), 8000));
        ByteBuffer.wrap(StandInHost.find(M100_RS400).m400.get("100")).putShort(94, (short) 2);
        assertTrue(phone.runUntil(() -> "stable".equals(marker(sensor, Measurement.class, "O2 Value")), 8000));
    }

    @Test
    public void aRecordingAppendsEachReadingSetAndIsRenamedAndExportedAsTyped() throws Exception {
        // Storage is emptied first, because the number of .readings files is asserted.
        File dir = emptyStorage();
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = measuringPh(phone);
        View record = sensor.findViewById(R.id.measure);
        // The first click starts recording. The button title turns to Stop and one file appears,
        // named pH_ followed by the date and time.
        record.performClick();
        phone.settle();
        assertEquals("Stop", text(record, R.id.title));
        assertEquals(1, recordings(dir).size());
        File recording = recordings(dir).get(0);
        String name = recording.getName();
        assertTrue(name, name.matches("pH_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.readings"));

        // The test records 2500 ms at the first value, changes the page and waits for 7.00 on
        // screen. The file must then hold at least three entries, the first 6.50 and the last
        // 7.00.
        phone.run(2500);
        StandInHost.find(PH).page(16, 64, 16, 0);
        expectHud(phone, Measurement.class, "pH Value", "7.00");
        record.performClick();
        phone.settle();
        assertEquals("Record", text(record, R.id.title));
        List<Object[]> entries = entries(recording);
        assertTrue(entries.size() >= 3);
        assertEquals(6.50f, value(entries.get(0), "pH Value"), 0.005f);
        assertEquals(7.00f, value(entries.get(entries.size() - 1), "pH Value"), 0.005f);

        // Stopping leaves the rename dialog shown as fragment "fndf". Its prefix is the file name
        // without .readings, and the typed name is added after an underscore.
        DialogFragment rename = (DialogFragment) sensor.getSupportFragmentManager().findFragmentByTag("fndf");
        AlertDialog dialog = (AlertDialog) rename.getDialog();
        String stem = name.substring(0, name.length() - ".readings".length());
        assertEquals(stem, ((TextView) dialog.findViewById(R.id.name_prefix)).getText().toString());
        assertEquals(".readings", ((TextView) dialog.findViewById(R.id.name_suffix)).getText().toString());
        ((EditText) dialog.findViewById(R.id.name)).setText("tank 4");
        ((CheckBox) dialog.findViewById(R.id.export)).setChecked(true);
        // Confirming with a name and Export ticked removes the old file. It leaves stem_tank
        // 4.readings with every entry and writes stem_tank 4.csv into the export subdirectory.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.settle();

        assertFalse(recording.exists());
        File renamed = new File(dir, stem + "_tank 4.readings");
        assertEquals(entries.size(), entries(renamed).size());
        List<String> csv = Files.readAllLines(new File(dir, "export/" + stem + "_tank 4.csv").toPath(), StandardCharsets.UTF_8);
        assertEquals("Comstat, pH Value (), Temperature (°C), Glass Impedance (M\u2126), Reference Impedance (k\u2126), Date", csv.get(0));
        assertEquals(entries.size() + 1, csv.size());
        SimpleDateFormat csvDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Each CSV row is the fixed comstat text, the four values as Float.toString prints them,
        // and the entry's Date as yyyy/MM/dd HH:mm:ss. For example, 6.5f appears as 6.5. The
        // header line accounts for the extra line counted above.
        for (int i = 0; i < entries.size(); i++) {
            Object[] entry = entries.get(i);
            assertEquals("11000000, " + value(entry, "pH Value") + ", " + value(entry, "Temperature") + ", "
                    + value(entry, "Glass Impedance") + ", " + value(entry, "Reference Impedance") + ", "
                    + csvDate.format((Date) entry[1]), csv.get(i + 1));
        }
    }

    @Test
    public void aRecordingEndsWhenTheScreenPausesAndRecordsAgainAfterIt() {
        File dir = emptyStorage();
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = measuringPh(phone);
        View record = sensor.findViewById(R.id.measure);
        record.performClick();
        phone.settle();
        // Pausing ends the recording. After resume and 2500 ms the button reads Record again, and
        // recording anew creates a second file instead of appending to the first.
        phone.topController().pause();
        phone.topController().resume();
        phone.run(2500);
        assertEquals("Record", text(record, R.id.title));
        record.performClick();
        phone.settle();
        assertEquals("Stop", text(record, R.id.title));
        assertEquals(2, recordings(dir).size());
    }

    @Test
    public void aReplyAwaitedOverAResumeIsNotAskedAgainFromBehindAbout() {
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "DLI", "21 days");
        StandInAccessory iLink = StandInHost.find(PH);
        int asked = iLink.requests.size();
        iLink.answering = false;
        // The accessory stays silent until at least one request after the ISM values goes
        // unanswered. The screen is then paused and resumed while that reply is still awaited.
        assertTrue(phone.runUntil(() -> iLink.requests.size() > asked, 5000));
        phone.topController().pause();
        phone.topController().resume();
        iLink.answering = true;
        // About is opened with the accessory answering again. Every request sent during the 8000
        // ms on About must be G011, so no ISM request is asked again from behind it. An empty list
        // also passes.
        sensor.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        phone.settle();
        assertTrue(phone.top() instanceof About);
        int before = iLink.requests.size();
        phone.run(8000);
        List<String> sent = iLink.requests.subList(before, iLink.requests.size());
        assertEquals(sent.toString(), Collections.nCopies(sent.size(), "G011"), sent);
    }

    @Test
    public void anEmptyNameOrUseDefaultKeepsTheDefaultName() {
        File dir = emptyStorage();
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = measuringPh(phone);
        View record = sensor.findViewById(R.id.measure);
        // Two record and stop rounds: the first confirms with an empty name, the second presses
        // the negative button. Export is ticked both times.
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            record.performClick();
            phone.run(1500);
            record.performClick();
            phone.settle();
            AlertDialog dialog = (AlertDialog) ((DialogFragment) sensor.getSupportFragmentManager().findFragmentByTag("fndf")).getDialog();
            ((CheckBox) dialog.findViewById(R.id.export)).setChecked(true);
            dialog.getButton(button).performClick();
            phone.settle();
        }
        List<String> names = new ArrayList<>();
        for (File file : recordings(dir)) names.add(file.getName());
        // Sorting by name orders the files by their time stamp, so names.get(0) is the file from
        // the first round, the one confirmed with an empty name.
        Collections.sort(names);
        assertEquals(names.toString(), 2, names.size());
        for (String name : names) assertTrue(name, name.matches("pH_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.readings"));
        // Rename with an empty name exports the ticked CSV under the default name; "Use default" ignores the tick.
        String first = names.get(0).replace(".readings", ".csv");
        assertEquals(Collections.singletonList(first), Arrays.asList(new File(dir, "export").list()));
    }

    @Test
    public void withMeasureOnTapATapRecordsOneEntryNamedForTheSensor() throws Exception {
        // Each row holds the address, the chooseSensor flag and the prefix the single file's name
        // must start with.
        Object[][] sensors = {{PH, false, "pH_"}, {JBOX, false, "co2_"}, {M100_1WIRE, false, "O2_"}, {M100_RS400, false, "oDO_"}};
        for (Object[] sensor : sensors) {
            StandInHost.reset();
            File dir = emptyStorage();
            // Measure on tap is switched on and confirm save off, written with commit on each pass
            // before the screen opens.
            preferences().edit().putBoolean(Sensor.PREF_MEASURE_ON_TAP, true).putBoolean(Sensor.PREF_CONFIRM_SAVE, false).commit();
            Phone phone = chooseSensor((String) sensor[0], (Boolean) sensor[1]);
            Sensor screen = open(phone, R.id.button_measure);
            // 6000 ms lets values arrive before the tap, so the one entry holds readings to
            // compare with the huds.
            phone.run(6000);
            tap(phone, screen);
            // "Confirm save" off: no file name dialog.
            assertNull(screen.getSupportFragmentManager().findFragmentByTag("fndf"));
            List<File> files = recordings(dir);
            assertEquals(1, files.size());
            assertTrue(files.get(0).getName(), files.get(0).getName().startsWith((String) sensor[2]));
            List<Object[]> entries = entries(files.get(0));
            assertEquals(1, entries.size());
            Map<String, String> shown = huds(screen, Measurement.class);
            int numbers = 0;
            for (Reading reading : readings(entries.get(0))) {
                if (!(reading instanceof NumericalReading)) continue;
                NumericalReading number = (NumericalReading) reading;
                // Each numerical reading must match the hud of the same title, as formatted value
                // plus unit. The trim lets a reading with an empty unit compare without a trailing
                // space, and at least two readings must be numerical.
                assertEquals(number.getTitle(), shown.get(number.getTitle()), (number.getFormattedValue() + " " + number.getUnit()).trim());
                numbers++;
            }
            assertTrue(numbers >= 2);
        }
    }
}
