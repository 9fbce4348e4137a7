/*
 * Stand-in for a remote Bluetooth device (a Robolectric shadow, not a radio link): a classic RFCOMM socket opened to a
 * stand-in accessory in range is served by that accessory through the socket shadow's pipes.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class StandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInAccessory accessory = StandInHost.find(device.getAddress());
        if (accessory == null || !accessory.classic) throw new IOException("Service discovery failed");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadow = Shadow.extract(socket);
        StandInHost.serve(accessory, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        return socket;
    }
}
