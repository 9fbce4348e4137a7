/*
 * Shows the sensor's measurement readings followed by its user-entered input readings, and
 * forwards record button presses to the hosting sensor activity. Replies to getCommand come back
 * through setResponse, which hands them to the sensor and refreshes. Each refresh attaches a text
 * watcher to any number field that lacks one. Every edit then gathers the values of all number
 * fields and replaces the sensor's input readings, so the next refresh shows them.
 */
package com.bravotra.iOne.tabs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.activities.Sensor;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.controls.RecStopButton;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;

public class Measurement extends TabWithSensor {

	public Measurement() { }

	@Override
	public Command getCommand() {
		return sensor.getMeasurementCommand();
	}

	@Override
	public boolean setResponse(Command r) {
		boolean result = false;
		// A null reply counts as a failed exchange; the connection status is updated in both
		// cases.
		if(r != null) {
			result = sensor.setMeasurementResponse(r);
			onRefresh();
		}
		else
			sensor.forceUnsuccess();

		updateConnectionStatus();
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("MEASUREMENT", "created");
		View v = inflater.inflate(R.layout.fragment_measurement, container,  false);
		application = (ISenseApplication) getActivity().getApplication();

		layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
	    int margin = (int) getResources().getDimension(R.dimen.button_margin);
	    layoutParams.setMargins(margin, margin, margin, 0);

	    // Readings that arrived before the view existed are shown now, and only once.
	    if(pendingReadings != null) {
			displayReadings(pendingReadings);
			pendingReadings = null;
	    }

		// parent must be the activities Sensor class, not the sensors interface of the same name,
		// or the cast in the click handler fails.
		RecStopButton measurementButton = (RecStopButton) v.findViewById(R.id.measure);
		measurementButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Notify the sensor activity that the record button was pressed.
				((Sensor) parent).recordButtonPressed();
			}
		});

		return v;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		Log.i("MEASUREMENT", "visible = " + isVisibleToUser);
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser) {
			ArrayList<Reading> measurementReadings = sensor.getMeasurementReadings();
			measurementReadings.addAll(sensor.getMeasurementInputReadings());
			displayReadings(measurementReadings);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("MEASUREMENT", "resumed");
	}

	@Override
	public void onRefresh() {
		ArrayList<Reading> measurementReadings = sensor.getMeasurementReadings();
		measurementReadings.addAll(sensor.getMeasurementInputReadings());

		onRefresh(measurementReadings);

		// Set up a listener for when human-readable input changes
		for(Hud d : displays) {
			if(d instanceof HudInputNumber) {
				HudInputNumber inputNumberField = (HudInputNumber) d;
				// Refresh runs on every reply, so this guard keeps each field at a single watcher
				// instead of adding one per refresh.
				if(inputNumberField.hasTextChangedListener()) {
					continue;
				}

				inputNumberField.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

					@Override
					public void afterTextChanged(Editable s) {
						// Put all human-readable input readings into a list
						ArrayList<Reading> inputReadings = new ArrayList<Reading>();
						for(Hud d : displays) {
							if(d instanceof HudInputNumber) {
								// Empty or unparsable text counts as 0.0, for example a lone "-"
								// while the user is typing a negative number.
								float value = 0.0f;
								try {
									value = Float.parseFloat(((HudInputNumber) d).getValue());
								} catch(NumberFormatException ignored) {}
								// One reading per number field, in display order, carrying only
								// the value.
								inputReadings.add(new NumericalReading(value, "", "", "", true));
							}
						}
						// The whole input list is replaced on every edit, not just the value of
						// the edited field.
						sensor.setMeasurementInputReadings(inputReadings);
					}
				});
			}
		}
	}
}
