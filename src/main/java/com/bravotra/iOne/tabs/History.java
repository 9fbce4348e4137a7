package com.bravotra.iOne.tabs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.Command;

/**
 * Placeholder tab: it requests nothing, ignores responses and does nothing on refresh.
 */
public class History extends TabWithSensor {
	private ISenseApplication theApp;

	public History() { }

	/**
	 * onCreateView sets theApp again from the activity, so a tab the system recreates through the
	 * empty constructor has it too.
	 */
	@SuppressLint("ValidFragment")
	public History(ISenseApplication application) {
		theApp = application;
	}

	@Override
	public Command getCommand() {
		// Null means this tab sends nothing to the sensor.
		return null;
	}

	/**
	 * Create the actual UI that the user will see in this tab.
	 * This inflates the XML representation and applies the app's fonts to it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history, container, false);
		theApp = (ISenseApplication) getActivity().getApplication();
		theApp.overrideFonts(v);
		return v;
	}

	@Override
	public boolean setResponse(Command eeprom) {
		return false;
	}

	@Override
	public void onRefresh() {

	}

}
