/*
 * Read-only page of the sensor type wizard, shown when the endpoint is locked: it displays the
 * current sensor type name and offers only Cancel, which dismisses the parent
 * SensorTypeConfigurationDialogFragment. The name can arrive through setSensorType before or after
 * onStart. It is stored in currentSensor and written to the HudText whenever that view exists.
 */
package com.bravotra.iOne.dialogs.sensorTypeConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class SensorTypeConfigurationReadOnlyContent extends WizardDialogFragmentContent
{
	private ButtonText cancelButton;
	private ButtonText lockedButton;
	private HudText sensorTypeText;
	
	private String currentSensor;

	String logTag = "SensorTypeConfigurationReadOnlyContent";

	@Override
	public void onStart()
	{
		super.onStart();

		lockedButton = (ButtonText)getView().findViewById(R.id.locked_button);
		// The locked button is disabled and gets no listener, so it cannot be tapped.
		lockedButton.setEnabled(false);
		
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
		
		sensorTypeText = (HudText)getView().findViewById(R.id.sensor_type_reading);
		sensorTypeText.setTitle("Meas. Parameter");
		sensorTypeText.setSubtitle("");
				
		updateSensorTypeText();
	}
	
	private void updateSensorTypeText() 
	{	
		sensorTypeText.setValue(currentSensor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.dialog_sensor_type_configuration_content_readonly, container, false);

		layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int marginSize = (int) getResources().getDimension(R.dimen.button_margin);
		layoutParams.setMargins(marginSize, marginSize, marginSize, marginSize);
		
		return view;
	}

	public void setSensorType(String currentSensor)
	{
		this.currentSensor = currentSensor;
		// Before onStart sensorTypeText is still null; onStart then applies the stored name
		// through updateSensorTypeText.
		if(sensorTypeText != null)
		{
			updateSensorTypeText();
		}
	}

	private void cancelButtonClicked()
	{
		closeDialog();
	}

	private void closeDialog()
	{
		// Disabling Cancel first stops a second tap from dismissing again.
		cancelButton.setEnabled(false);
		
		((SensorTypeConfigurationDialogFragment)getParentFragment()).dismiss();
	}

}
