/*
 * Shared contract of the classic and BLE adapters: connect and cleanup report their outcome to the
 * application, while writeCmd and readCmd move protocol commands.
 */
package com.bravotra.iOne.network;

import com.bravotra.iOne.protocol.Command;

public interface BluetoothNetworkAdapter
{
  public void connect();
  public void cleanup();

  public boolean writeCmd(Command cmd) throws BTLENetworkAdapter.CommandWriteBLETimeoutException;
  public Command readCmd(int timeout);

  public boolean requiresEndPoints();
  public void updateEndPointsData(short[] data);
  class CommandWriteTimeoutException extends Throwable {}
}
