/*
 * Drives the app through the accessory popup on SensorSelection and the configuration wizards it
 * opens. Each test then checks what reached the StandInAccessory objects looked up through
 * StandInHost: the request names in requests and the bytes stored in values and endpointValues.
 * The helpers find a wizard DialogFragment by its tag and the step it shows in wizard_content, and
 * they fill its text fields, spinners, check boxes and radio buttons. waitFor polls until the
 * expected step class is shown. Several tests call leaveAndReturn partway through a wizard and
 * then assert that the same step instance and the same child counts remain, so nothing is rebuilt
 * or added twice.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.click;
import static com.bravotra.iOne.Screens.leaveAndReturn;
import static com.bravotra.iOne.Screens.openAccessory;
import static com.bravotra.iOne.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Parcel;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.analogConfiguration.AnalogConfigurationMainView;
import com.bravotra.iOne.dialogs.analogConfiguration.AnalogConfigurationModifyFirstStep;
import com.bravotra.iOne.dialogs.analogConfiguration.AnalogConfigurationModifyLastStep;
import com.bravotra.iOne.dialogs.analogConfiguration.AnalogConfigurationModifySecondStep;
import com.bravotra.iOne.dialogs.m100ChangeBlinking.M100ChangeBlinkingFirstStepContent;
import com.bravotra.iOne.dialogs.m100ChangeBlinking.M100ChangeBlinkingSecondStepContent;
import com.bravotra.iOne.dialogs.m100ModbusConfig.M100ModbusConfigFirstStepContent;
import com.bravotra.iOne.dialogs.m100ModbusConfig.M100ModbusConfigSecondStepContent;
import com.bravotra.iOne.dialogs.m100ModbusConfig.M100ModbusConfigThirdStepContent;
import com.bravotra.iOne.dialogs.processPressureConfiguration.ProcessPressureConfigurationFirstStepContent;
import com.bravotra.iOne.dialogs.processPressureConfiguration.ProcessPressureConfigurationSecondStepContent;
import com.bravotra.iOne.dialogs.sensorName.SensorNameFirstStepContent;
import com.bravotra.iOne.dialogs.sensorName.SensorNameSecondStepContent;
import com.bravotra.iOne.dialogs.sensorTypeConfiguration.SensorTypeConfigurationFirstStepContent;
import com.bravotra.iOne.dialogs.sensorTypeConfiguration.SensorTypeConfigurationSecondStepContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.ByteBuffer;
import java.util.Arrays;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** Accessory settings: SensorSelection's popup and the configuration wizards it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccessorySettingsTest {
    /**
     * Addresses of the three accessories the tests open. The expected rows and texts show that
     * ILINK is listed by serial number and ONE_WIRE by MAC address, and that RS400 is the second
     * M100.
     */
    private static final String ILINK = "00:11:22:33:44:01", ONE_WIRE = "00:11:22:33:44:04", RS400 = "00:11:22:33:44:05";
    /**
     * The bytes that the writing tests expect at address 0xFFFF0000 once a wizard has written to
     * an M100.
     */
    private static final byte[] EEPROM_OPEN = {0x11, 0x57, 0x52};

    /**
     * Runs before every test, so the changes a test makes to an accessory (endpoints, locks,
     * answering) depend on reset() to set that accessory up again for the next test.
     */
    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
    }

    /** Taps the accessory card on the sensor choice and picks an item of its popup. */
    private static void choose(Phone phone, int itemId) {
        SensorSelection selection = phone.top();
        ((View) selection.findViewById(R.id.accessory_image).getParent()).performClick();
        // The popup opens because of the click on the card's parent view. Robolectric records it,
        // so it is fetched here rather than through the activity.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        MenuItem item = popup.getMenu().findItem(itemId);
        assertNotNull(item);
        // The popup's click listener is called directly with the menu item, which is the same path
        // a tap on that entry takes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        phone.settle();
    }

    private static DialogFragment wizard(Phone phone, String tag) {
        return (DialogFragment) ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The step the wizard shows now. */
    private static Fragment step(Phone phone, String tag) {
        DialogFragment wizard = wizard(phone, tag);
        // Returns null when the wizard is closed or not yet added, and waitFor then keeps waiting
        // because isInstance(null) is false.
        return wizard == null ? null : wizard.getChildFragmentManager().findFragmentById(R.id.wizard_content);
    }

    private static <T extends Fragment> T waitFor(Phone phone, String tag, Class<T> type) {
        // The step's simple class name is the failure message, so a timeout shows which step never
        // appeared.
        assertTrue(type.getSimpleName(), phone.runUntil(() -> type.isInstance(step(phone, tag)), 25000));
        // Gives the step a short extra run after it appears, so that its reads can fill the views
        // before the test looks at them.
        phone.run(100);
        return type.cast(step(phone, tag));
    }

    private static ButtonText button(Fragment step, int id) {
        return step.getView().findViewById(id);
    }

    private static void press(Phone phone, Fragment step, int id) {
        // A disabled button fails here, before the click is sent.
        // anOutOfRangePressureKeepsTheWizardOnItsStep clicks the inner view itself so that it can
        // press a disabled button.
        assertTrue(button(step, id).isEnabled());
        com.bravotra.iOne.Screens.press(phone, button(step, id));
    }

    private static void type(View field, String text) {
        ((EditText) field.findViewById(R.id.hudInputValue)).setText(text);
    }

    @SuppressWarnings("unchecked")
    private static void select(View root, int spinnerId, String label) {
        Spinner spinner = root.findViewById(spinnerId);
        // ArrayAdapter.getPosition gives -1 for a label the spinner does not offer, and the next
        // line turns that into a failure named after the label.
        int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(label);
        assertTrue(label, position >= 0);
        spinner.setSelection(position);
    }

    private static String selected(View root, int spinnerId) {
        return (String) ((Spinner) root.findViewById(spinnerId)).getSelectedItem();
    }

    /** Taps the check box or radio button with the given label. */
    private static void tick(ViewGroup group, String label) {
        // Only the group's direct children are searched, so the labelled CheckBox or RadioButton
        // must sit directly in the group.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton && ((CompoundButton) child).getText().toString().equals(label)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static String checked(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Returns the label of the first checked child, or null below when nothing is checked.
            // With radio buttons there is at most one.
            if (child instanceof CompoundButton && ((CompoundButton) child).isChecked()) {
                return ((CompoundButton) child).getText().toString();
            }
        }
        return null;
    }

    /** Goes back to the accessory list and reads the row of the accessory at the address. */
    private static String listRow(Phone phone, String address) {
        click(phone, R.id.accessory_selection);
        assertTrue(phone.top() instanceof ISense);
        // A row matches either on the address or on "SN: " plus the serial. The iLink row shows
        // its serial, while an M100 row shows "MAC: " and its address.
        for (String row : ISenseTest.rows(phone.top())) {
            if (row.contains(address) || row.contains("SN: " + StandInHost.find(address).serial)) return row;
        }
        throw new AssertionError("no row for " + address);
    }

    private static byte[] floats(float a, float b, int unit) {
        // ByteBuffer is big-endian by default, so the result is 12 bytes: float a, float b, and
        // then the int unit code.
        return ByteBuffer.allocate(12).putFloat(a).putFloat(b).putInt(unit).array();
    }

    @Test
    public void renameIlinkWritesItsIdentityAndTheListShowsIt() {
        Phone phone = openAccessory(ILINK);
        StandInAccessory iLink = StandInHost.find(ILINK);
        choose(phone, R.id.menu_name);
        SensorNameFirstStepContent first = waitFor(phone, "sensorNameDialog", SensorNameFirstStepContent.class);
        // The name field starts out with the accessory's current description, and R.id.value shows
        // its serial number.
        assertEquals("Measurement accessory", text(first.getView(), R.id.hudInputValue));
        assertEquals("IL7001", text(first.getView(), R.id.value));
        type(first.getView(), "Bench iLink");
        press(phone, first, R.id.proceed_button);

        SensorNameSecondStepContent done = waitFor(phone, "sensorNameDialog", SensorNameSecondStepContent.class);
        // The new name is written to the iLink while its serial stays "IL7001".
        assertEquals("Bench iLink", iLink.description);
        assertEquals("IL7001", iLink.serial);
        press(phone, done, R.id.done_button);
        assertNull(wizard(phone, "sensorNameDialog"));
        // The list row ends up as "BT2", the new name and "SN:" with the serial.
        assertEquals("BT2 Bench iLink SN: IL7001", listRow(phone, ILINK));
    }

    @Test
    public void renameM100OpensItsEepromWritesTheUserTagAndTheListShowsIt() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.menu_name);
        SensorNameFirstStepContent first = waitFor(phone, "sensorNameDialog", SensorNameFirstStepContent.class);
        assertEquals("M100 0000077E", text(first.getView(), R.id.hudInputValue));
        assertEquals("M17004", text(first.getView(), R.id.value));
        assertEquals("Proceed", text(button(first, R.id.proceed_button), R.id.title));
        type(first.getView(), "Tank 7");
        press(phone, first, R.id.proceed_button);

        SensorNameSecondStepContent done = waitFor(phone, "sensorNameDialog", SensorNameSecondStepContent.class);
        assertEquals("Tank 7", m100.userTag);
        // The rename also leaves EEPROM_OPEN at 0xFFFF0000.
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
        // Checks that the most recent W600 request was sent before the most recent W090 request.
        assertTrue(m100.requests.lastIndexOf("W600") < m100.requests.lastIndexOf("W090"));
        press(phone, done, R.id.done_button);
        assertEquals("BT4 Tank 7 MAC: " + ONE_WIRE, listRow(phone, ONE_WIRE));
    }

    @Test
    public void processPressureIsWrittenAndReadBack() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.process_pressure_configuration);
        ProcessPressureConfigurationFirstStepContent first =
                waitFor(phone, "processPressureConfiguration", ProcessPressureConfigurationFirstStepContent.class);
        // The field shows the pressure stored at 0x20013, read as 1013 (0x03F5, as the
        // out-of-range test expects) and shown with one decimal place.
        assertEquals("1013.0", text(first.getView(), R.id.hudInputValue));
        type(first.getView(), "950");
        press(phone, first, R.id.proceed_button);

        ProcessPressureConfigurationSecondStepContent done =
                waitFor(phone, "processPressureConfiguration", ProcessPressureConfigurationSecondStepContent.class);
        // 950 typed in is stored as the big-endian 16-bit value 0x03B6 after the leading 0x11
        // byte: 3 × 256 + 182 = 950.
        assertArrayEquals(new byte[] {0x11, 0x03, (byte) 0xB6}, m100.values.get(0x20013));
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
        press(phone, done, R.id.done_button);

        choose(phone, R.id.process_pressure_configuration);
        first = waitFor(phone, "processPressureConfiguration", ProcessPressureConfigurationFirstStepContent.class);
        // Opening the wizard a second time reads the value back from the accessory, so "950.0"
        // shows that the write was kept.
        assertEquals("950.0", text(first.getView(), R.id.hudInputValue));
    }

    @Test
    public void analogOutputIsReadModifiedInTwoStepsAndWritten() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.analog_configuration);
        AnalogConfigurationMainView main = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationMainView.class);
        // Opening the analog wizard has to send each of these read requests at least once.
        for (String request : Arrays.asList("X010", "X100", "X101", "X102", "X200")) assertTrue(request, m100.requests.contains(request));
        // Child 0 of the SlidingTabLayout is its tab strip, and each of its children is one tab
        // TextView.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.getView().findViewById(R.id.sliding_tab_layout)).getChildAt(0);
        // Only one output page is shown for this accessory, titled "mA Output 1".
        assertEquals(1, tabs.getChildCount());
        assertEquals("mA Output 1", ((TextView) tabs.getChildAt(0)).getText().toString());
        // The first child fragment of the main view is the page for the first output, which has
        // the modify button.
        Fragment output = main.getChildFragmentManager().getFragments().get(0);
        assertEquals("%air", text(output.getView(), R.id.value));
        press(phone, output, R.id.modify_button);

        AnalogConfigurationModifyFirstStep first = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyFirstStep.class);
        View form = first.getView();
        assertEquals("%air", selected(form, R.id.select_unit_spinner));
        select(form, R.id.select_unit_spinner, "%O2");
        ViewGroup scaling = form.findViewById(R.id.unit_value_readings);
        // The scaling container holds two number inputs, for the lower and upper value in that
        // order, and they become the two floats of endpoint 1's value 100.
        type(scaling.getChildAt(0), "10");
        type(scaling.getChildAt(1), "50");
        select(form, R.id.select_hold_mode_spinner, "Fixed current");
        // The fixed current field only matters after "Fixed current" is chosen as the hold mode,
        // and the 12 typed in appears as the float after the leading byte 1 in value 102.
        type(form.findViewById(R.id.fixed_current_readings), "12");
        press(phone, first, R.id.proceed_button);

        AnalogConfigurationModifySecondStep second = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifySecondStep.class);
        select(second.getView(), R.id.select_alarm_current_spinner, "22 mA");
        tick(second.getView().findViewById(R.id.choose_alarm_settings_check_boxes), "Sensor disconnected");
        press(phone, second, R.id.proceed_button);

        AnalogConfigurationModifyLastStep last = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyLastStep.class);
        // Shows the endpoint 1 value 100 after the first two steps: 10 and 50 as floats, then the
        // unit code the wizard wrote for "%O2".
        assertArrayEquals(floats(10f, 50f, 0x0002000A), m100.endpointValues.get("1/100"));
        assertArrayEquals(ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(0x01000040).array(), m100.endpointValues.get("1/101"));
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 1).putFloat(12f).array(), m100.endpointValues.get("1/102"));
        // The alarm choices from the second step are written to endpoint 2's value 200, as a byte
        // 1 followed by a 4-byte mask.
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 1).putInt(0x01000040).array(), m100.endpointValues.get("2/200"));
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
        press(phone, last, R.id.done_button);
        // Pressing done on the last step closes the wizard, so no fragment is left under its tag.
        assertNull(wizard(phone, "analogConfigurationDialog"));
    }

    @Test
    public void analogWizardStepsKeepTheirPageAndEntriesWhenTheUserComesBack() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.analog_configuration);
        AnalogConfigurationMainView main = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationMainView.class);
        Fragment output = main.getChildFragmentManager().getFragments().get(0);
        ViewGroup outputReadings = output.getView().findViewById(R.id.dialog_readings);
        // The number of reading rows is noted so that the check after returning can show that no
        // rows were added.
        int shown = outputReadings.getChildCount();
        leaveAndReturn(phone);
        phone.run(2000);
        // assertSame requires the very same fragment instance, so the main view must not have been
        // replaced while the app was away.
        assertSame(main, step(phone, "analogConfigurationDialog"));
        assertEquals(shown, outputReadings.getChildCount());
        press(phone, output, R.id.modify_button);

        AnalogConfigurationModifyFirstStep first = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyFirstStep.class);
        ViewGroup scaling = first.getView().findViewById(R.id.unit_value_readings);
        type(scaling.getChildAt(0), "17");
        type(first.getView().findViewById(R.id.fixed_current_readings), "12");
        leaveAndReturn(phone);
        phone.run(2000);
        assertSame(first, step(phone, "analogConfigurationDialog"));
        // The typed value must still be in the field after returning, so the step keeps what the
        // user entered.
        assertEquals("17", text(scaling.getChildAt(0), R.id.hudInputValue));
        press(phone, first, R.id.proceed_button);

        AnalogConfigurationModifySecondStep second = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifySecondStep.class);
        ViewGroup boxes = second.getView().findViewById(R.id.choose_alarm_settings_check_boxes);
        int boxCount = boxes.getChildCount();
        leaveAndReturn(phone);
        // Here the check comes straight after leaveAndReturn, which has already let the app
        // settle.
        assertEquals(boxCount, boxes.getChildCount());
        tick(boxes, "Sensor disconnected");
        press(phone, second, R.id.proceed_button);
        waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyLastStep.class);
        // Ticking "Sensor disconnected" gives the same value 200 bytes as in
        // analogOutputIsReadModifiedInTwoStepsAndWritten.
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 1).putInt(0x01000040).array(), m100.endpointValues.get("2/200"));
    }

    @Test
    public void analogOutputIsWrittenWhenAnotherOutputHasNoAlarmSet() {
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        // A second sensor endpoint; the output of the first has no alarm set. The alarm endpoint becomes endpoint 3.
        m100.endpoints = new short[] {0x0007, 0x0007, 0x0002};
        // Endpoint 2 gets the same output values as endpoint 1, so both endpoints look like sensor
        // outputs.
        m100.endpointValues.put("2/100", m100.endpointValues.get("1/100"));
        // Map.put returns the value it replaces, so endpoint 2 takes endpoint 1's old value 101
        // while endpoint 1's value 101 becomes {0, 0}.
        m100.endpointValues.put("2/101", m100.endpointValues.put("1/101", new byte[] {0, 0}));
        m100.endpointValues.put("2/102", m100.endpointValues.get("1/102"));
        // Map.remove returns the value it removes, which moves the alarm value from endpoint 2 to
        // endpoint 3.
        m100.endpointValues.put("3/200", m100.endpointValues.remove("2/200"));
        // The accessory is changed before the app opens it, so the reads at open time already see
        // three endpoints.
        Phone phone = openAccessory(ONE_WIRE);
        choose(phone, R.id.analog_configuration);
        AnalogConfigurationMainView main = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationMainView.class);
        // The output of endpoint 2 comes first.
        press(phone, main.getChildFragmentManager().getFragments().get(0), R.id.modify_button);
        AnalogConfigurationModifyFirstStep first = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyFirstStep.class);
        select(first.getView(), R.id.select_hold_mode_spinner, "Fixed current");
        type(first.getView().findViewById(R.id.fixed_current_readings), "12");
        press(phone, first, R.id.proceed_button);
        AnalogConfigurationModifySecondStep second = waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifySecondStep.class);
        tick(second.getView().findViewById(R.id.choose_alarm_settings_check_boxes), "Sensor disconnected");
        press(phone, second, R.id.proceed_button);

        waitFor(phone, "analogConfigurationDialog", AnalogConfigurationModifyLastStep.class);
        // The alarm mask has to land on endpoint 3, the place where the alarm value now sits.
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 1).putInt(0x01000040).array(), m100.endpointValues.get("3/200"));
    }

    @Test
    public void aWizardOpenWhenTheSensorChoiceTimesOutStillLetsTheSensorScreenOpen() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.process_pressure_configuration);
        waitFor(phone, "processPressureConfiguration", ProcessPressureConfigurationFirstStepContent.class);
        // The accessory stops answering for a while: the sensor choice closes under the open wizard.
        m100.answering = false;
        // SensorOptions is expected to come to the top within the wait while the wizard is still
        // open on the screen below it.
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorOptions, 30000));
        m100.answering = true;
        // Answers are turned back on, and the test waits until the ISM button can be tapped.
        assertTrue(phone.runUntil(() -> ((Activity) phone.top()).findViewById(R.id.button_ism).getVisibility() == View.VISIBLE, 30000));
        click(phone, R.id.button_ism);
        assertTrue(phone.runUntil(() -> phone.top() instanceof Sensor, 30000));
        // Android hands the screen its intent as a parcel.
        Parcel parcel = Parcel.obtain();
        ((Activity) phone.top()).getIntent().writeToParcel(parcel, 0);
        // Gives the parcel back to the pool that Parcel.obtain took it from.
        parcel.recycle();
    }

    @Test
    public void modbusSettingsAreChosenConfirmedAndWritten() {
        Phone phone = openAccessory(RS400);
        StandInAccessory m100 = StandInHost.find(RS400);
        choose(phone, R.id.modbus_configuration);
        M100ModbusConfigFirstStepContent first = waitFor(phone, "modbusConfiguration", M100ModbusConfigFirstStepContent.class);
        View form = first.getView();
        // The first step starts with the accessory's current settings selected.
        assertEquals("1", selected(form, R.id.modbus_address_spinner));
        assertEquals("38400 bps", selected(form, R.id.baudrate_spinner));
        assertEquals("none", selected(form, R.id.parity_spinner));
        assertEquals("1", selected(form, R.id.stop_bits_spinner));
        select(form, R.id.modbus_address_spinner, "17");
        select(form, R.id.baudrate_spinner, "19200 bps");
        select(form, R.id.parity_spinner, "even");
        select(form, R.id.stop_bits_spinner, "2");
        press(phone, first, R.id.proceed_button);

        M100ModbusConfigSecondStepContent confirm = waitFor(phone, "modbusConfiguration", M100ModbusConfigSecondStepContent.class);
        press(phone, confirm, R.id.proceed_button);
        waitFor(phone, "modbusConfiguration", M100ModbusConfigThirdStepContent.class);
        // The chosen Modbus address 17 is the last byte of value 2.
        assertArrayEquals(new byte[] {0x11, 0, 17}, m100.values.get(2));
        // Values 0 and 1 hold what the wizard wrote for the baud rate, parity and stop bit
        // choices.
        assertArrayEquals(new byte[] {0x10, 0x04}, m100.values.get(0));
        assertArrayEquals(new byte[] {0x10, 0x03}, m100.values.get(1));
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
    }

    @Test
    public void sensorTypeIsChosenAndWrittenToTheSensorEndpoint() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.sensor_type_configuration);
        SensorTypeConfigurationFirstStepContent first =
                waitFor(phone, "sensorTypeConfigurationDialog", SensorTypeConfigurationFirstStepContent.class);
        ViewGroup radios = first.getView().findViewById(R.id.sensor_type_radios);
        // The radio button for the current type (O2) starts out checked.
        assertEquals("O2", checked(radios));
        tick(radios, "CO2");
        press(phone, first, R.id.proceed_button);

        waitFor(phone, "sensorTypeConfigurationDialog", SensorTypeConfigurationSecondStepContent.class);
        // Choosing CO2 is written to endpoint 1's value 010.
        assertArrayEquals(new byte[] {0x01, 0x01}, m100.endpointValues.get("1/010"));
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
    }

    @Test
    public void sensorTypeStepKeepsOneListAndTheChoiceWhenTheUserComesBack() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.sensor_type_configuration);
        SensorTypeConfigurationFirstStepContent first =
                waitFor(phone, "sensorTypeConfigurationDialog", SensorTypeConfigurationFirstStepContent.class);
        ViewGroup radios = first.getView().findViewById(R.id.sensor_type_radios);
        // The number of radio buttons is noted so the check after returning can show that the list
        // was not filled a second time.
        int types = radios.getChildCount();
        tick(radios, "CO2");
        leaveAndReturn(phone);
        phone.run(2000);
        assertSame(first, step(phone, "sensorTypeConfigurationDialog"));
        assertEquals(types, radios.getChildCount());
        // The CO2 choice made before leaving is still checked afterwards.
        assertEquals("CO2", checked(radios));
        press(phone, first, R.id.proceed_button);
        waitFor(phone, "sensorTypeConfigurationDialog", SensorTypeConfigurationSecondStepContent.class);
        assertArrayEquals(new byte[] {0x01, 0x01}, m100.endpointValues.get("1/010"));
    }

    @Test
    public void ledBlinkIntervalIsWrittenInMilliseconds() {
        Phone phone = openAccessory(RS400);
        StandInAccessory m100 = StandInHost.find(RS400);
        choose(phone, R.id.change_blinking_frequency);
        M100ChangeBlinkingFirstStepContent first = waitFor(phone, "changeBlinkingFrequency", M100ChangeBlinkingFirstStepContent.class);
        // The field shows the interval stored at 0x40015 (1000 ms, see
        // anEmptyLedBlinkIntervalKeepsTheStepOpen) as "1.0".
        assertEquals("1.0", text(first.getView(), R.id.hudInputValue));
        type(first.getView(), "2.5");
        press(phone, first, R.id.proceed_button);

        waitFor(phone, "changeBlinkingFrequency", M100ChangeBlinkingSecondStepContent.class);
        // 2.5 typed in is stored as the float 2500 after the leading 0x16 byte: 2.5 × 1000 = 2500
        // ms.
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 0x16).putFloat(2500f).array(), m100.values.get(0x40015));
        assertArrayEquals(EEPROM_OPEN, m100.values.get(0xFFFF0000));
    }

    @Test
    public void anEmptyLedBlinkIntervalKeepsTheStepOpen() {
        Phone phone = openAccessory(RS400);
        StandInAccessory m100 = StandInHost.find(RS400);
        choose(phone, R.id.change_blinking_frequency);
        M100ChangeBlinkingFirstStepContent first = waitFor(phone, "changeBlinkingFrequency", M100ChangeBlinkingFirstStepContent.class);
        type(first.getView(), "");
        // An empty field does not move the step on.
        press(phone, first, R.id.proceed_button);
        phone.run(2000);
        assertSame(first, step(phone, "changeBlinkingFrequency"));
        // The proceed button stays enabled, so the user can correct the entry and try again.
        assertTrue(button(first, R.id.proceed_button).isEnabled());
        // The stored interval is still the float 1000, so nothing was written.
        assertArrayEquals(ByteBuffer.allocate(5).put((byte) 0x16).putFloat(1000f).array(), m100.values.get(0x40015));
    }

    @Test
    public void aLockedAccessoryShowsItsNameReadOnlyAndCancelStopsTheNameReads() {
        StandInAccessory m100 = StandInHost.find(RS400);
        // Sets the accessory's first lock entry to 1 before the app opens it.
        m100.locks[0] = 1;
        Phone phone = openAccessory(RS400);
        choose(phone, R.id.menu_name);
        SensorNameFirstStepContent first = waitFor(phone, "sensorNameDialog", SensorNameFirstStepContent.class);
        // A locked accessory has no input field, so the name can only be read.
        assertNull(first.getView().findViewById(R.id.hudInputValue));
        // The read-only text shows the name together with the bracketed serial number and letter.
        assertEquals("M100 0100077E [M17005:B]", text(first.getView(), R.id.value));
        assertFalse(button(first, R.id.proceed_button).isEnabled());
        // The proceed button is disabled and its title reads "Locked".
        assertEquals("Locked", text(button(first, R.id.proceed_button), R.id.title));

        press(phone, first, R.id.cancel_button);
        assertNull(wizard(phone, "sensorNameDialog"));
        phone.run(2000);
        // Requests are counted after a 2000 run so that anything already on its way is counted,
        // and the check below looks only at requests sent after that point.
        int reads = m100.requests.size();
        phone.run(4000);
        // No R090 request is sent after cancel, so the name reads have stopped.
        assertFalse(m100.requests.subList(reads, m100.requests.size()).contains("R090"));
        // No W090 request is sent at any point, so nothing was written while the accessory was
        // locked.
        assertFalse(m100.requests.contains("W090"));
    }

    @Test
    public void anOutOfRangePressureKeepsTheWizardOnItsStep() {
        Phone phone = openAccessory(ONE_WIRE);
        StandInAccessory m100 = StandInHost.find(ONE_WIRE);
        choose(phone, R.id.process_pressure_configuration);
        ProcessPressureConfigurationFirstStepContent first =
                waitFor(phone, "processPressureConfiguration", ProcessPressureConfigurationFirstStepContent.class);
        // 12001 is too high, and the proceed button turns disabled as soon as it is typed in.
        type(first.getView(), "12001");
        assertFalse(button(first, R.id.proceed_button).isEnabled());
        // Clicks the inner view directly, because press() would fail on the disabled button. This
        // checks that even a click that reaches it does not move the wizard on.
        button(first, R.id.proceed_button).findViewById(R.id.main).performClick();
        phone.run(4000);
        assertSame(first, step(phone, "processPressureConfiguration"));
        // No W600 request is sent, so nothing was written.
        assertFalse(m100.requests.contains("W600"));
        // The stored pressure is still 0x03F5, which is 1013, the same value the process pressure
        // test first reads.
        assertArrayEquals(new byte[] {0x11, 0x03, (byte) 0xF5}, m100.values.get(0x20013));
    }
}
