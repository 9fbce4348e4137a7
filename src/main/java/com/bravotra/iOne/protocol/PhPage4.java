/*
 * Page 4 getters turn unsigned bit fields into pH and ORP offset by linear maps, setT3 encodes a
 * temperature into bits 8..19, and subclasses supply resistance access.
 */
package com.bravotra.iOne.protocol;

public abstract class PhPage4 extends Page {

	public PhPage4(byte[] array) throws IncompletePageException {
		super(array);
	}

	public PhPage4(byte[] array, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		super(array, checkChecksum);
	}

	public PhPage4(Page other) throws IncompletePageException {
		super(other);
	}

	public PhPage4(CommandWithPage infoPage) throws IncompletePageException, WrongChecksumException {
		super(infoPage);
	}

	public PhPage4(CommandWithPage infoPage, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		super(infoPage, checkChecksum);
	}

	@Override
	public byte getPageNumber() {
		return 4;
	}

	public abstract void setGlassR(float glasR);
	public abstract void setRefR(float refR);
	
	public float getpHIso() { return -2f + 0.0011f * getUnsigned(102, 14); }
	
	public void setT3(float t3) {
		// t3 = 25 stores (25 + 50) * 10 = 750. The int cast truncates, and only the low 12 bits
		// are kept, so values above 359.5 wrap.
		putUnsigned( (int) ((t3 + 50f) *10f), 8, 12);
	}
	
	/**
	 * The 12-bit raw range 0..4095 maps to -2000..2095.
	 */
	public float getOrpOffset() { return getUnsigned(78, 12) - 2000f; }

	public abstract float getGlassR();
	public abstract float getRefR();
	
}
