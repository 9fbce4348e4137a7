/*
 * Stand-in for the phone's Bluetooth radio and the accessories in range (not a real device): wires the stand-in
 * accessories into Robolectric's Bluetooth shadows. A classic RFCOMM socket the app opens is served by a device thread
 * through ShadowBluetoothSocket's pipes; an LE connectGatt gets the accessory's GATT service through
 * ShadowBluetoothDevice's connection interceptor and ShadowBluetoothGatt, and each complete frame written to it is
 * answered as a notification on the read characteristic.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.bravotra.iOne.network.GattAttributes;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInHost {
    /** The accessories the phone can see now; tests may change it. */
    public static final List<StandInAccessory> inRange = new ArrayList<>();

    static {
        reset();
    }

    /**
     * Ends what an earlier run of the app left going and puts the standard accessories in range: one of every kind,
     * so each sensor class the app builds sits on one. Tests call it first.
     */
    public static void reset() {
        Phone.endApp();
        inRange.clear();
        inRange.add(ph(new StandInAccessory("iLink 27E [IL7001:A]", "00:11:22:33:44:01", true, "IL7001")
                .oneWireSensor(1, 100001, 30389700L, 0, "pH sensor")));
        inRange.add(ph(new StandInAccessory("iLink 27E", "00:11:22:33:44:02", true, "IL7002")
                .oneWireSensor(1, 100002, 30014850L, 0, "pH 4850i sensor")));
        StandInAccessory jBox = co2(new StandInAccessory("J-Box BTLE 0000067E", "00:11:22:33:44:03", false, "JB7003")
                .oneWireSensor(3, 100003, 52000003L, 0, "CO2 sensor")).rs485Sensor(4, "200003", "52200003");
        jBox.endpoints = new short[] {0x0002, 0x0001};
        inRange.add(jBox);
        StandInAccessory m100OneWire = o2(new StandInAccessory("M100 0000077E", "00:11:22:33:44:04", false, "M17004")
                .oneWireSensor(2, 100004, 52000004L, 6850, "O2 sensor"));
        m100OneWire.endpoints = new short[] {0x0007, 0x0002};
        m100(m100OneWire, 0x0102, 0x00020009, 0x20016);
        inRange.add(m100OneWire);
        StandInAccessory m100Rs400 = new StandInAccessory("M100 0100077E [M17005:B]", "00:11:22:33:44:05", false, "M17005")
                .rs485Sensor(4, "200005", "52200005");
        m100Rs400.endpoints = new short[] {0x0007, 0x0001};
        m100(m100Rs400, 0x0200, 0x00040009, 0x40014);
        m100Rs400.values.put(0x40015, ByteBuffer.allocate(5).put((byte) 0x16).putFloat(1000f).array());
        inRange.add(m100Rs400);
        inRange.add(new StandInAccessory("Headset", "00:11:22:33:44:06", true, "HS7006"));
    }

    /**
     * pH sensor pages: points pH 4.00 / 177.5 mV and pH 7.00 / 0 mV at 25 °C (slope 100 %, zero point 7.00), DLI, TTM and
     * ACT well within their maxima, and a live pH of 6.50 at 25 °C.
     */
    public static StandInAccessory ph(StandInAccessory a) {
        a.page(1, 198, 12, 1000).page(1, 234, 10, 100).page(1, 244, 12, 100);
        a.page(3, 124, 14, 5454).page(3, 138, 14, 9966).page(3, 152, 12, 750)
                .page(3, 176, 14, 8181).page(3, 190, 14, 8191).page(3, 204, 12, 750);
        a.page(4, 32, 12, 200).page(4, 44, 12, 100).page(4, 78, 12, 2000).page(4, 102, 14, 8181);
        a.page(13, 40, 16, 500).page(13, 56, 16, 50).page(13, 72, 16, 100);
        return a.page(16, 16, 16, 200).page(16, 48, 16, 100).page(16, 64, 16, 236).page(16, 80, 16, 2500);
    }

    /**
     * O2 sensor pages: slope -60 nA, a zero current of 0.4 nA (above the warning limit), calibrated at 25 °C and
     * 1013 mbar, and a live current of -61288 pA at 25 °C.
     */
    public static StandInAccessory o2(StandInAccessory a) {
        a.page(1, 191, 12, 1000).page(1, 238, 9, 100).page(1, 247, 9, 100);
        a.page(3, 116, 14, 8590).page(3, 130, 18, 99400).page(3, 206, 12, 750).page(3, 218, 14, 1013).page(3, 232, 7, 100);
        a.page(13, 40, 16, 1000).page(13, 56, 16, 1000).page(13, 72, 16, 500);
        return a.page(16, 0, 16, 27802).page(16, 32, 16, 2500);
    }

    /** CO2 sensor pages: pH-like calibration points, ISM values within their maxima and a live 35.0 mbar at 25 °C. */
    public static StandInAccessory co2(StandInAccessory a) {
        a.page(1, 178, 12, 1000).page(1, 214, 10, 100).page(1, 224, 12, 100).page(1, 162, 8, 10);
        a.page(3, 124, 14, 5454).page(3, 138, 14, 9966).page(3, 152, 12, 750)
                .page(3, 176, 14, 8181).page(3, 190, 14, 8191).page(3, 204, 12, 750);
        a.page(4, 102, 14, 8181);
        a.page(13, 40, 16, 20).page(13, 56, 16, 50).page(13, 72, 16, 100);
        return a.page(16, 64, 16, 236).page(16, 80, 16, 2500).page(16, 128, 16, 350);
    }

    /**
     * An M100's settings: the sensor type and the analog output of its sensor endpoint 1 (0 to 100 in the given unit,
     * alarm current and hold mode), the alarm flags of endpoint 2, and its stored values: process pressure 1013 mbar,
     * salinity 0, Modbus address 1, baud rate code 5 and serial mode 0. Endpoint 0 is the system endpoint; the C020
     * endpoints are numbered from 1, as the app addresses them.
     */
    static void m100(StandInAccessory a, int sensorType, int unit, int salinityId) {
        a.endpointValues.put("1/010", ByteBuffer.allocate(2).putShort((short) sensorType).array());
        a.endpointValues.put("1/100", ByteBuffer.allocate(12).putFloat(0f).putFloat(100f).putInt(unit).array());
        a.endpointValues.put("1/101", ByteBuffer.allocate(6).put((byte) 0).put((byte) 1).putInt(0).array());
        a.endpointValues.put("1/102", ByteBuffer.allocate(5).put((byte) 0).putFloat(3.6f).array());
        a.endpointValues.put("2/200", ByteBuffer.allocate(5).put((byte) 1).putInt(0).array());
        a.values.put(0x20013, new byte[] {0x11, 0x03, (byte) 0xF5});
        a.values.put(salinityId, new byte[] {0x11, 0, 0});
        a.values.put(2, new byte[] {0x11, 0, 1});
        a.values.put(0, new byte[] {0x10, 5});
        a.values.put(1, new byte[] {0x10, 0});
    }

    /** Switches the phone's Bluetooth on. */
    public static void switchOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) Shadow.<ShadowBluetoothAdapter>extract(adapter).setEnabled(true);
    }

    public static StandInAccessory find(String address) {
        for (StandInAccessory accessory : new ArrayList<>(inRange)) {
            if (accessory.address.equals(address)) return accessory;
        }
        return null;
    }

    static BluetoothDevice device(StandInAccessory accessory) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(accessory.address);
    }

    /** Gives a device the name and type of the stand-in at its address, and an LE one its GATT service. */
    static void configure(BluetoothDevice device) {
        final StandInAccessory accessory = find(device.getAddress());
        if (accessory == null) return;
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(accessory.name);
        shadow.setType(accessory.typeUnknown ? BluetoothDevice.DEVICE_TYPE_UNKNOWN
                : accessory.classic ? BluetoothDevice.DEVICE_TYPE_CLASSIC : BluetoothDevice.DEVICE_TYPE_LE);
        if (accessory.classic) return;
        shadow.setGattConnectionInterceptor(gatt -> {
            final ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(GattAttributes.serviceUUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(GattAttributes.charaReadUUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            read.addDescriptor(config);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattAttributes.charaWriteUUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(read);
            service.addCharacteristic(write);
            accessory.gatt = shadowGatt;
            shadowGatt.setGattCallback(new GattLink(shadowGatt.getGattCallback(), accessory, read));
            shadowGatt.addDiscoverableService(service);
            shadowGatt.allowCharacteristicNotification(read);
            if (inRange.contains(accessory)) {
                // Posted: the app keeps the gatt only once connectGatt has returned.
                new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(accessory.address));
            }
        });
    }

    /** Drops an LE accessory's connection, as when it goes out of range. */
    public static void drop(StandInAccessory accessory) {
        inRange.remove(accessory);
        ShadowBluetoothGatt gatt = accessory.gatt;
        if (gatt != null) new Handler(Looper.getMainLooper()).post(() -> gatt.notifyDisconnection(accessory.address));
    }

    /** Serves a classic connection: reads request frames from the app and writes each reply back. */
    static void serve(final StandInAccessory accessory, final InputStream fromApp, final OutputStream toApp) {
        Thread device = new Thread(() -> {
            byte[] buffer = new byte[4096];
            int count = 0;
            try {
                while (true) {
                    int read = fromApp.read(buffer, count, buffer.length - count);
                    if (read < 0) return;
                    count += read;
                    int length;
                    while ((length = accessory.frameLength(buffer, count)) > 0 && count >= length) {
                        byte[] reply = accessory.answer(Arrays.copyOf(buffer, length));
                        System.arraycopy(buffer, length, buffer, 0, count - length);
                        count -= length;
                        if (reply != null) {
                            toApp.write(reply);
                            toApp.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // The app closed the connection.
            }
        }, "stand-in " + accessory.name);
        device.setDaemon(true);
        device.start();
    }

    /** Passes every GATT callback on to the app's, and answers each complete frame the app writes. */
    static class GattLink extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final StandInAccessory accessory;
        private final BluetoothGattCharacteristic read;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        GattLink(BluetoothGattCallback app, StandInAccessory accessory, BluetoothGattCharacteristic read) {
            this.app = app;
            this.accessory = accessory;
            this.read = read;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            pending.write(characteristic.getValue(), 0, characteristic.getValue().length);
            app.onCharacteristicWrite(gatt, characteristic, status);
            byte[] bytes = pending.toByteArray();
            int length = accessory.frameLength(bytes, bytes.length);
            if (length > 0 && bytes.length >= length) {
                pending.reset();
                byte[] reply = accessory.answer(Arrays.copyOf(bytes, length));
                if (reply != null) {
                    read.setValue(reply);
                    app.onCharacteristicChanged(gatt, read);
                }
            }
        }
    }
}
