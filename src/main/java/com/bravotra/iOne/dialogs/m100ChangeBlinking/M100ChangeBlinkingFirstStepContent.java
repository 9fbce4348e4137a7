package com.bravotra.iOne.dialogs.m100ChangeBlinking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

/**
 * First step of the blink dialog: shows the current interval in seconds and lets the user enter a
 * new one.
 */
public class M100ChangeBlinkingFirstStepContent extends
		WizardDialogFragmentContent {
	
	String tag = "M100ChangeBlinkingFirstStepContent";
	private ButtonText cancelButton;
	private ButtonText proceedButton;
	
	private HudInputNumber ledFrequencyInput;
	/**
	 * Stays 0.0 until the dialog passes in the value read from the accessory.
	 */
	private float currentLEDFrequency = 0.0f;


	public M100ChangeBlinkingFirstStepContent() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Populate views with data
		// Setup the button actions
		proceedButton = (ButtonText) getView().findViewById(
				R.id.proceed_button);
		proceedButton.setEnabled(true);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedButtonClicked();
			}
		});

		cancelButton = (ButtonText) getView().findViewById(
				R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonClicked();
			}
		});

		ledFrequencyInput = (HudInputNumber) getView().findViewById(
				R.id.led_frequency_reading);
		ledFrequencyInput.setTitle("LED Frequency");
		ledFrequencyInput.setSubtitle("s (min. 1 s)");

		// Shows a value that was set before the view existed; the dialog calls
		// setCurrentLEDFrequency right after construction, before onStart.
		updateLEDFrequencyInput();

	}

	private void updateLEDFrequencyInput() {
		// String.valueOf keeps the float form, e.g. 2.5f shows as "2.5" and 1f as "1.0".
		ledFrequencyInput.setValue(String.valueOf(currentLEDFrequency));	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.dialog_m100_change_blinking_frequency_content_first_step,
				container, false);

		// LayoutParams
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margins = (int) getResources().getDimension(
				R.dimen.button_margin);
		layoutParams.setMargins(margins, margins, margins, margins);

		return v;
	}

	/**
	 * Disables the buttons and asks the parent dialog to apply
	 * the entered LED frequency
	 */
	private void proceedButtonClicked() {
		// Both buttons stay disabled after Proceed so the request goes out once; the next content
		// comes from the dialog. Input that does not parse enables them again.
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);

		// Text that does not parse as a float leaves the step open for the user to correct it.
		float proposedLEDFrequency;
		try {
			proposedLEDFrequency = Float.parseFloat(ledFrequencyInput.getValue());
		} catch (NumberFormatException e) {
			cancelButton.setEnabled(true);
			proceedButton.setEnabled(true);
			return;
		}

		((M100ChangeBlinkingDialogFragment)getParentFragment()).proceedWithLedFrequencyUpdate(proposedLEDFrequency);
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
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		((M100ChangeBlinkingDialogFragment) getParentFragment()).dismiss();

	}

	/**
	 * May run before onStart; the value is then only stored, and onStart shows it once the input
	 * view exists.
	 */
	public void setCurrentLEDFrequency(float f) {
		currentLEDFrequency = f;
		if(ledFrequencyInput != null) {
			updateLEDFrequencyInput();
		}
	}

}
