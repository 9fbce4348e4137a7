/*
 * Shows the accessory's current Modbus address, baud rate, parity and stop bits without allowing
 * edits, for when endpoint 0 is locked. The parent dialog calls setAccessory before showing the
 * page. onStart then wires Cancel and calls updateReadingsValue, which turns each current key into
 * its label through the accessory's possible-value maps. It then hands the four TextReadings to
 * the base class's reading views. Cancel dismisses the parent dialog, which resets the accessory's
 * states.
 */
package com.bravotra.iOne.dialogs.m100ModbusConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.protocol.readings.TextReading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class M100ModbusConfigReadOnlyContent extends
		WizardDialogFragmentContent {

	String tag = "M100ModbusConfigReadOnlyContent";
	private ButtonText cancelButton;
	private ButtonText lockedButton;

	private M100Abstract accessory;
	/**
	 * The four readings are fields reused across refreshes, so each refresh only changes their
	 * values.
	 */
	private Reading modbusAddressReading = new TextReading(
			"", "Modbus Address", "");
	private Reading baudrateReading = new TextReading(
			"", "Baudrate", "in bps");
	private Reading parityReading = new TextReading(
			"", "Parity", "");
	private Reading stopBitsReading = new TextReading(
			"", "Stop bits", "");
	
	public M100ModbusConfigReadOnlyContent() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Populate views with data
		// Setup the button actions
		lockedButton = (ButtonText) getView().findViewById(
				R.id.locked_button);
		// The locked button is only shown, disabled and with no listener; Cancel is the only
		// action on this page.
		lockedButton.setEnabled(false);

		cancelButton = (ButtonText) getView().findViewById(
				R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonClicked();
			}
		});


		// The accessory is already set by the time this runs, because the parent calls
		// setAccessory before handing the page to setContent.
		updateReadingsValue();
	}

	private void updateReadingsView() {
		// Refresh all views in one go
		List<Reading> readings = new ArrayList<Reading>(1);
		// updateViews gets the same four readings in the same order as the first rebuild: address,
		// baud rate, parity, stop bits.
		readings.add(modbusAddressReading);
		readings.add(baudrateReading);
		readings.add(parityReading);
		readings.add(stopBitsReading);

		// Once the first rebuild has built the views, later refreshes go through updateViews with
		// the same list.
		if (huds == null) { // 1st time readings initialized
			rebuildViews(readings, R.id.dialog_readings);
		} else {
			updateViews(readings, R.id.dialog_readings);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.dialog_m100_modbus_config_content_readonly,
				container, false);

		// LayoutParams
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margins = (int) getResources().getDimension(
				R.dimen.button_margin);
		layoutParams.setMargins(margins, margins, margins, margins);

		return v;
	}

	
	public void setAccessory(M100Abstract a) {
		accessory = a;
	}

	/**
	 * Each row's value is a lookup from the current key to its label. For example, with parities
	 * {0:"x", 1:"y"} and getParity() returning 1, the parity row shows "y". A key missing from its
	 * map gives null for that row. Nothing happens while no accessory is set.
	 */
	public void updateReadingsValue() {
		
		// Refresh the content
		if(accessory != null) {
			HashMap<Short, String> addresses = accessory.getPossibleModbusAddresses();
			HashMap<Byte, String> baudrates = accessory.getPossibleBaudrates();
			HashMap<Byte, String> parities = accessory.getPossibleParities();
			HashMap<Byte, String> stopBits = accessory.getPossibleStopBits();

			((TextReading) modbusAddressReading).setValue(addresses
				.get(accessory.getModbusAddress()));
			
			((TextReading) baudrateReading).setValue(baudrates
				.get(accessory.getBaudrate()));
			
			((TextReading) parityReading).setValue(parities
				.get(accessory.getParity()));
			
			((TextReading) stopBitsReading).setValue(stopBits
				.get(accessory.getStopBits()));
			
			updateReadingsView();	
		}
	}

	/**
	 * Nothing has been updated and we simply close
	 */
	private void cancelButtonClicked() {

		closeDialog();

	}

	/**
	 * Helper method to close dialog
	 */
	private void closeDialog() {
		// Closing goes through the parent's dismiss so its accessory reset and unregistering run.
		cancelButton.setEnabled(false);
		((M100ModbusConfigDialogFragment) getParentFragment()).dismiss();

	}

}
