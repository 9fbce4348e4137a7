/*
 * Confirmation page of the reset wizard. Proceed forwards to the parent ResetDLIDialogFragment's
 * proceedWithReset, and Cancel dismisses that parent. The buttons are looked up and wired in
 * onStart, once onCreateView has inflated the layout. Either tap disables both buttons, so a
 * second tap cannot repeat the action.
 */
package com.bravotra.iOne.dialogs.resetDLI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class ResetDLIFirstStepContent extends WizardDialogFragmentContent
{
	
	private ButtonText cancelButton;
	private ButtonText proceedButton;

	@Override
	public void onStart()
	{
		super.onStart();

		proceedButton = (ButtonText)getView().findViewById(R.id.proceed_button);
		proceedButton.setEnabled(true);
		proceedButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				proceedButtonClicked();
			}
		});
		
		cancelButton = (ButtonText)getView().findViewById(R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				cancelButtonClicked();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.dialog_reset_dli_content_first_step, container, false);
	}

	private void proceedButtonClicked()
	{
		// Nothing on this page re-enables the buttons, so it stays inert until the parent swaps in
		// the second page. The cast assumes the page is hosted only by ResetDLIDialogFragment.
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		((ResetDLIDialogFragment)getParentFragment()).proceedWithReset();
	}
	
	private void cancelButtonClicked()
	{
		closeDialog();
	}

	private void closeDialog()
	{
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		((ResetDLIDialogFragment)getParentFragment()).dismiss();
	}
}
