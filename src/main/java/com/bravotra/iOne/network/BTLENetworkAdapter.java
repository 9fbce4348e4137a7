package com.bravotra.iOne.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.protocolCommandManager.ProtocolCommandManager;
import com.bravotra.iOne.protocol.protocolCommandManager.RS400ProtocolCM;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

/**
 * BLE adapter over GATT. Notifications from the read characteristic are piped into inputStream, so
 * readCmd can use the same stream parser as the classic adapter.
 */
public class BTLENetworkAdapter implements BluetoothNetworkAdapter {
    private final static String TAG = "iSense BTLE";
    /**
     * Maximum wait in ms for each packet's onCharacteristicWrite callback.
     */
    private static long commandWriteTimeout = 1000;
    private ProtocolCommandManager protocolCM;
    private ISenseApplication application;
    private BluetoothDevice device;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic gattWriteCharacteristic;
    private BluetoothGattCharacteristic gattReadCharacteristic;
    //the InputStream of this adapter fetches data from the outputStream, where gatt read characteristic notifications get stored
    private PipedInputStream inputStream;
    /**
     * Writer end of the pipe, fed from the GATT callback thread through addToOutputStream.
     */
    private PipedOutputStream outputStream;
    private String mBluetoothDeviceAddress;
    private ConnectionState mConnectionState = ConnectionState.STATE_DISCONNECTED;

    /**
     * Cleared before each packet is written and set by signalWrite. It is guarded by this object's
     * monitor.
     */
    private boolean writeFlag = false;

    public BTLENetworkAdapter(String deviceAddress, BluetoothAdapter btAdapter, ISenseApplication application) {
        Log.i(TAG, "new BTLENetworkAdapter(" + deviceAddress + ")");
        this.mBluetoothDeviceAddress = deviceAddress;
        this.mBluetoothAdapter = btAdapter;
        this.application = application;

        device = this.mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);

        protocolCM = new RS400ProtocolCM();
    }

    /**
     * A fresh pipe pair is made on each connection, so bytes left over from an earlier session
     * never reach the parser. The old pair is closed first.
     */
    private void initializeStreams() {
        Log.d(TAG, "initialize streams");
        try {
            if (outputStream != null) {
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        outputStream = new PipedOutputStream();

        try {
            inputStream = new PipedInputStream(outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * PipedOutputStream.write blocks while the pipe buffer is full, and it keeps this monitor held
     * until the reader drains the buffer. Writes after cleanup() fail with "Pipe closed" and the
     * bytes are dropped.
     */
    public synchronized void addToOutputStream(byte[] response) {
        if (outputStream != null) {
            try {
                Log.d("OUTPUT STREAM", "Adding bytes from onCharacteristicChanged to outputstream");
                outputStream.write(response);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("BTLENetworkAdapter", "outputstream is null when trying to write");
        }

    }

    /**
     * Calls made while connecting or connected do nothing. An existing GATT client is reconnected,
     * and in that branch the state is left unchanged. Otherwise a new direct connection
     * (autoConnect false) is started.
     */
    @Override
    public synchronized void connect() {
        mBluetoothAdapter.cancelDiscovery();
        mBluetoothAdapter.stopLeScan(null);

        Log.d(TAG, "CONNECT");

        /*flags for multi-threading and avoiding race conditions*/
        if ((mConnectionState == ConnectionState.STATE_CONNECTING)) {
            /*do nothing if already connecting*/

        } else if ((mConnectionState == ConnectionState.STATE_CONNECTED)) {
            /*do nothing if already connected*/

        } else if (mBluetoothAdapter == null || mBluetoothDeviceAddress == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return;

        } else if (mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                Log.d(TAG, "mbluetoothgatt.connect successful");
            } else {
                Log.d(TAG, "mbluetoothgatt.connect not successful");
            }

        } else if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return;

        } else {
            Log.d(TAG, "connect gatt");
            mBluetoothGatt = device.connectGatt(application, false, new BluetoothLEGattCallback(this));
            // CONNECTED is set later in discoverGattServices, and DISCONNECTED in
            // onEndGattDisconnect.
            mConnectionState = ConnectionState.STATE_CONNECTING;
            Log.d(TAG, "Trying to create a new connection.");

        }
    }

    @Override
    public synchronized void cleanup() {
        Log.i(TAG, "CLEANUP");

        //values of this pipeoutputstream received from btle communucation. the inputstream of this adapter is symmetrically
        //connected to the pipeoutputstream, and will have a matching value
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (mBluetoothGatt != null) {
            if (gattReadCharacteristic != null) {
                // A disconnect is only requested when services were found. close() and
                // onEndDisconnect follow from the STATE_DISCONNECTED callback, not from here.
                mBluetoothGatt.setCharacteristicNotification(gattReadCharacteristic, false);
                Log.d(TAG, "Cleanup gatt disconnect");
                mBluetoothGatt.disconnect();
                return;
            } else {
                // Still connecting or discovering: closing ends the attempt, and no disconnect
                // callback follows, so the end is reported here.
                onEndGattDisconnect();
                return;
            }
        }
        return;
    }

    public synchronized boolean getWriteFlag() {
        return writeFlag;
    }

    public synchronized void setWriteFlag(boolean flag) {
        writeFlag = flag;
        // Wakes writeCmd from wait(50) as soon as the write callback arrives.
        notifyAll();
    }


    /**
     * Splits the command into packets of 20 bytes, the payload of the default 23-byte ATT MTU. For
     * example, 45 bytes go out as 20, 20 and 5. An empty command writes nothing and returns true.
     */
    @Override
    public synchronized boolean writeCmd(Command cmd) throws CommandWriteBLETimeoutException {

        Log.d("BTLENetworkAdapter", "Begin write command");

        final int MTU_LENGTH = 20;
        byte[] buff = protocolCM.generateHexFromCommand(cmd);

        //the command is written in packets of at most MTU_LENGTH bytes, each one waiting for its write callback
        for (int writeIdx = 0; writeIdx < buff.length; writeIdx += MTU_LENGTH) {
            // Bytes still unsent from writeIdx on, capped to one packet.
            int numBytes = buff.length - writeIdx;
            if (numBytes > MTU_LENGTH) {
                Log.d(TAG, "WRITE TYPE: " + gattWriteCharacteristic.getWriteType());
                numBytes = MTU_LENGTH;
            }
            byte[] subBuffer = Arrays.copyOfRange(buff, writeIdx, writeIdx + numBytes);
            gattWriteCharacteristic.setValue(subBuffer);
            Log.d(TAG, "CHARACTERISTIC WRITTEN NOW WAIT FOR ANOTHER PACKET. BUFFER LENGTH: " + buff.length + " PACKET LENGTH: " + subBuffer.length);
            // Cleared before the write is issued so that a fast callback is not lost.
            setWriteFlag(false);
            boolean wroteChar = mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(gattWriteCharacteristic);
            long writeStart = System.currentTimeMillis();

            // If the packet is refused, or the client was closed by a disconnect, the rest of the
            // command is not sent and the command is reported as not transmitted.
            if (!wroteChar) {
                return false;
            } else {
                Log.d(TAG, "CHECK WRITE WAIT");
                while (!getWriteFlag() && ((System.currentTimeMillis() - writeStart) < commandWriteTimeout)) {
                    Log.d(TAG, "WRITE FLAG FALSE");
                    try {
                        // wait releases the monitor so that signalWrite can run on the callback
                        // thread. The flag is polled every 50 ms until commandWriteTimeout.
                        wait(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (!getWriteFlag()) {
                    throw new CommandWriteBLETimeoutException();
                }
            }
        }
        Log.d("BTLENetworkAdapter", "End write command");
        return true;
    }

    public synchronized void signalWrite() {
        Log.d("BTLENetworkAdapter", "Signal Write, Write Flag = true");
        setWriteFlag(true);
    }

    /**
     * Not synchronized: the parser blocks on the pipe, and addToOutputStream needs this monitor to
     * feed it.
     */
    @Override
    public Command readCmd(int timeout) {
        Log.d(TAG, "READ COMMAND");
        try {
            return protocolCM.generateCommandFromInputStream(inputStream, timeout);
        } catch (ProtocolCommandManager.TimeoutError e) {
            Log.e(TAG, "Timeout.", e);
            application.postTimeout();
        } catch (Command.ComstatError e) {
            Log.e(TAG, "Comstat.", e);
            application.postError(e.commandType);
        } catch (IOException e) {
            Log.e(TAG, "Error while reading response.", e);
            application.postError();
        }

        return null;
    }

    /**
     * Runs on the GATT callback thread once indications are enabled on the device.
     * setCharacteristicNotification only enables local delivery, and the sleep holds that thread
     * for 1 s.
     */
    public void onEndConnect() {

        /*This notifies the ble device that notifications for its read characteristic will be ON and ready to receive packets */
        boolean status = mBluetoothGatt.setCharacteristicNotification(gattReadCharacteristic, true);

        if (status) {
            Log.d("SetCharNotification", "SUCCESS!");
        } else {
            Log.e("SetCharNotification", "FAILURE!");
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }

        onEndNotificationsSetup();
    }

    /**
     * The streams are created before the application is told, so its first readCmd finds a pipe.
     */
    public void onEndNotificationsSetup() {

        /*Set up input and output stream for receiving byte array from onCharacteristicChanged Callback*/
        initializeStreams();

        //Tell the application that the connection is ready
        application.onEndConnect(true);
    }

    public BluetoothGattCharacteristic getGattReadCharacteristic() {
        return gattReadCharacteristic;
    }

    /**
     * CONNECTED is set once the link is up, before any services are known.
     */
    public void discoverGattServices() {
        mConnectionState = ConnectionState.STATE_CONNECTED;
        mBluetoothGatt.discoverServices();
        return;
    }

    /**
     * Runs on disconnect or on a failed state change. It releases the GATT client, then tells the
     * application.
     */
    public synchronized void onEndGattDisconnect() {
        Log.d("GATT DISCONNECT", "Disconnected gatt, should close now");
        mBluetoothGatt.close();
        // A closed client cannot connect again, so the next connect() makes a new one.
        mBluetoothGatt = null;
        application.onEndDisconnect();
        mConnectionState = ConnectionState.STATE_DISCONNECTED;
    }

    /**
     * Requires the device to expose serviceUUID with both characteristics and the configuration
     * descriptor. The chain continues in onDescriptorRead.
     */
    public void onServicesDiscovered() {

        /*retrieving gatt characteristics from the discovered gatt services, to be used for reading and
        writing information to and from the ble device */
        gattReadCharacteristic = mBluetoothGatt.getService(GattAttributes.serviceUUID).getCharacteristic(GattAttributes.charaReadUUID);
        gattWriteCharacteristic = mBluetoothGatt.getService(GattAttributes.serviceUUID).getCharacteristic(GattAttributes.charaWriteUUID);

        /* descriptor places the ble device into notification mode */
        BluetoothGattDescriptor desc = gattReadCharacteristic.getDescriptor(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
        mBluetoothGatt.readDescriptor(desc);

        return;
    }

    @Override
    public boolean requiresEndPoints() {
        // Delegates to RS400ProtocolCM, as updateEndPointsData does.
        return protocolCM.requiresEndPoints();
    }

    @Override
    public void updateEndPointsData(short[] endPoints) {
        protocolCM.updateEndPointsData(endPoints);
    }

    /**
     * Thrown by writeCmd when a packet's write callback does not arrive within
     * commandWriteTimeout.
     */
    public class CommandWriteBLETimeoutException extends BluetoothNetworkAdapter.CommandWriteTimeoutException {
        public CommandWriteBLETimeoutException() {

        }
    }

}
