/*
 * Connects to a Bluetooth classic device over an RFCOMM socket and exchanges protocol commands
 * through the socket's streams. The constructor only creates the socket. connect() starts a
 * Connector thread that connects, falls back to a reflected channel-1 socket on failure, opens the
 * streams on success and reports the result through the application's onEndConnect. writeCmd and
 * readCmd encode and decode with an iLink protocol manager and need those streams. cleanup closes
 * streams and socket and always reports onEndDisconnect.
 */
package com.bravotra.iOne.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.protocolCommandManager.ProtocolCommandManager;
import com.bravotra.iOne.protocol.protocolCommandManager.iLinkProtocolCM;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BTClassicNetworkAdapter implements BluetoothNetworkAdapter
{
  private final static String TAG = "iSense BT 3";

  /**
   * Well-known Serial Port Profile service UUID, used to find the RFCOMM channel on the device.
   */
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  private ProtocolCommandManager protocolCM;
  private ISenseApplication application;

  private BluetoothDevice device;
  private BluetoothSocket socket;
  private BluetoothAdapter btAdapter;

  private InputStream input;
  private OutputStream output;

  /**
   * Set by the first connect() and never cleared here, so one instance supports a single
   * connection attempt; volatile so the check sees the latest value.
   */
  private volatile Connector connector;

  public BTClassicNetworkAdapter(String deviceAddress, BluetoothAdapter btAdapter, ISenseApplication application)
      throws IOException
  {
    Log.i(TAG, "new BTNetworkAdapter(" + deviceAddress + ")");

    this.btAdapter = btAdapter;
    this.application = application;

    device = this.btAdapter.getRemoteDevice(deviceAddress);
    // The socket is only created here; connecting happens later on the Connector thread.
    socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);

    protocolCM = new iLinkProtocolCM();
  }

  @Override
  public void connect()
  {
    // A second call, even after a finished attempt, throws instead of starting another thread.
    if (connector != null)
    {
      Log.e(TAG, "connect() while already connecting or looping. Crash-exiting.");
      throw new RuntimeException("Unknown state while handling bluetooth communication / connection.");
    }

    Log.d(TAG, "Create connector and start");

    connector = new Connector();
    connector.start();
  }

  /**
   * Called only after a successful connect; on IOException the fields keep their old values.
   */
  private void initializeStreams()
  {
    try
    {
      if (socket != null)
      {
        input = socket.getInputStream();
        output = socket.getOutputStream();
      }
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private class Connector extends Thread
  {
    @Override
    public void run()
    {
      // Stop discovery.
      btAdapter.cancelDiscovery();
      btAdapter.stopLeScan(null);

      // Starts true and is cleared only on the failure path, so it ends true only if the first
      // connect or the fallback connect returned.
      boolean connected = true;

      try
      {
        socket.connect();
      }
      catch (IOException e)
      {
        Log.e(TAG, "Connection failed: trying fallback for Android 4.2+", e);

        connected = false;

        // Fallback: create the RFCOMM socket through reflection.
        try
        {
          // The reflected createRfcommSocket(int) connects to a fixed channel instead of one
          // looked up by the service UUID.
          Method m = device.getClass().getMethod("createRfcommSocket",
              new Class[] { int.class });

          // Use channel 1. The socket of the failed attempt is closed before it is replaced.
          socket.close();
          socket = (BluetoothSocket) m.invoke(device, 1);
          socket.connect();
          connected = true;
        }
        catch (IOException e1)
        {
          Log.e(TAG, "Android 4.2+ fallback failed.", e1);

          try
          {
            if (socket != null) socket.close();
          }
          catch (IOException e2)
          {
            Log.e(TAG, "Socket close() failure.", e2);
          }
          finally
          {
            socket = null;
          }
        }
        catch (Exception e1)
        {
          Log.e(TAG, "Android 4.2+ fallback failed.", e);
          // Reflection or invocation failures end here; the socket is dropped and connected stays
          // false.
          socket = null;
        }
      }

      try
      {
        // The 300 ms pause happens on success and failure alike, before streams are opened and the
        // result reported.
        sleep(300);
      }
      catch (InterruptedException e3)
      {
        e3.printStackTrace();
      }

      if (connected)
      {
        initializeStreams();
      }

      // Report the connection result to the application.
      application.onEndConnect(connected);
    }
  }

  @Override
  public void cleanup()
  {
    try
    {
      Log.i(TAG, "Disconnecting from bluetooth device.");

      // Each close is skipped when null; an IOException skips the remaining closes, but the
      // finally block still clears the socket and reports the disconnect. input and output are not
      // reset.
      if (output != null)
      {
        Log.e(TAG, "Closed output stream");
        output.close();
      }

      if (input != null)
      {
        Log.e(TAG, "Closed input stream");
        input.close();
      }

      if (socket != null)
        socket.close();

      Log.i(TAG, "Finished disconnecting from bluetooth device.");
    }
    catch (IOException e)
    {
      Log.e(TAG, "Failed closing the socket upon request.", e);
    }
    finally
    {
      socket = null;
      application.onEndDisconnect();
    }
  }

  @Override
  public boolean writeCmd(Command cmd)
  {
    byte[] buff = protocolCM.generateHexFromCommand(cmd);

    try
    {
      Log.d(TAG, "output.write");
      // Requires a successful connect, as output is only set by initializeStreams.
      output.write(buff);

      Log.d(TAG, "output.flush");
      output.flush();
    }
    catch (IOException e)
    {
      Log.e(TAG, "Error writing to bluetooth.", e);
      application.postError();

      // Write failures are reported to the application before returning false.
      return false;
    }

    return true;
  }

  @Override
  public Command readCmd(int timeout)
  {
      try {
          Log.d(TAG, "INPUT STREAM: " + input);
          // Requires socket to be non-null, which a failed connect or a cleanup breaks.
          Log.d(TAG, "SOCKET: " + socket.isConnected());
          // Each failure type is reported to the application differently, then null is returned.
          return protocolCM.generateCommandFromInputStream(input, timeout);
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

  @Override
  public boolean requiresEndPoints()
  {
    // Classic links carry no end points, so updateEndPointsData ignores its data.
    return false;
  }

  @Override
  public void updateEndPointsData(short[] data) { }
}
