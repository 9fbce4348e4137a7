/*
 * Decodes page 16 measurements. Voltages and temperature are 16-bit fields read as signed through
 * a short cast and then scaled, and subclasses supply the resistances.
 */
package com.bravotra.iOne.protocol;

public abstract class PhPage16 extends Page {

	public PhPage16(byte[] array) throws IncompletePageException {
		super(array);
	}

	public PhPage16(byte[] array, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		super(array, checkChecksum);
	}

	public PhPage16(Page other) throws IncompletePageException {
		super(other);
	}

	public PhPage16(CommandWithPage infoPage) throws IncompletePageException, WrongChecksumException {
		super(infoPage);
	}

	public PhPage16(CommandWithPage infoPage, boolean checkChecksum) throws IncompletePageException, WrongChecksumException {
		super(infoPage, checkChecksum);
	}

	@Override
	public byte getPageNumber() {
		return 16;
	}

	public float getUGlass() {
		// A raw value of 0xFFF8 becomes -8 as a short, which gives -1.0.
		return 0.125f * (short)( this.getUnsigned( 0, 16) & 0xffff);
	}
	public float getUOrp() {
		return 0.125f * (short)( this.getUnsigned( 32, 16) & 0xffff);
	}
	public float getUpH() {
		return 0.125f * (short)( this.getUnsigned( 64, 16) & 0xffff);
	}
	
	public abstract int getRGlass();
	public abstract int getRRef();
	public float getTemperature() {
		// A raw value of 2150 gives 21.5.
		return 0.01f * (short)( this.getUnsigned( 80, 16) & 0xffff);
	}

	/**
	 * A raw value of 18000 gives -2 + 0.0005 * 18000 = 7.0.
	 */
	public float getpH() {
		float offset = getUnsigned(128, 16);
		float pHSteilheit = 0.0005f;
		float pH = -2.0f + pHSteilheit * offset;
		return pH;
	}

}
