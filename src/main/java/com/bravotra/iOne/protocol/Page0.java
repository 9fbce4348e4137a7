/*
 * Reads identity page 0, whose getters decode the model, serial, template and article numbers from
 * fixed bit ranges; both constructors verify the checksum.
 */
package com.bravotra.iOne.protocol;

public class Page0 extends Page {

	public Page0(CommandWithPage infoPage) throws IncompletePageException, WrongChecksumException {
		super(infoPage);
	}
	
	public Page0(byte[] array) throws IncompletePageException, WrongChecksumException {
		super(array, true);
	}
	
	public int getModelNumber() {return this.getUnsigned(22, 15);}
	public int getSerialNumber() {return this.getUnsigned(48, 24);}
	public int getTemplateId() {return this.getUnsigned(74, 8);}
	/**
	 * The 32 bits go through getLong because getUnsigned allows at most 31.
	 */
	public long getArticleNumber() {return this.getLong(84, 32);}

	@Override
	public byte getPageNumber() {
		return 0;
	}


}
