/*
 * Page 2 holds sixteen 7-bit characters, decoded into sensorKind while the superclass constructs;
 * the field has no initializer, so the decoded value survives.
 */
package com.bravotra.iOne.protocol;

public class Page2 extends Page {
	
	public Page2(CommandWithPage infoPage) throws IncompletePageException, WrongChecksumException {
		super(infoPage);
	}
	
	public Page2(byte[] array) throws IncompletePageException, WrongChecksumException {
		super(array, true);
	}

	@Override
	public byte getPageNumber() {
		return 2;
	}
	
	@Text(offset = 8, stringLength = 16)
	private String sensorKind;
	

	

	
	public String getSensorKind() {
		return sensorKind;
	}
	
}
