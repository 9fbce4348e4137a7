/*
 * Connection phases; the BLE adapter's connect() skips new attempts while connecting or connected.
 */
package com.bravotra.iOne.network;

public enum ConnectionState
{
  STATE_DISCONNECTED, STATE_CONNECTING, STATE_CONNECTED
}
