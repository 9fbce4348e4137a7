/*
 * Holds a list of strings as a reading. The same list object is stored and returned, so changes
 * made through either reference show in both.
 */
package com.bravotra.iOne.protocol.readings;

import java.util.ArrayList;

public class TextListReading extends Reading {
	protected ArrayList<String> values;

    public TextListReading(ArrayList<String> values, String title, String subtitle) {
        this.values = values;
        this.title = title;
        this.subtitle = subtitle;
    }

    public ArrayList<String> getValues() {
        return values;
    }

    public void setValue(ArrayList<String> values) {
        this.values = values;
    }
}
