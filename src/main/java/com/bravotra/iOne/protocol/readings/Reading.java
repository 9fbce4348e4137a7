package com.bravotra.iOne.protocol.readings;

import java.io.Serializable;

// Superclass for all values that are to be displayed to the user as a reading
public class Reading implements Serializable {
	protected String title;
    protected String subtitle;
    protected boolean writeable;
    protected boolean showCaptured;
    protected ErrorStatus errorStatus = ErrorStatus.NORMAL;    
    /**
     * Boxed, so the setter can store null and the getter can return it.
     */
    private Boolean altDefaultTextColor = false;

    // Sets the reading's title
    public void setTitle(String title) {
        this.title = title;
    }

    // Returns the reading's title, as configured by setTitle
    public String getTitle() {
        return title;
    }

    // Sets the subtitle to be displayed
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    // Whether it can be overridden by the user or not
    public boolean isWriteable() {
        return writeable;
    }

    // Sets the alternate default color 
    public void setAltDefaultTextColor(Boolean altDefaultTextColor) {
    	this.altDefaultTextColor = altDefaultTextColor;
    }
    
    // Gets the alternate default color 
    public Boolean getAltDefaultTextColor() {
    	return altDefaultTextColor;
    }
    
    // Sets the error status, which will influence the color the values is displayed in.  
    public void setErrorStatus(ErrorStatus errorStatus) { 
    	// Any status change, even back to NORMAL, also switches on the alternate default colour.
    	this.altDefaultTextColor = true;
    	this.errorStatus = errorStatus;
    }    
    
    public void setShowCaptured(boolean showCaptured) {
    	
    	this.showCaptured = showCaptured;
    }    
    
    public boolean showCapturedReading() {
    	
    	return this.showCaptured;
    }    

    public ErrorStatus getErrorStatus() {
        return errorStatus;
    }
    
    /**
     * A lower severity number means more serious: ERROR is 0, WARNING 1, NORMAL 2.
     */
    public enum ErrorStatus { 
    	ERROR(0), 
    	WARNING(1), 
    	NORMAL(2);
    	
    	private int severity;
    	
    	ErrorStatus(int severity) {
			this.severity = severity;
		}
    	
    	/**
    	 * Returns the more serious of the two, and e on a tie; WARNING.compose(ERROR) gives ERROR.
    	 */
    	public ErrorStatus compose(ErrorStatus e) {
    		if (severity < e.severity) {
    			return this;
    		} else {
    			return e;
    		}
    	}
    }
}
