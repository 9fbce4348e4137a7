/*
 * Robolectric tests that drive the app from its accessory list through SensorOptions and
 * SensorSelection. Phone runs the main looper until a predicate holds, and StandInHost gives
 * access to each accessory's recorded request strings and to flags such as answering and inRange.
 * Each test starts from StandInHost.reset and opens an accessory by tapping its row or through the
 * Screens helpers. It then asserts on the top activity, its views and toasts, and the requests in
 * the order they were received. Helpers at the end read the list's row icons by the resource each
 * drawable was created from, and reach the Bluetooth GATT shadow through reflection.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.chooseSensor;
import static com.bravotra.iOne.Screens.click;
import static com.bravotra.iOne.Screens.image;
import static com.bravotra.iOne.Screens.openAccessory;
import static com.bravotra.iOne.Screens.status;
import static com.bravotra.iOne.Screens.tapRow;
import static com.bravotra.iOne.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.network.BTLENetworkAdapter;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.commands.C090;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** Opening an accessory: connect, identify it, detect and choose its sensor, re-detect, and the accessory check. */
@RunWith(RobolectricTestRunner.class)
public class SensorOptionsTest {

    /**
     * Runs before every test. Tests that loop over several accessories call StandInHost.reset
     * again at the top of each pass, because this method runs once per test and not once per row.
     */
    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
    }

    /**
     * Returns a subList view of the first count requests, in the order received. subList throws
     * IndexOutOfBoundsException when fewer than count were recorded, so a short exchange fails
     * with an exception rather than a mismatch.
     */
    private static List<String> firstRequests(StandInAccessory accessory, int count) {
        return accessory.requests.subList(0, count);
    }

    @Test
    public void eachKindOfAccessoryIsReadAndItsSensorsDetected() {
        // Each row holds the address, the request strings expected first (separated by spaces),
        // the sensor name shown, and the serial shown after "S/N: ". For the first row, split
        // gives [G011, G101], so only the first two requests are compared and any later polling
        // does not affect the result.
        String[][] kinds = {
                {"00:11:22:33:44:01", "G011 G101", "pH sensor", "IL7001"},
                {"00:11:22:33:44:03", "R020 R011 R090 R101 R200/G124", "CO2 sensor", "JB7003"},
                {"00:11:22:33:44:04", "R020 X000 X000 X000 X000 X000 R600 R600 R011 R090 R101", "O2 sensor", "M17004"},
                {"00:11:22:33:44:05", "R020 X000 X000 X000 X000 X000 R600 R600 R011 R090 R200/G124", "odo", "M17005"}};
        for (String[] kind : kinds) {
            // Needed per pass, since the @Before method has already run once for the whole test.
            StandInHost.reset();
            Phone phone = Phone.start().run(4000);
            tapRow(phone, kind[0]);
            // The detect status icon must first be seen on SensorOptions, and only then is
            // SensorSelection awaited. Each wait allows 15000 ms.
            assertTrue(phone.runUntil(() -> phone.top() instanceof SensorOptions && status(phone.top()) == R.drawable.icon_detect, 15000));
            assertTrue(phone.runUntil(() -> phone.top() instanceof SensorSelection, 15000));
            SensorSelection selection = phone.top();
            StandInAccessory accessory = StandInHost.find(kind[0]);
            List<String> expected = Arrays.asList(kind[1].split(" "));
            assertEquals(expected, firstRequests(accessory, expected.size()));
            assertEquals(kind[2], text(selection, R.id.firstSensorName));
            assertEquals("S/N: " + kind[3], text(selection, R.id.accessory_sn));
            // Pauses, stops and destroys the top activity before the next pass starts a new Phone.
            phone.topController().pause().stop().destroy();
        }
    }

    @Test
    public void theChosenSensorIsShownAndItsButtonsOpenTheSensorScreen() {
        // This address carries a second sensor. Its slot shows a serial, an image and the
        // right-hand image group, and tapping that image opens SensorOptions for that sensor.
        Phone phone = openAccessory("00:11:22:33:44:03");
        SensorSelection selection = phone.top();
        assertEquals("J-Box BTLE", text(selection, R.id.accessory_type));
        assertEquals("P/N: 30365368", text(selection, R.id.accessory_pn));
        assertEquals(R.drawable.jbox_btle_front, image(selection, R.id.accessory_image));
        assertEquals(View.VISIBLE, selection.findViewById(R.id.images_right).getVisibility());
        assertEquals("S/N: 200003", text(selection, R.id.secondSensorSN));
        assertEquals(R.drawable.sensor, image(selection, R.id.secondImageView));

        click(phone, R.id.secondImageView);
        SensorOptions options = phone.top();
        assertEquals("odo", text(options, R.id.sensor_name));
        assertEquals("S/N: 200003", text(options, R.id.serial_number));
        assertEquals("P/N: 52200003", text(options, R.id.product_number));
        assertEquals(R.drawable.sensor, image(options, R.id.imageView));
        assertEquals(R.drawable.icon_sensor_m400, status(options));
        assertEquals(View.VISIBLE, options.findViewById(R.id.button_measure).getVisibility());

        // The Sensor screen opens with the int extra "tab" set to 2. The default of -1 makes a
        // missing extra fail instead of passing as 0.
        click(phone, R.id.button_measure);
        assertTrue(phone.runUntil(() -> phone.top() instanceof Sensor, 5000));
        Sensor sensor = phone.top();
        assertEquals(2, sensor.getIntent().getIntExtra("tab", -1));
    }

    @Test
    public void homeOnTheSensorChoiceDetectsAgainAndATimeoutThereRetries() {
        Phone phone = openAccessory("00:11:22:33:44:01");
        SensorSelection first = phone.top();
        // Home on SensorSelection returns straight to SensorOptions, which detects again and opens
        // a new SensorSelection. The identity check against first rules out the old instance still
        // being on top.
        click(phone, R.id.home_btn);
        assertTrue(phone.top() instanceof SensorOptions);
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorSelection && phone.top() != first, 8000));

        // With the accessory silent, the re-detection times out and the screen settles on
        // SensorOptions again within 20000 ms.
        StandInHost.find("00:11:22:33:44:01").answering = false;
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorOptions, 20000));
    }

    @Test
    public void homeOnTheSensorOptionsFindsASwappedSensor() {
        // A different one-wire sensor is put on the accessory only after the first one was chosen,
        // so only a new detection can show serial 100777 and the name "O2 spare".
        Phone phone = chooseSensor("00:11:22:33:44:01", false);
        StandInAccessory iLink = StandInHost.find("00:11:22:33:44:01");
        StandInHost.o2(iLink.oneWireSensor(2, 100777, 52000777L, 6850, "O2 spare"));
        click(phone, R.id.home_btn);
        // Checked right after the click: the ISM button is hidden while detection runs.
        assertEquals(View.GONE, ((Activity) phone.top()).findViewById(R.id.button_ism).getVisibility());
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorSelection, 8000));
        assertEquals("S/N: 100777", text((Activity) phone.top(), R.id.firstSensorSN));
        click(phone, R.id.firstImageView);
        assertEquals("O2 spare", text((Activity) phone.top(), R.id.sensor_name));
        // The image shown is the new sensor's own resource, not that of the sensor it replaced.
        assertEquals(R.drawable.simulator_o2, image(phone.top(), R.id.imageView));
    }

    @Test
    public void anUnknownSensorIsNamedByItsTemplateAndOffersNothing() {
        // The sensor is set up before the accessory is opened, with template 9. The expected toast
        // is built from the app's own string resources, with "9. " between the two messages.
        StandInHost.ph(StandInHost.find("00:11:22:33:44:01").oneWireSensor(9, 100009, 52000009L, 0, "odd sensor"));
        Phone phone = chooseSensor("00:11:22:33:44:01", false);
        SensorOptions options = phone.top();
        String expected = RuntimeEnvironment.getApplication().getString(R.string.message_unknown_sensor) + "9. "
                + RuntimeEnvironment.getApplication().getString(R.string.message_back);
        assertTrue(ShadowToast.showedToast(expected));
        // For the unknown sensor, neither ISM nor Measure is offered.
        assertEquals(View.GONE, options.findViewById(R.id.button_ism).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.button_measure).getVisibility());
    }

    @Test
    public void aSilentAccessoryIsReconnectedAndThenLeadsBackToTheList() {
        Phone phone = chooseSensor("00:11:22:33:44:01", false);
        SensorOptions options = phone.top();
        // After the sensor is chosen the accessory goes silent. Within 30000 ms the list must be
        // on top and the closed-connection toast shown, and the SensorOptions left behind must
        // show the no-sensor status icon.
        StandInHost.find("00:11:22:33:44:01").answering = false;
        assertTrue(phone.runUntil(() -> phone.top() instanceof ISense, 30000));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.closed_connection)));
        assertEquals(R.drawable.icon_nosensor, status(options));
    }

    @Test
    public void aDroppedConnectionLeadsBackToTheList() {
        Phone phone = chooseSensor("00:11:22:33:44:05", false);
        // Unlike silence, a drop returns to the list within 5000 ms.
        StandInHost.drop(StandInHost.find("00:11:22:33:44:05"));
        assertTrue(phone.runUntil(() -> phone.top() instanceof ISense, 5000));
    }

    @Test
    public void anLeConnectionReportsARefusedWriteAndConnectsAgainAfterADrop() throws Throwable {
        Phone phone = chooseSensor("00:11:22:33:44:05", false);
        StandInAccessory m100 = StandInHost.find("00:11:22:33:44:05");
        // The adapter is read from the application's field btNetworkAdapter, and the GATT from the
        // adapter's field mBluetoothGatt, because the test needs the Robolectric shadow of the
        // connection.
        BTLENetworkAdapter adapter = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "btNetworkAdapter");
        // Makes the shadow GATT refuse characteristic writes, so writeCmd must report false for a
        // GET of C090.
        gatt(adapter).setWriteCharacteristicResult(android.bluetooth.BluetoothStatusCodes.ERROR_UNKNOWN);
        assertFalse(adapter.writeCmd(new C090(Command.Type.GET)));

        StandInHost.drop(m100);
        assertTrue(phone.runUntil(() -> phone.top() instanceof ISense, 5000));
        // Puts the accessory back in range and connects explicitly. The wait then needs a non-null
        // GATT that is connected, and the final check that it is not closed.
        StandInHost.inRange.add(m100);
        adapter.connect();
        assertTrue(phone.runUntil(() -> gatt(adapter) != null && gatt(adapter).isConnected(), 5000));
        assertFalse(gatt(adapter).isClosed());
    }

    /**
     * Returns null when the adapter holds no GATT, so the runUntil predicate above can poll safely
     * before a connection exists.
     */
    private static ShadowBluetoothGatt gatt(BTLENetworkAdapter adapter) {
        Object gatt = ReflectionHelpers.getField(adapter, "mBluetoothGatt");
        return gatt == null ? null : Shadow.extract(gatt);
    }

    @Test
    public void anAccessoryOutOfRangeCannotBeOpened() {
        Phone phone = Phone.start().run(4000);
        // The accessory is removed from range only after the list has shown, so its row can still
        // be tapped but connecting fails. After 500 ms the list is still on top and the
        // cannot-connect toast has been shown.
        StandInHost.inRange.remove(StandInHost.find("00:11:22:33:44:02"));
        tapRow(phone, "00:11:22:33:44:02");
        phone.run(500);
        assertTrue(phone.top() instanceof ISense);
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.error_cant_connect)));
    }

    /** Runs the list's check until it has read the last accessory. */
    private static ListView checkAll(Phone phone) {
        ISense isense = phone.top();
        isense.onOptionsItemSelected(new RoboMenuItem(R.id.menu_check));
        StandInAccessory last = StandInHost.find("00:11:22:33:44:02");
        // G101 on the second address marks the last accessory read, and the wait allows up to
        // 90000 ms. The extra 3000 ms lets the row icons update before the list is returned.
        assertTrue(phone.runUntil(() -> last.requests.contains("G101"), 90000));
        phone.run(3000);
        return isense.findViewById(android.R.id.list);
    }

    @Test
    public void theCheckRatesEachAccessoryAndACheckedOneOpensOnItsIsm() {
        Phone phone = Phone.start().run(4000);
        ListView list = checkAll(phone);
        // The array has one icon per child view. Rows left unrated show icon_unknown, the O2 row
        // rates medium and the first pH row rates good.
        int[] icons = icons(list);
        // J-Box (CO2), M100 1-Wire (O2 with a high zero current), M100 RS400 (ODO), iLink (pH), iLink (pH 4850i)
        assertEquals(Arrays.toString(new int[] {R.drawable.icon_unknown, R.drawable.icon_medium, R.drawable.icon_unknown,
                R.drawable.icon_good, R.drawable.icon_unknown}), Arrays.toString(icons));

        // After the check, opening the good-rated accessory and tapping its first sensor opens
        // Sensor on tab 0, not on the 2 that the Measure button gives.
        tapRow(phone, "00:11:22:33:44:01");
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorSelection, 15000));
        click(phone, R.id.firstImageView);
        assertTrue(phone.runUntil(() -> phone.top() instanceof Sensor, 5000));
        assertEquals(0, ((Sensor) phone.top()).getIntent().getIntExtra("tab", -1));
    }

    @Test
    @Config(qualifiers = "land")
    public void theCheckRatesTheRowsInViewWhenSomeAreOutOfView() {
        // In landscape fewer rows fit than the list holds, so only the rows in view have child
        // views. copyOf cuts the four expected leading icons down to that count, which assumes the
        // list is still scrolled to its top.
        Phone phone = Phone.start().run(4000);
        ListView list = checkAll(phone);
        assertTrue(list.getChildCount() < list.getCount());
        int[] icons = icons(list);
        assertEquals(Arrays.toString(Arrays.copyOf(new int[] {R.drawable.icon_unknown, R.drawable.icon_medium,
                R.drawable.icon_unknown, R.drawable.icon_good}, icons.length)), Arrays.toString(icons));
    }

    /**
     * Walks the child views, not the adapter items, so rows out of view are not included.
     */
    private static int[] icons(ListView list) {
        int[] icons = new int[list.getChildCount()];
        for (int i = 0; i < icons.length; i++) icons[i] = iconOf(list.getChildAt(i));
        return icons;
    }

    private static int iconOf(View row) {
        android.widget.ImageView icon = row.findViewById(R.id.icon);
        // Returns 0 for a row with no drawable. Otherwise it returns the resource id that
        // Robolectric records the drawable as created from, which is what the tests compare
        // against the R.drawable ids.
        return icon.getDrawable() == null ? 0 : org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
