/*
 * Runs the sensor type wizard for an M100_1WireAccessory. The first start shows a waiting page and
 * starts the accessory's sensor type configuration. onStatusChanged then follows the configuration
 * state: on GOT_DATA it shows a choice page or a read-only page, on SET_DATA a status message, and
 * on NONE the closing page. The choice page reports the picked index through
 * proceedWithAccessoryTypeChange, which writes it to the accessory.
 */
package com.bravotra.iOne.dialogs.sensorTypeConfiguration;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_1WireAccessory;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class SensorTypeConfigurationDialogFragment extends WizardDialogFragmentForAccessory
{

	private static String TAG = "SensorTypeConfigurationDialogFragment";

	@Override
	public void onStart()
	{
		super.onStart();

		android.util.Log.d(TAG, "onStart");
		// A restarted dialog keeps its page; starting the configuration again would drop it.
		if (content != null) return;
		setContent(new WaitForDataFragmentContent());
		
		setTitle(getResources().getString(R.string.sensor_type_configuration_wizard_title));
		((M100_1WireAccessory)accessory).startSensorTypeConfiguration();
		// When endpoint 0 is locked, -1 and 0 are passed instead of step 1 of 2, which matches the
		// read-only page chosen on GOT_DATA.
		if (accessory.isEndPointLocked(0))
		{
			setBulletStatus(-1, 0);
		}
		else
		{
			setBulletStatus(1, 2);
		}
		
	}

	@Override
	public void onStatusChanged() 
	{
		if(((M100_1WireAccessory)accessory).getStateSensorTypeConfiguration() == M100Abstract.StateSensorTypeConfiguration.NONE)
		{
			setContent(new SensorTypeConfigurationSecondStepContent());
			setBulletStatus(2, 2);
			// Once the write has finished the dialog unregisters, so a later state change does not
			// replace the closing page.
			accessory.unregisterToChangeEvent(this);
		}
		else if(((M100_1WireAccessory)accessory).getStateSensorTypeConfiguration() == M100Abstract.StateSensorTypeConfiguration.GOT_DATA)
		{
			android.util.Log.d(TAG, "onStatusChanged GOT DATA");
			
			// This local shadows the inherited content field; the new page is handed over through
			// setContent.
			WizardDialogFragmentContent content;
			if (accessory.isEndPointLocked(0))
			{
				content = new SensorTypeConfigurationReadOnlyContent();
				
				// The current type is an index into the selection names; for names {"X","Y","Z"}
				// and type 1 the page shows "Y".
				String currentSensor = ((M100_1WireAccessory)accessory).getPossibleSensorSelectionsForAnalogSettings()[((M100_1WireAccessory)accessory).getCurrentSensorType()];
				((SensorTypeConfigurationReadOnlyContent)content).setSensorType(currentSensor);
			}
			else
			{
				content = new SensorTypeConfigurationFirstStepContent();
			
				((SensorTypeConfigurationFirstStepContent)content).setPossibleSensorSelections(((M100_1WireAccessory)accessory).getPossibleSensorSelectionsForAnalogSettings(), ((M100_1WireAccessory)accessory).getCurrentSensorType());
			
			}
			setContent(content);
			
		}
		else if(((M100_1WireAccessory)accessory).getStateSensorTypeConfiguration() == M100Abstract.StateSensorTypeConfiguration.SET_DATA)
		{
				setStatusMessage("Setting the new sensor type");


		}
	}
	
	public void proceedWithAccessoryTypeChange(int sensorType) 
	{
		android.util.Log.d("SensorTypeDialog", "accessory set sensor type: " + sensorType);
		((M100_1WireAccessory)accessory).setSensorType(sensorType);
	}

}
