/*
 * Shows the RS400's current LED blink interval without allowing edits, for when the accessory's
 * endpoint 0 is locked. The parent dialog calls setAccessory before setContent. onStart then wires
 * the Cancel button and calls updateReadingsValue, which writes the interval into a single
 * TextReading and hands it to the base class's reading views. Cancel dismisses the parent dialog,
 * which also resets the accessory's states.
 */
package com.bravotra.iOne.dialogs.m100ChangeBlinking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_RS400Accessory;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.protocol.readings.TextReading;

import java.util.ArrayList;
import java.util.List;

public class M100ChangeBlinkingReadOnlyContent extends
		WizardDialogFragmentContent {

	String tag = "M100ChangeBlinkingReadOnlyContent";
	private ButtonText cancelButton;
	private ButtonText lockedButton;

	/**
	 * Set by the parent dialog; while it is null, updateReadingsValue leaves the reading and its
	 * views untouched.
	 */
	private M100Abstract accessory;
	/**
	 * One reading object is kept and reused, so each refresh changes its value instead of creating
	 * a new reading.
	 */
	private Reading ledFrequencyReading = new TextReading(
			"", "LED Frequency", "s (min. 1 s)");
	
	public M100ChangeBlinkingReadOnlyContent() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Populate views with data
		// Setup the button actions
		lockedButton = (ButtonText) getView().findViewById(
				R.id.locked_button);
		// The locked button is only shown, disabled and with no listener; Cancel is the only
		// action on this page.
		lockedButton.setEnabled(false);

		cancelButton = (ButtonText) getView().findViewById(
				R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonClicked();
			}
		});


		// The accessory is already set by the time this runs, because the parent calls
		// setAccessory before handing the page to setContent.
		updateReadingsValue();
	}

	private void updateReadingsView() {
		// Refresh all views in one go
		List<Reading> readings = new ArrayList<Reading>(1);
		readings.add(ledFrequencyReading);

		// Once the first rebuild has built the views, later refreshes go through updateViews with
		// the same one-item list.
		if (huds == null) { // 1st time readings initialized
			rebuildViews(readings, R.id.dialog_readings);
		} else {
			updateViews(readings, R.id.dialog_readings);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.dialog_m100_change_blinking_content_readonly,
				container, false);

		// LayoutParams
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margins = (int) getResources().getDimension(
				R.dimen.button_margin);
		layoutParams.setMargins(margins, margins, margins, margins);

		return v;
	}

	
	public void setAccessory(M100Abstract a) {
		accessory = a;
	}

	/**
	 * The cast assumes the supplied accessory is an M100_RS400Accessory. The float seconds are
	 * shown through String.valueOf; for example, 2.5f appears as "2.5".
	 */
	public void updateReadingsValue() {
		
		// Refresh the content
		if(accessory != null) {
			((TextReading) ledFrequencyReading).setValue(String.valueOf(((M100_RS400Accessory) accessory)
				.getCurrentLEDFrequencyInSeconds()));
			
			updateReadingsView();	
		}
	}

	/**
	 * Nothing has been updated and we simply close
	 */
	private void cancelButtonClicked() {

		closeDialog();

	}

	/**
	 * Helper method to close dialog
	 */
	private void closeDialog() {
		// Closing goes through the parent's dismiss so its accessory reset and unregistering run.
		cancelButton.setEnabled(false);
		((M100ChangeBlinkingDialogFragment) getParentFragment()).dismiss();

	}

}
