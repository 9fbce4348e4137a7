/*
 * A read-only numerical reading with no decimal places, whose value is placed within a lower and
 * upper bound. getProgress expresses that position as a fraction of the range.
 */
package com.bravotra.iOne.protocol.readings;

public class NumericalProgressReading extends NumericalReading {
	protected float lowerBound;
    protected float upperBound;

    public NumericalProgressReading(float value, float lower, float upper, String title, String subtitle, String unit) {
        super(value, title, subtitle, unit, 0, false);
        this.lowerBound = lower;
        this.upperBound = upper;
    }

    /**
     * Reports the upper bound rather than the base class maximum, which these constructors leave
     * at Float.MAX_VALUE.
     */
    @Override
    public float getMaxValue() {
        return upperBound;
    }

    /**
     * Not clamped: with bounds 0 to 40, a value of 10 gives 0.25 and a value of 50 gives 1.25;
     * equal bounds divide by zero in float arithmetic.
     */
    public float getProgress() {
        return (value - lowerBound) / (upperBound - lowerBound);
    }
}
