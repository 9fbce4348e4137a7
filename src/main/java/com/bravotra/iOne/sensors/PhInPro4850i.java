/*
 * Adapts the generic pH sensor to a model whose page 4 and page 16 hold the impedance fields in
 * their own layout, with its own limits and temperature compensation. The Page4 and Page16
 * subclasses replace the field offsets and scaling. The factory overrides hand these subclasses to
 * Ph whenever a page arrives from a command or a stored buffer. The resistance calculations read
 * the parsed page16 and scale its raw values to 25 °C, and the status methods grade each value
 * against fixed bounds and the previous value.
 */
package com.bravotra.iOne.sensors;

import android.util.Log;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.protocol.CommandWithPage;
import com.bravotra.iOne.protocol.Page;
import com.bravotra.iOne.protocol.PhPage16;
import com.bravotra.iOne.protocol.PhPage4;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.io.File;

public class PhInPro4850i extends Ph {

    public final String TAG = "phInpro4850i";

	public static class Page4 extends PhPage4 {
		public Page4(CommandWithPage r) throws Page.IncompletePageException, Page.WrongChecksumException {
			super(r);
			Log.e("PH", "Page 4 inPro4850i");
		}
		public Page4(byte[] data) throws Page.IncompletePageException, Page.WrongChecksumException {
			super(data, true);
			Log.e("PH", "Page 4 inPro4850i");
		}
		/**
		 * Stores the value in half units, truncated: 12.3 becomes 24 and reads back through
		 * getGlassR as 12.0; setRefR and getRefR scale the same way.
		 */
		@Override
		public void setGlassR(float v) {
			putUnsigned((int)(v * 2), 44, 12);
		}
		@Override
		public void setRefR(float v) {
			putUnsigned((int)(v * 2), 32, 12);
		}
		@Override
		public float getGlassR() {
			return 0.5f * (float)getUnsigned(44, 12);
		}
		@Override
		public float getRefR() {
			return 0.5f * (float) getUnsigned(32, 12);
		}
	}

	public static class Page16 extends PhPage16 {
		public Page16(CommandWithPage r) throws Page.IncompletePageException, Page.WrongChecksumException {
			super(r, false);
			Log.e("PH", "Page 16 inPro4850i");
		}
		public Page16(byte[] data) throws Page.IncompletePageException, Page.WrongChecksumException {
			super(data, false);
			Log.e("PH", "Page 16 inPro4850i");
		}

		@Override
		public int getRGlass() {
			return getUnsigned(48, 16);
		}
		@Override
		public int getRRef() {
			return getUnsigned(16, 16);
		}
	}

	public PhInPro4850i(SensorSpecification spec, File directory, boolean hasIsm, String accessoryName,
			int sensorNumber, String model, String version, long articleNumber, ISenseApplication app) {
		super(spec, directory, hasIsm, accessoryName, sensorNumber, model, version, articleNumber, app);
	}

	@Override
	protected NumericalReading createGlassImpedanceReading() {
		return new NumericalReading(0.0f, "Glass Impedance", "at 25°C", "M\u2126", 0, false);
	}

	@Override
	protected NumericalReading createReferenceImpedanceReading() {
		return new NumericalReading(0.0f, "Reference Impedance", "at 25°C", "M\u2126", 0, false);
	}

	@Override
	public PhPage16 getPage16FromCommand(CommandWithPage r) throws Page.IncompletePageException, Page.WrongChecksumException {
		return new Page16(r);
	}

	@Override
	public PhPage16 getPage16FromBuffer(byte[] data) throws Page.IncompletePageException, Page.WrongChecksumException {
		return new Page16(data);
	}

	@Override
	public PhPage4 getPage4FromCommand(CommandWithPage r) throws Page.IncompletePageException, Page.WrongChecksumException {
		return new Page4(r);
	}

	@Override
	public PhPage4 getPage4FromBuffer(byte[] data) throws Page.IncompletePageException, Page.WrongChecksumException {
		return new Page4(data);
	}

	@Override
	public Reading.ErrorStatus getRglass25Status(float rGlass, float rGlassLast) {
		Log.e("PHinpro4850i", "RGLASS = " + rGlass);
		Log.e("PHinpro4850i", "RGLASSLAST = " + rGlassLast);
		// Values outside 5 to 2000 are an error. Otherwise a value above three times or below 0.3
		// times the last value gives a warning: with last 100, a value of 350 gives WARNING and
		// 250 gives NORMAL. A last value of 0 makes every in-range value a warning.
		if (rGlass > 2000 || rGlass < 5)
			return Reading.ErrorStatus.ERROR;

		if (rGlass > 3 * rGlassLast || rGlass < rGlassLast * 0.3f)
			return Reading.ErrorStatus.WARNING;

		return Reading.ErrorStatus.NORMAL;
	}

	@Override
	public Reading.ErrorStatus getRref25Status(float rRef, float rRefLast) {

		Log.e("PHinpro4850i", "RREF = " + rRef);
		Log.e("PHinpro4850i", "RREFLast = " + rRefLast);
		if (rRef > 2000 || rRef < 5)
			return Reading.ErrorStatus.ERROR;

		if (rRef > rRefLast * 3 || rRef < rRefLast * 0.3f)
			return Reading.ErrorStatus.WARNING;

		return Reading.ErrorStatus.NORMAL;
	}

	@Override
	protected float calculateReferenceResistance() {
		// Linear compensation of 2% per degree away from 25 °C: a raw value of 100 at 35 °C gives
		// 100 × 1.2 = 120, and at 15 °C gives 80. page16 must already hold a parsed page.
		return page16.getRRef() * (1 - 0.02f * (25.0f - page16.getTemperature()));
	}

	@Override
	protected float calculateGlassResistance() {
		// Exponential compensation of a factor of ten per 35 degrees: a raw value of 50 at 60 °C
		// gives 50 × 10 = 500, and at 25 °C the raw value comes back unchanged.
		return page16.getRGlass() * (float) Math.pow(10.0, (page16.getTemperature() - 25.0f) / 35.0f);
	}
}
