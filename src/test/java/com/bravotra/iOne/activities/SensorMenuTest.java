/*
 * Tests the Sensor screen's options menu under Robolectric against StandInAccessory devices. It
 * covers unit choice per sensor, the DLI reset and ODO blink-interval wizards, the tabs,
 * measure-on-tap and confirm-save toggles, and trips to the readings and About screens. Tests
 * connect and open a tab with SensorScreenTest's constants and helpers, then reach menu items and
 * dialogs through item, select and dialog. Device effects are read from each accessory's requests
 * log and m400 byte arrays, and settings from the shared preferences.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.chooseSensor;
import static com.bravotra.iOne.Screens.leaveAndReturn;
import static com.bravotra.iOne.Screens.press;
import static com.bravotra.iOne.Screens.text;
import static com.bravotra.iOne.activities.SensorScreenTest.JBOX;
import static com.bravotra.iOne.activities.SensorScreenTest.M100_1WIRE;
import static com.bravotra.iOne.activities.SensorScreenTest.M100_RS400;
import static com.bravotra.iOne.activities.SensorScreenTest.PH;
import static com.bravotra.iOne.activities.SensorScreenTest.emptyStorage;
import static com.bravotra.iOne.activities.SensorScreenTest.expectHud;
import static com.bravotra.iOne.activities.SensorScreenTest.huds;
import static com.bravotra.iOne.activities.SensorScreenTest.measuringPh;
import static com.bravotra.iOne.activities.SensorScreenTest.open;
import static com.bravotra.iOne.activities.SensorScreenTest.preferences;
import static com.bravotra.iOne.activities.SensorScreenTest.recordings;
import static com.bravotra.iOne.activities.SensorScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.tabs.Ism;
import com.bravotra.iOne.tabs.Measurement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** The Sensor screen's menu: measurement unit, reset DLI, ODO blink interval, options, readings and About. */
@RunWith(RobolectricTestRunner.class)
public class SensorMenuTest {

    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
    }

    /**
     * An item of the options menu Android built through the screen's onCreateOptionsMenu (the screen keeps that
     * menu; it doesn't pass it on to super, so Robolectric's getOptionsMenu() has none).
     */
    static MenuItem item(Phone phone, Sensor sensor, int id) {
        // Polls up to 3000 ms for the private menu field, which stays null until
        // onCreateOptionsMenu has run; if it never appears, the assertion fails before findItem
        // could be called on null.
        assertTrue(phone.runUntil(() -> ReflectionHelpers.getField(sensor, "menu") != null, 3000));
        Menu menu = ReflectionHelpers.getField(sensor, "menu");
        return menu.findItem(id);
    }

    /**
     * Calls the handler directly with the menu's own item, then settles so any dialog or screen
     * change the choice starts is in place before the caller checks.
     */
    static void select(Phone phone, Sensor sensor, int id) {
        sensor.onOptionsItemSelected(item(phone, sensor, id));
        phone.settle();
    }

    /**
     * Looks up support-library dialogs only; it returns null once a dialog is dismissed, which the
     * tests use to confirm closing. The unit dialog is a framework fragment and is found through
     * getFragmentManager instead.
     */
    static DialogFragment dialog(Sensor sensor, String tag) {
        return (DialogFragment) sensor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void eachSensorsUnitChoiceIsSavedAndTheMeasurementFollowsFromTheNextReply() {
        // Each row holds the accessory, the second chooseSensor argument, the HUD before any
        // choice, the preference key, the expected unit labels, the index to pick and the HUD
        // afterwards; for example, the ODO row picks index 2 and 100.0 % air becomes 8.3 mg/l.
        Object[][] sensors = {
                {M100_1WIRE, false, "211.4 mbar", "O2MeasurementUnit", Sensor.O2_MEASUREMENT_UNITS, 1, "102.8 %air"},
                {JBOX, false, "35.00 mbar", "CO2MeasurementUnit", Sensor.CO2_MEASUREMENT_UNITS, 1, "26.25 mmHg"},
                {M100_RS400, false, "100.0 % air", "ODOMeasurementUnit", Sensor.ODO_MEASUREMENT_UNITS, 2, "8.3 mg/l"}};
        for (Object[] sensor : sensors) {
            // Every row runs inside one test, so the devices are reset before each sensor is
            // connected.
            StandInHost.reset();
            Phone phone = chooseSensor((String) sensor[0], (Boolean) sensor[1]);
            Sensor screen = open(phone, R.id.button_measure);
            // Only the J-Box row measures CO2; the other rows show an O2 title.
            String title = sensor[0].equals(JBOX) ? "CO2 Value" : "O2 Value";
            expectHud(phone, Measurement.class, title, (String) sensor[2]);

            assertTrue(item(phone, screen, R.id.measurement_unit).isVisible());
            select(phone, screen, R.id.measurement_unit);
            // All three sensors open their unit dialog under the same tag.
            android.app.DialogFragment unitDialog =
                    (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("o2MUDialog");
            RadioGroup units = unitDialog.getView().findViewById(R.id.measurement_units_radios);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < units.getChildCount(); i++) shown.add(((RadioButton) units.getChildAt(i)).getText().toString());
            assertEquals(Arrays.asList((String[]) sensor[4]), shown);
            // With no saved choice, the first unit is checked.
            assertTrue(((RadioButton) units.getChildAt(0)).isChecked());

            int choice = (Integer) sensor[5];
            units.getChildAt(choice).performClick();
            phone.settle();
            // Tapping a radio closes the dialog and stores the index under that sensor's own key;
            // the HUD then shows the value in the new unit.
            assertFalse(unitDialog.isAdded());
            assertEquals(choice, preferences().getInt((String) sensor[3], -1));
            expectHud(phone, Measurement.class, title, (String) sensor[6]);
        }
    }

    @Test
    public void theUnitDialogKeepsItsChoiceWhenTheScreenComesBack() {
        Phone phone = chooseSensor(JBOX, false);
        Sensor screen = open(phone, R.id.button_measure);
        select(phone, screen, R.id.measurement_unit);
        android.app.DialogFragment unitDialog =
                (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("o2MUDialog");

        // The user switches to another app and back while the dialog is open.
        leaveAndReturn(phone);
        // After leaving and returning the dialog is still attached with every CO2 unit, and
        // nothing is saved until a radio is tapped: -1 means the key is absent.
        assertTrue(unitDialog.isAdded());
        RadioGroup units = unitDialog.getView().findViewById(R.id.measurement_units_radios);
        assertEquals(Sensor.CO2_MEASUREMENT_UNITS.length, units.getChildCount());
        assertEquals(-1, preferences().getInt("CO2MeasurementUnit", -1));
        units.getChildAt(1).performClick();
        phone.settle();
        assertFalse(unitDialog.isAdded());
        assertEquals(1, preferences().getInt("CO2MeasurementUnit", -1));
    }

    @Test
    public void resetDliSendsM127AndTheIsmTabShowsTheResetCounter() {
        Phone phone = chooseSensor(M100_RS400, false);
        Sensor sensor = open(phone, R.id.button_ism);
        // DLI reads 400 days before the reset.
        expectHud(phone, Ism.class, "DLI", "400 days");
        assertTrue(item(phone, sensor, R.id.reset_dli).isVisible());
        // The blink interval is the M100 RS400's own setting, not its sensor's.
        assertFalse(item(phone, sensor, R.id.change_blinking_frequency).isVisible());

        select(phone, sensor, R.id.reset_dli);
        DialogFragment reset = dialog(sensor, "resetDLIDialog");
        assertEquals("Reset DLI", text(reset.getView(), R.id.wizard_dialog_title));
        // Proceed starts the reset; the wizard shows a done button once the exchange ends, which
        // is polled for up to 10 s.
        press(phone, reset.getView().findViewById(R.id.proceed_button));
        assertTrue(phone.runUntil(() -> reset.getView().findViewById(R.id.done_button) != null, 10000));
        assertTrue(StandInHost.find(M100_RS400).requests.contains("R200/S127"));
        // The stand-in resets the counter to its M134 maximum, 1000 days.
        expectHud(phone, Ism.class, "DLI", "1000 days");

        press(phone, reset.getView().findViewById(R.id.done_button));
        // Done dismisses the dialog, so the tag no longer finds it.
        assertNull(dialog(sensor, "resetDLIDialog"));
    }

    @Test
    public void theOdoBlinkIntervalIsReadWrittenAndReadBack() {
        // This test passes true to chooseSensor for the J-Box, whereas the unit tests pass false;
        // with true, the blink-interval item is visible.
        Phone phone = chooseSensor(JBOX, true);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "DLI", "400 days");
        assertTrue(item(phone, sensor, R.id.change_blinking_frequency).isVisible());
        StandInAccessory jBox = StandInHost.find(JBOX);

        select(phone, sensor, R.id.change_blinking_frequency);
        DialogFragment blink = dialog(sensor, "changeBlinkingDialog");
        // The dialog first reads the interval (R200/G133) and shows it in seconds: the stored 1000
        // is displayed as "1 s".
        assertTrue(phone.runUntil(() -> "1 s".equals(huds(blink.getView()).get("LED Frequency")), 10000));
        assertTrue(jBox.requests.contains("R200/G133"));
        ((EditText) blink.getView().findViewById(R.id.hudInputValue)).setText("4");
        press(phone, blink.getView().findViewById(R.id.proceed_button));
        assertTrue(phone.runUntil(() -> blink.getView().findViewById(R.id.done_button) != null, 10000));
        // The typed seconds are stored as a float number of milliseconds at the start of the "133"
        // bytes: typing 4 stores 4000.
        assertEquals(4000f, ByteBuffer.wrap(jBox.m400.get("133")).getFloat(0), 0f);
        press(phone, blink.getView().findViewById(R.id.done_button));
        assertNull(dialog(sensor, "changeBlinkingDialog"));

        select(phone, sensor, R.id.change_blinking_frequency);
        DialogFragment again = dialog(sensor, "changeBlinkingDialog");
        // Opening the dialog again reads the new value back as "4 s".
        assertTrue(phone.runUntil(() -> "4 s".equals(huds(again.getView()).get("LED Frequency")), 10000));
    }

    @Test
    public void anEmptyOdoBlinkIntervalSendsNothingAndKeepsTheStepOpen() {
        Phone phone = chooseSensor(JBOX, true);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "DLI", "400 days");
        StandInAccessory jBox = StandInHost.find(JBOX);
        select(phone, sensor, R.id.change_blinking_frequency);
        DialogFragment blink = dialog(sensor, "changeBlinkingDialog");
        assertTrue(phone.runUntil(() -> "1 s".equals(huds(blink.getView()).get("LED Frequency")), 10000));

        ((EditText) blink.getView().findViewById(R.id.hudInputValue)).setText("");
        press(phone, blink.getView().findViewById(R.id.proceed_button));
        phone.run(3000);
        assertEquals(1000f, ByteBuffer.wrap(jBox.m400.get("133")).getFloat(0), 0f);
        assertNull(blink.getView().findViewById(R.id.done_button));
        assertTrue(blink.getView().findViewById(R.id.proceed_button).isEnabled());
    }

    @Test
    public void theOptionsToggleArePersistedAndTakeEffect() {
        File dir = emptyStorage();
        Phone phone = chooseSensor(PH, false);
        Sensor sensor = measuringPh(phone);
        // A pH sensor has no unit choice, DLI reset or blink interval.
        for (int id : new int[] {R.id.measurement_unit, R.id.reset_dli, R.id.change_blinking_frequency}) {
            assertFalse(item(phone, sensor, id).isVisible());
        }

        ActionBar bar = sensor.getActionBar();
        // Tabs start off in standard navigation; switching them on saves PREF_USE_TABS, switches
        // to tab navigation and keeps the third tab (index 2) selected.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
        select(phone, sensor, R.id.menu_tabs);
        phone.run(200);
        assertTrue(item(phone, sensor, R.id.menu_tabs).isChecked());
        assertTrue(preferences().getBoolean(Sensor.PREF_USE_TABS, false));
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
        assertEquals(2, bar.getSelectedNavigationIndex());

        // With measure-on-tap off, a tap records nothing; with it on, a tap writes one recording
        // at once and, since confirm-save starts checked, opens the "fndf" name dialog, which the
        // negative button closes.
        tap(phone, sensor);
        assertTrue(recordings(dir).isEmpty());
        select(phone, sensor, R.id.menu_live);
        assertTrue(item(phone, sensor, R.id.menu_live).isChecked());
        assertTrue(preferences().getBoolean(Sensor.PREF_MEASURE_ON_TAP, false));
        tap(phone, sensor);
        assertEquals(1, recordings(dir).size());
        AlertDialog name = (AlertDialog) dialog(sensor, "fndf").getDialog();
        name.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.settle();
        assertNull(dialog(sensor, "fndf"));

        assertTrue(item(phone, sensor, R.id.menu_confirm_save).isChecked());
        // Once confirm-save is unchecked and saved as false, the next tap after 1100 ms adds a
        // second recording with no name dialog.
        select(phone, sensor, R.id.menu_confirm_save);
        assertFalse(item(phone, sensor, R.id.menu_confirm_save).isChecked());
        assertFalse(preferences().getBoolean(Sensor.PREF_CONFIRM_SAVE, true));
        phone.run(1100);
        tap(phone, sensor);
        assertEquals(2, recordings(dir).size());
        assertNull(dialog(sensor, "fndf"));

        // Choosing tabs again turns them off, saves false and brings back standard navigation.
        select(phone, sensor, R.id.menu_tabs);
        assertFalse(preferences().getBoolean(Sensor.PREF_USE_TABS, true));
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());
    }

    @Test
    public void readingsAndAboutReturnToTheSensorScreenWithItsPulseGoing() {
        Phone phone = chooseSensor(M100_RS400, false);
        Sensor sensor = open(phone, R.id.button_ism);
        expectHud(phone, Ism.class, "DLI", "400 days");
        // ByteBuffer.wrap shares the accessory's array for entry "100", so writes through m100
        // change what the accessory reports next.
        ByteBuffer m100 = ByteBuffer.wrap(StandInHost.find(M100_RS400).m400.get("100"));

        select(phone, sensor, R.id.menu_readings);
        assertTrue(phone.top() instanceof History);
        phone.run(2000);
        phone.back();
        // Back returns to the same Sensor instance rather than a new one.
        assertSame(sensor, phone.top());
        // A short put at offset 76 is read back as the DLI, so 500 shows as "500 days"; that
        // change reaching the HUD proves polling resumed after History closed.
        m100.putShort(76, (short) 500);
        expectHud(phone, Ism.class, "DLI", "500 days");

        select(phone, sensor, R.id.menu_about);
        assertTrue(phone.top() instanceof About);
        phone.run(2000);
        phone.back();
        assertSame(sensor, phone.top());
        // The same check after About: 600 must reach the HUD once the screen is back in front.
        m100.putShort(76, (short) 600);
        expectHud(phone, Ism.class, "DLI", "600 days");
        assertSame(sensor, phone.top());
    }
}
