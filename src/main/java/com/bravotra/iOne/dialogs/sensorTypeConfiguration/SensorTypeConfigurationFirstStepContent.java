/*
 * Choice page of the sensor type wizard: it lists the sensor type names as radio buttons and
 * checks the accessory's current type. On Proceed it hands the chosen index to the parent
 * SensorTypeConfigurationDialogFragment, and Cancel dismisses that parent. The parent supplies the
 * names and current index through setPossibleSensorSelections before it shows the page.
 */
package com.bravotra.iOne.dialogs.sensorTypeConfiguration;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class SensorTypeConfigurationFirstStepContent extends WizardDialogFragmentContent
{
	
	private ButtonText cancelButton;
	private ButtonText proceedButton;
	/**
	 * The names are kept in display order, and a name's position is the sensor type number sent to
	 * the accessory.
	 */
	private String[] possibleSensorSelections;
	private RadioGroup radioG;
	/**
	 * Index into possibleSensorSelections of the type to check when the group is filled.
	 */
	private int currentSensor;

	String logTag = "SensorTypeConfigurationFirstStepContent";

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
		
		radioG = (RadioGroup)getView().findViewById(R.id.sensor_type_radios);
		// Both this and setPossibleSensorSelections call updateRadioGroupList. It fills the group
		// only once both the group and the selections exist; a restarted step keeps its filled
		// group and the user's choice.
		if (radioG.getChildCount() == 0) updateRadioGroupList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.dialog_sensor_type_configuration_content_first_step, container, false);

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginSize = (int) getResources().getDimension(R.dimen.button_margin);
		layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
		
		return view;
	}
	
	public void setPossibleSensorSelections(String[] possibleSensorSelections, int currentSensor)
	{
		this.possibleSensorSelections = possibleSensorSelections;
		this.currentSensor = currentSensor;
		updateRadioGroupList();
	}

	private void proceedButtonClicked()
	{
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);

		// The checked button's text is matched back to its position: with names {"X","Y"} and "Y"
		// checked, newSensorType is 1. A later duplicate name wins, and no match leaves 0.
		RadioButton rb = (RadioButton)radioG.findViewById(radioG.getCheckedRadioButtonId());
		int newSensorType = 0;
		for (int i = 0; i < possibleSensorSelections.length; i++) 
		{
			if(rb.getText().toString().equals(possibleSensorSelections[i]))
			{
				newSensorType = i;
			}
		}
		
		((SensorTypeConfigurationDialogFragment)getParentFragment()).proceedWithAccessoryTypeChange(newSensorType);
	}
	
	private void cancelButtonClicked()
	{
		closeDialog();
	}

	private void closeDialog()
	{
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		((SensorTypeConfigurationDialogFragment)getParentFragment()).dismiss();
	}

	private void updateRadioGroupList() 
	{
		// When called from setPossibleSensorSelections before onStart, radioG is still null, so
		// this only logs.
		if(radioG != null && possibleSensorSelections != null)
		{
			android.util.Log.e(logTag, "Adding radio buttons");
			
			FragmentActivity activity = getActivity();
			for (int i = 0; i < possibleSensorSelections.length; i++) 
			{
				android.util.Log.e(logTag, "Added radio button: " + i);
				String selection = possibleSensorSelections[i];
				RadioButton button = new RadioButton(activity);
				button.setText(selection);
				// Inserting at index i keeps each child's position equal to its name's position,
				// which the check below relies on.
				radioG.addView(button, i, radioG.getLayoutParams());
			}

			// currentSensor must lie in 0 to length-1, since it picks a child by position.
			radioG.check(radioG.getChildAt(currentSensor).getId());
		}
		else
		{
			android.util.Log.e(logTag, "radioG: " + radioG);
			android.util.Log.e(logTag, "possibleSelection: " + possibleSensorSelections);
		}
	}

}
