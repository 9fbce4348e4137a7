/*
 * A read-only numerical reading that also carries a stability flag. The flag starts at NONE and
 * stays there until setStability changes it, and precision defaults to two decimal places.
 */
package com.bravotra.iOne.protocol.readings;

public class InertialNumericalReading extends NumericalReading {
	private Stability stability = Stability.NONE;

    public InertialNumericalReading(float value, String title, String subtitle, String unit) {
        this(value, title, subtitle, unit, 2);
    }

    public InertialNumericalReading(float value, String title, String subtitle, String unit, int precision) {
        super(value, title, subtitle, unit, precision, false);
    }

    public Stability getStability() {
        return stability;
    }

    public void setStability(Stability stability) {
        this.stability = stability;
    }

    public enum Stability {
        NONE, UNSTABLE, STABLE
    }
}
