/*
 * Forwards GATT events to the BLE adapter and drives its connect sequence: a connected state
 * starts service discovery, discovered services lead to a read of the client configuration
 * descriptor, and indications are enabled there or through a descriptor write before the adapter's
 * onEndConnect runs. Write completions release the adapter's per-packet wait, and values of the
 * read characteristic are pushed into the adapter's pipe that readCmd decodes. A disconnect, or a
 * failed status on another state change, closes the client through onEndGattDisconnect.
 */
package com.bravotra.iOne.network;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Arrays;

public class BluetoothLEGattCallback extends BluetoothGattCallback {
    private static final String TAG = "BTLE_Callback";


    /**
     * Receives every forwarded event; one callback serves one adapter.
     */
    private BTLENetworkAdapter btleNetworkAdapter;

    public BluetoothLEGattCallback(BTLENetworkAdapter btleNetworkAdapter) {


        this.btleNetworkAdapter = btleNetworkAdapter;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(TAG, "CONNECTION STATE CHANGED to state: " + newState);
        Log.i(TAG, "CONNECTION REQUEST STATUS (should be 0 if successful): " + status);

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            Log.i(TAG, "Connected to GATT server.");

            // Attempts to discover services after successful connection.
            Log.i(TAG, "Attempting to start service discovery:");

            // The adapter marks itself connected before discovery starts.
            btleNetworkAdapter.discoverGattServices();

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected from GATT server.");
            btleNetworkAdapter.onEndGattDisconnect();
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            // Any other state reported with a failed status also ends the connection.
            btleNetworkAdapter.onEndGattDisconnect();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            btleNetworkAdapter.onServicesDiscovered();
        } else {
            // On failure only a warning is logged, so the connect sequence stops and onEndConnect
            // is never reached.
            Log.w(TAG, "onServicesDiscovered received: " + status);
        }
        return;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {

        Log.d("onCharRead", "Reading");
        Log.d("onCharRead", "Value: " + characteristic.getValue());
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {


        Log.d(TAG, "WROTE CHARACTERISTIC");
        Log.d(TAG, "WRITE STATUS: " + status);

        // The status is only logged, so writeCmd's wait is released for failed writes too.
        btleNetworkAdapter.signalWrite();
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {


        //compare BluetoothGattCharacteristic to uuid's which changed
        if (characteristic.getUuid().equals(btleNetworkAdapter.getGattReadCharacteristic().getUuid())) {
            Log.d("BTLE onCharChanged", "READ CHARACTERISTIC CHANGED");
            Log.d("onCharacteristicChanged", "Gatt Read Characteristic uuid: " + characteristic.getUuid());

            // Only values of the read characteristic go to the pipe; the hex string is built for
            // the log alone.
            byte[] response = characteristic.getValue();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : response)
                stringBuilder.append(String.format("%02X ", b));

            Log.d("onCharacteristicChanged", "Gatt Read Characteristic Value: " + stringBuilder.toString());

            // Appended to the adapter's pipe, where readCmd reads them in arrival order.
            btleNetworkAdapter.addToOutputStream(response);
        } else {
            Log.d("BTLE onCharChanged", "CHANGED CHARACTERISTIC: " + characteristic.getUuid());
        }
        Log.d("BTLE onCharChanged", "terminate");
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        Log.d(TAG, "OnDescriptorWrite");
        // On failure onEndConnect is never reached.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Descriptor Write SUCCESS");
            btleNetworkAdapter.onEndConnect();
        } else {
            Log.e(TAG, "Descriptor Write FAILED");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.d(TAG, "Descriptor Read SUCCESS");
        } else {
            Log.e(TAG, "Descriptor Read FAILED");
            // A failed read stops the connect sequence here.
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (byte b : descriptor.getValue())
            stringBuilder.append(String.format("%02X ", b));
        // Indications already enabled: the write is skipped and connecting finishes at once.
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            Log.d(TAG, "Not doing descriptor write because descriptor value is: " + stringBuilder.toString());
            btleNetworkAdapter.onEndConnect();
        } else {
            Log.d(TAG, "Starting descriptor write because descriptor value is: " + stringBuilder.toString());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            // Its completion arrives in onDescriptorWrite, which then calls onEndConnect.
            gatt.writeDescriptor(descriptor);
        }
    }


}
