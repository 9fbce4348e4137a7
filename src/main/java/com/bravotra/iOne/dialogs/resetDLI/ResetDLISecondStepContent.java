/*
 * Closing page of the reset wizard: it inflates its own layout and, once started, makes the Done
 * button dismiss the parent ResetDLIDialogFragment.
 */
package com.bravotra.iOne.dialogs.resetDLI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class ResetDLISecondStepContent extends WizardDialogFragmentContent
{
	
	private ButtonText doneButton;

	@Override
	public void onStart()
	{
		super.onStart();

		// The lookup is done in onStart because getView returns the layout from onCreateView,
		// which has run by then.
		doneButton = (ButtonText)getView().findViewById(R.id.done_button);
		doneButton.setEnabled(true);
		doneButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				doneButtonClicked();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.dialog_reset_dli_content_second_step, container, false);
	}
	
	private void doneButtonClicked()
	{
		((ResetDLIDialogFragment)getParentFragment()).dismiss();
	}
}
