/*
 * Closing page of the rename wizard: onStart enables its Done button and makes it dismiss the
 * parent SensorNameDialogFragment.
 */
package com.bravotra.iOne.dialogs.sensorName;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class SensorNameSecondStepContent extends WizardDialogFragmentContent
{
	
	@Override
	public void onStart()
	{
		super.onStart();
	    ButtonText button = (ButtonText)getView().findViewById(R.id.done_button);
	    button.setEnabled(true);
	    button.setOnClickListener(new View.OnClickListener() 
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
		return inflater.inflate(R.layout.dialog_change_name_content_second_step, container, false);
	}
	
	/**
	 * Dismissing through the parent runs its dismiss override, which resets the accessory states
	 * and unregisters the dialog before closing.
	 */
	private void doneButtonClicked()
	{
		((SensorNameDialogFragment)getParentFragment()).dismiss();
	}
}
