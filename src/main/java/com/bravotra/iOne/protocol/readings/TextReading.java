/*
 * A plain string reading. Its writeable flag is never set here, so it keeps its default of false.
 */
package com.bravotra.iOne.protocol.readings;

public class TextReading extends Reading {
	protected String value;

    public TextReading(String value, String title, String subtitle) {
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
