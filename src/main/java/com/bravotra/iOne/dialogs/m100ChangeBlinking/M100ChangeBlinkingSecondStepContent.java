/*
 * Final page of the LED blink change, shown by the parent dialog once the accessory's LED
 * frequency state returns to NONE. Its only control is a Done button that dismisses the parent
 * dialog.
 */
package com.bravotra.iOne.dialogs.m100ChangeBlinking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class M100ChangeBlinkingSecondStepContent extends
		WizardDialogFragmentContent {


	public M100ChangeBlinkingSecondStepContent() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();
		ButtonText doneButton = (ButtonText) getView().findViewById(
				R.id.done_button);
		doneButton.setEnabled(true);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doneButtonClicked();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.dialog_m100_change_blinking_frequency_content_second_step,
				container, false);
	}

	/**
	 * Closing through the parent's dismiss also resets the accessory states and drops the change
	 * listener.
	 */
	private void doneButtonClicked() {
		((M100ChangeBlinkingDialogFragment) getParentFragment())
				.dismiss();
	}


}
