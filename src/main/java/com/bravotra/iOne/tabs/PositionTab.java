package com.bravotra.iOne.tabs;

import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.sensors.Sensor;

/**
 * Tab in a request/response cycle: getCommand builds the request, and setResponse receives the
 * reply, or null on failure.
 */
public interface PositionTab extends RefreshNotifiable {
	/**
	 * May return null when the tab needs nothing from the sensor.
	 */
	Command getCommand();
	boolean setResponse(Command r);
	// Whether this tab forces itself to the front.
	boolean isForcingTopmost();

	public interface ActivityWithPositionTab {
		public Sensor getSensor();
		// Sets the pop-up text shown in the activity.
		public void setPopupText(String text);
		public void disablePopupText();
		public AbstractAccessory getAccessory();
		public void onTabResumed(PositionTab tab);
		public void disableNavigation();
		public void enableNavigation();
	}
	void setParent(ActivityWithPositionTab parent);
}
