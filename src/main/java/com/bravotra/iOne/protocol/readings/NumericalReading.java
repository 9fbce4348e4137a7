/*
 * A float value with unit, decimal places, writeable flag and reported bounds. The shorter
 * constructors chain into the full one and default to two decimal places, a minimum of 0 and a
 * maximum of Float.MAX_VALUE. The raw value is stored as given and rounded only when read through
 * getValue or getFormattedValue.
 */
package com.bravotra.iOne.protocol.readings;

import java.math.BigDecimal;

public class NumericalReading extends Reading {
	protected float value;
    protected String unit;
    protected int decimalPlaces;
    private float minValue = 0;
    private float maxValue = Float.MAX_VALUE;

    public NumericalReading(float value, String title, String subtitle, String unit, int decimalPlaces, boolean
            writeable, float minValue, float maxValue) {
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
        this.unit = unit;

        this.decimalPlaces = decimalPlaces;
        this.writeable = writeable;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public NumericalReading(float value, String title, String subtitle, String unit, boolean writeable) {
        this(value, title, subtitle, unit, 2, writeable);
    }

    public NumericalReading(float value, String title, String subtitle, String unit, int decimalPlaces, boolean
            writeable) {
        this(value, title, subtitle, unit, decimalPlaces, writeable, 0, Float.MAX_VALUE);
    }

    public NumericalReading(float value, String title, String subtitle, String unit, boolean writeable, float minValue,
                            float maxValue) {
        this(value, title, subtitle, unit, 2, writeable, minValue, maxValue);
    }

    public float getValue() {
        // Going through Float.toString rounds the float's shortest decimal form, not its binary
        // expansion: 1.005f prints as "1.005" and rounds half-up to 1.01, while its exact value is
        // just below 1.005 and would give 1.00.
        return new BigDecimal(Float.toString(value)).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    public String getFormattedValue() {
        // The doubled percent sign survives as a literal, so two decimal places give the pattern
        // "%.2f"; String.format here uses the default locale's decimal separator.
        String format = String.format("%%.%df", decimalPlaces);
        return String.format(format, value);
    }

    public void setValue(float value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Uses the raw, unrounded value: 1.5 with unit "pH" gives "1.5 pH", and a null or empty
        // unit gives just "1.5".
        return ""
                + value
                + (unit != null && unit.length() > 0 ? " " + unit : "");
    }

    public String getUnit() {
        return unit;
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMinValue(float minValue) {
        this.minValue = minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }
}
