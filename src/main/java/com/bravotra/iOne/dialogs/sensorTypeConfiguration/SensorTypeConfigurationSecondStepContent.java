/*
 * Closing page of the sensor type wizard: once started, its Done button dismisses the parent
 * SensorTypeConfigurationDialogFragment.
 */
package com.bravotra.iOne.dialogs.sensorTypeConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class SensorTypeConfigurationSecondStepContent extends WizardDialogFragmentContent
{
	
	@Override
	public void onStart()
	{
		super.onStart();
		
	    // The lookup is done in onStart because getView returns the layout inflated by
	    // onCreateView, which has run by the time onStart is called.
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
		return inflater.inflate(R.layout.dialog_sensor_type_configuration_content_second_step, container, false);
	}
	
	private void doneButtonClicked()
	{
		((SensorTypeConfigurationDialogFragment)getParentFragment()).dismiss();
	}
}
