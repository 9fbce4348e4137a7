/*
 * Drives the sensor rename wizard for an accessory. onStart shows a waiting page and asks the
 * accessory for its name. onStatusChanged then follows the name-change state: it shows the first
 * page on GOT_INFORMATION and the closing page on NONE. The first page calls proceedWithNameChange
 * to write the new name, and dismiss restores the accessory's states before closing.
 */
package com.bravotra.iOne.dialogs.sensorName;

import android.app.Activity;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class SensorNameDialogFragment extends WizardDialogFragmentForAccessory
{
	private static String TAG = "SensorNameDialogFragment";

	@Override
	public void onStart()
	{
		super.onStart();
		
		android.util.Log.d("Change Name Dialog", "onStart");

		setTitle(getResources().getString(R.string.change_sensor_name));
		
		//Set initial content
		setContent(new WaitForDataFragmentContent());
		// Runs on every start, so a restart shows the waiting page again and issues a new name
		// request.
		accessory.startNameRequest();
		
		// When endpoint 0 is locked, -1 and 0 are passed instead of step 1 of 2, and the first
		// page later gets the same lock through setLock.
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
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}
	
	public void proceedWithNameChange(String newName)
	{
		Log.d(TAG, "Proceed with name change to: " + newName);
		accessory.startNameChange(newName);
		setBulletStatus(1, 2);
	}

	@Override
	public void onStatusChanged()
	{
		if (accessory.getStateNameChange() == AbstractAccessory.StateNameChange.NONE)
		{
			//Finished write operation
			setContent(new SensorNameSecondStepContent());
			setBulletStatus(2, 2);
			accessory.unregisterToChangeEvent(this);
		}
		else if (accessory.getStateNameChange() == AbstractAccessory.StateNameChange.GOT_INFORMATION)
		{
			SensorNameFirstStepContent content = new SensorNameFirstStepContent();
			content.setLock(accessory.isEndPointLocked(0));
			// These setters run before setContent, so the values are in place when the page's
			// onStart builds its readings.
			content.setNameInputReadingValue(accessory.getDeviceDescription());
			content.setSerialNumberReadingValue(accessory.getDeviceSerial());
			setContent(content);
		}
	}

	@Override
	public void dismiss() 
	{
		// Resetting and unregistering before super.dismiss keeps the accessory from holding this
		// dialog's name-change state after it closes.
		accessory.resetToDefaultStates();
		accessory.unregisterToChangeEvent(this);
		super.dismiss();
	}
	
}
