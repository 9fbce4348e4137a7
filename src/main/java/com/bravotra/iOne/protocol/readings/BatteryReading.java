/*
 * Holds a sensor's integer comstat value under the fixed title "Comstat", stored exactly as given.
 */
package com.bravotra.iOne.protocol.readings;

public class BatteryReading extends Reading {
	private int comstat;

    public BatteryReading(int comstat) {
        this.comstat = comstat;
        title = "Comstat";
    }

    public void setValue(int comstat) {
        this.comstat = comstat;
    }

    public int getValue() {
        return comstat;
    }
}
