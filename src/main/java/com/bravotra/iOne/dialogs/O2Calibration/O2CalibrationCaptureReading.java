/*
 * Wizard page for the process-calibration step that captures the O2 sensor's current reading.
 * refresh rebuilds the reading views when the sensor's calibration state changes and otherwise
 * reloads them, and numeric inputs get watchers that send every input value to the sensor on each
 * edit. Proceed, allowed only while the form is valid, asks the sensor to capture the reading and
 * locks both buttons; dismissing resets the sensor.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;

import java.util.ArrayList;

public class O2CalibrationCaptureReading extends O2CalibrationWizardState {
	/**
	 * Last sensor state rendered; a mismatch with the sensor triggers the view rebuild.
	 */
	AbstractOneWireSensor.StateCalibration calibrationState;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.calibration_capture_reading, container, false);

		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) getResources().getDimension(R.dimen.button_margin);
		layoutParams.setMargins(margin, margin, margin, margin);

		return v;
	}
	
	@Override
	public void refresh() {
		if(calibrationState != getSensor().getStateCalibration()) {
			View view = getView();
			// No view yet: the state stays uncached so the next refresh tries again.
			if(view == null) {
				return;
			}
			
			// if the sensor state has changed, force a rebuild of the view
			LinearLayout ll = (LinearLayout) view.findViewById(R.id.dialog_readings);
			ll.removeAllViews();
			huds = null; // Force view rebuild	
			calibrationState = getSensor().getStateCalibration();
		}
		switch(calibrationState) {
		// Proceed follows form validity while a capture is possible.
		case PROCESS_CALIBRATION_CAN_CAPTURE_READING:
			if(proceedButton != null) {
				proceedButton.setEnabled(formValid);
			}
			refreshReadings();
			break;
		case MEASURING:
			if(proceedButton != null) {
				proceedButton.setEnabled(false);
			}
			refreshReadings();
			break;
		// Other states leave buttons and readings untouched.
		default:
			break;
	}
	} 
	/**
	 * Watchers are attached on the reload path, which a rebuild goes through at once, so an edit
	 * right after the huds appear reaches the sensor. The hasTextChangedListener check keeps each
	 * input to one watcher across refreshes.
	 */
	protected void refreshReadings() {
		ArrayList<Reading> readings = this.sensor.getCalibrationDialogReadings();
	
		if(huds == null) {
			rebuildReadings(readings);
			refreshReadings();
		} else {
			loadCalibrationReadings();
			
			// Listen to events in the inputs to refresh current readings
			for(Hud hud : huds) {
				if(hud instanceof HudInputNumber) {
					HudInputNumber input = (HudInputNumber) hud;
					if(!input.hasTextChangedListener()) {
						input.addTextChangedListener(new TextWatcher() {
							
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
									
							}
							
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count,
									int after) {}
							
							@Override
							public void afterTextChanged(Editable s) {
								// Rebuilds the whole list from every numeric input on each edit,
								// not just the changed one; unparsable text becomes 0, so typing
								// "2" then "21" in a single input sends [2.0] then [21.0].
								Log.e("O2CalReading","Input changed");
								ArrayList<Reading> changedReadings = new ArrayList<Reading>();
								for(Hud hud : huds) {
									if(hud instanceof HudInputNumber) {
										float value = 0;
										try {
											value = Float.parseFloat(((HudInputNumber) hud).getValue());
										}catch(NumberFormatException e) {}
										changedReadings.add(new NumericalReading(value, "", "", "", true));
									}
								}
								sensor.setCaptureCalibrationInputReadings(changedReadings);
							}
						});
					}
				}
			}
		}
	}
	
	@Override
	protected void onProceedClicked() {
		super.onProceedClicked();
		
		// Don't proceed if form is invalid
		if(!this.formValid) {
			return;
		}
		
		if(getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.PROCESS_CALIBRATION_CAN_CAPTURE_READING) {
			// No values are gathered here; the watchers have already pushed them to the sensor as
			// they were typed.
			getSensor().captureCurrentReading(true);
			
			// Buttons are locked after the capture request so it cannot be sent twice.
			this.cancelButton.setEnabled(false);
			this.proceedButton.setEnabled(false);
		}
	}

	@Override
	protected void dismissDialog() {
		// Abort
		getSensor().resetToMeasured(true);
		
		// Both buttons are disabled so the page cannot act after the reset.
		this.cancelButton.setEnabled(false);
		this.proceedButton.setEnabled(false);
	}

}
