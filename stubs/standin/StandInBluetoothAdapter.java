/*
 * Stand-in for the phone's Bluetooth adapter (a Robolectric shadow, not the platform's radio): discovery and LE scans
 * find the stand-in accessories in range, as a phone's radio would report them.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;

@Implements(BluetoothAdapter.class)
public class StandInBluetoothAdapter extends ShadowBluetoothAdapter {

    /** Announces the classic accessories in range: discovery started, one ACTION_FOUND each, discovery finished. */
    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        new Handler(Looper.getMainLooper()).post(() -> {
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            for (StandInAccessory accessory : new ArrayList<>(StandInHost.inRange)) {
                if (accessory.classic) {
                    broadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, StandInHost.device(accessory)));
                }
            }
            broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return started;
    }

    /** Reports each LE accessory in range to the scan's callback. */
    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StandInAccessory accessory : new ArrayList<>(StandInHost.inRange)) {
                if (!accessory.classic && getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(StandInHost.device(accessory), -60, new byte[0]);
                }
            }
        });
        return started;
    }

    @Implementation
    @Override
    protected synchronized BluetoothDevice getRemoteDevice(String address) {
        BluetoothDevice device = super.getRemoteDevice(address);
        StandInHost.configure(device);
        return device;
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

}
