/*
 * A string reading that is writeable from construction, unlike the other readings, whose writeable
 * flag keeps its false default.
 */
package com.bravotra.iOne.protocol.readings;

public class TextInputReading extends Reading {
	protected String value;
    
    public TextInputReading(String value, String title, String subtitle) {
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
        this.writeable = true;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
