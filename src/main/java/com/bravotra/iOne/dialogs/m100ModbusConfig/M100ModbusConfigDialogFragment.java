/*
 * Runs the Modbus settings change for an M100 accessory as a wizard dialog driven by the
 * accessory's Modbus state machine. onStart shows a waiting page and starts the configuration. On
 * GOT_DATA, onStatusChanged shows a read-only page if endpoint 0 is locked, or the editable first
 * step otherwise. The first step passes the chosen values to proceedToConfirmNewValues, which
 * stores them and shows a confirmation page. proceedWithModbusChanges then writes them, and once
 * the state returns to NONE the final page appears and the dialog stops listening.
 */
package com.bravotra.iOne.dialogs.m100ModbusConfig;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class M100ModbusConfigDialogFragment extends WizardDialogFragmentForAccessory {

	private static String TAG = "M100ModbusConfigDialogFragment";
	/**
	 * Values chosen on the first step are held here until the write; they stay 0 until
	 * proceedToConfirmNewValues runs.
	 */
	short modbusAddress = 0;
	Byte baudrate = 0;
	Byte parity = 0;
	Byte stopBits = 0;
	
	public M100ModbusConfigDialogFragment() {
		super();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG,"onStart");
		
        setTitle(getResources().getString(R.string.modbus_configuration_dialog_title));
        setContent(new WaitForDataFragmentContent());
        
        M100Abstract m100Accessory = (M100Abstract)accessory;
        m100Accessory.startModbusConfiguration();
		
		if(accessory.isEndPointLocked(0)) {
			setBulletStatus(-1,0);
		} else {
			setBulletStatus(1, 2);
		}		

		setStatusMessage(getString(R.string.retrieving_accessory_data));
	}

	@Override
	public void onStatusChanged() {
		// NONE ends the change: the third page replaces the current one, and unregistering keeps
		// later events from replacing it.
		if(((M100Abstract) accessory).getStateModbusConfiguration() == M100Abstract.StateModbusConfiguration.NONE) {
			setContent(new M100ModbusConfigThirdStepContent());
			setBulletStatus(2, 2);
			setStatusMessage("");
			accessory.unregisterToChangeEvent(this);
		} else if(((M100Abstract) accessory).getStateModbusConfiguration() == M100Abstract.StateModbusConfiguration.GOT_DATA) {
			Log.d(TAG,"onStatusChanged GOT DATA");

			WizardDialogFragmentContent content;
			// The lock is checked again when data arrives; both pages get the accessory itself and
			// read its current values and possible-value maps.
			if(accessory.isEndPointLocked(0)) {
				content = new M100ModbusConfigReadOnlyContent();
				((M100ModbusConfigReadOnlyContent)content).setAccessory((M100Abstract) accessory);
			} else {
				content = new M100ModbusConfigFirstStepContent();
				((M100ModbusConfigFirstStepContent)content).setAccessory((M100Abstract) accessory);
			}
			setStatusMessage("");
			setContent(content);
		} else if(((M100Abstract) accessory).getStateModbusConfiguration() == M100Abstract.StateModbusConfiguration.SET_BAUDRATE_DATA) {
			// SET_BAUDRATE_DATA only updates the status line; states not matched above change
			// nothing.
			setStatusMessage("Updating modbus configuration");
		}
	}

	/**
	 * Resets the accessory's state machine before unregistering, then dismisses. The first-step
	 * and read-only pages close through this.
	 */
	@Override
	public void dismiss() {
		// Stop state machine on Accessory
		accessory.resetToDefaultStates();
		accessory.unregisterToChangeEvent(this);
		super.dismiss();
	}

	public void proceedToConfirmNewValues(short newAddress, Byte newBaudrate, Byte newParity, Byte newStopBits) {
		// First we save persistent the values so they survive screen transitions
		modbusAddress = newAddress;
		baudrate = newBaudrate;
		parity = newParity;
		stopBits = newStopBits;
		
		WizardDialogFragmentContent content;
		// The confirmation page receives no values; the write later reads the fields stored above.
		content = new M100ModbusConfigSecondStepContent();
		setContent(content);
		
	}

	/**
	 * Sends all four stored values to the accessory in one call. If the state then returns to
	 * NONE, onStatusChanged shows the final page.
	 */
	public void proceedWithModbusChanges() {
		
		((M100Abstract)accessory).setModbusData(modbusAddress,baudrate,parity,stopBits);
	}
	

}
