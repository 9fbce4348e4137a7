/*
 * Editable first page of the Modbus settings change. Four spinners offer the address, baud rate,
 * parity and stop bits values the accessory supports, each preselected at the current setting.
 * onStart wires the buttons, gives each spinner an empty string adapter, and then updateSpinners
 * fills them from the accessory's key-to-label maps. Proceed maps each selected label back to its
 * key and passes the four keys to the parent's proceedToConfirmNewValues; Cancel dismisses the
 * parent dialog. setAccessory must be called before the page starts, since updateSpinners uses the
 * accessory directly.
 */
package com.bravotra.iOne.dialogs.m100ModbusConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class M100ModbusConfigFirstStepContent extends
		WizardDialogFragmentContent {
	
	String tag = "M100ModbusConfigFirstStepContent";
	private ButtonText cancelButton;
	private ButtonText proceedButton;
	
	private Spinner modbusAddressSpinner;
	private Spinner baudrateSpinner;
	private Spinner paritySpinner;
	private Spinner stopBitsSpinner;
	
	private M100Abstract accessory;

	public M100ModbusConfigFirstStepContent() {
		super();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Populate views with data
		// Setup the button actions
		proceedButton = (ButtonText) getView().findViewById(
				R.id.proceed_button);
		proceedButton.setEnabled(true);
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				proceedButtonClicked();
			}
		});

		cancelButton = (ButtonText) getView().findViewById(
				R.id.cancel_button);
		cancelButton.setEnabled(true);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelButtonClicked();
			}
		});

		
		modbusAddressSpinner = (Spinner) getView().findViewById(
				R.id.modbus_address_spinner);
		// Adapters must exist before updateSpinners runs, since populateSpinner casts each
		// spinner's adapter to ArrayAdapter<String> and refills it.
		initSpinnerAdapter(modbusAddressSpinner);
		
		baudrateSpinner = (Spinner) getView().findViewById(
				R.id.baudrate_spinner);
		initSpinnerAdapter(baudrateSpinner);
		
		paritySpinner = (Spinner) getView().findViewById(
				R.id.parity_spinner);
		initSpinnerAdapter(paritySpinner);
		
		stopBitsSpinner = (Spinner) getView().findViewById(
				R.id.stop_bits_spinner);
		initSpinnerAdapter(stopBitsSpinner);
		
		updateSpinners();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.dialog_m100_modbus_config_content_first_step,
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
	 * Maps the selected spinner entries back to their keys and asks
	 * the parent dialog to confirm the new values
	 */
	private void proceedButtonClicked() {
		// Both buttons stay disabled after Proceed; the confirmation page replaces this one, so
		// they are not enabled again here.
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		
		// These defaults are kept when no label matches the selection. For example, a spinner with
		// nothing selected returns null from getSelectedItem, which equals no label.
		short newAddress = 0;
		Byte newBaudrate = 0;
		Byte newParity = 0;
		Byte newStopBits = 0;
		
		
		// The maps are fetched again from the accessory and must hold the same labels the spinners
		// were filled with for the reverse lookup to match.
		HashMap<Short, String> addresses = accessory.getPossibleModbusAddresses();
		HashMap<Byte, String> baudrates = accessory.getPossibleBaudrates();
		HashMap<Byte, String> parities = accessory.getPossibleParities();
		HashMap<Byte, String> stopBits = accessory.getPossibleStopBits();
		
		// Reverse lookup by label scans the whole map, so when two keys share a label the last one
		// in HashMap iteration order wins. For example, with {1:"x", 2:"y"} and "y" selected,
		// newAddress becomes 2.
		for (Map.Entry<Short, String> item : addresses.entrySet()) {
			if(item.getValue().equals(modbusAddressSpinner.getSelectedItem())) {
				newAddress = item.getKey();
			}
		}
		
		
		for (Map.Entry<Byte, String> item : baudrates.entrySet()) {
			if(item.getValue().equals(baudrateSpinner.getSelectedItem())) {
				newBaudrate = item.getKey();
			}
		}
		
		for (Map.Entry<Byte, String> item : parities.entrySet()) {
			if(item.getValue().equals(paritySpinner.getSelectedItem())) {
				newParity = item.getKey();
			}
		}
		
		for (Map.Entry<Byte, String> item : stopBits.entrySet()) {
			if(item.getValue().equals(stopBitsSpinner.getSelectedItem())) {
				newStopBits = item.getKey();
			}
		}
		
		((M100ModbusConfigDialogFragment) getParentFragment()).proceedToConfirmNewValues(newAddress, newBaudrate, newParity, newStopBits);
		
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
		// Dismissing through the parent resets the accessory states and unregisters the dialog's
		// listener.
		cancelButton.setEnabled(false);
		proceedButton.setEnabled(false);
		((M100ModbusConfigDialogFragment) getParentFragment()).dismiss();

	}
	
	/**
	 * The adapter is backed by an ArrayList so that populateSpinner can clear it and call addAll
	 * later. An adapter built on a fixed array would reject those calls.
	 */
	protected void initSpinnerAdapter(Spinner spinner) {
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				getActivity().getApplicationContext(), R.layout.spinner_item, new ArrayList<String>());
		spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		spinner.setAdapter(spinnerAdapter);
	}

	private void updateSpinners() {
		// Each spinner is paired with its own map and with the accessory's current key for that
		// setting.
		populateSpinner(modbusAddressSpinner,accessory.getPossibleModbusAddresses(),accessory.getModbusAddress());
		populateSpinner(baudrateSpinner,accessory.getPossibleBaudrates(),accessory.getBaudrate());
		populateSpinner(paritySpinner,accessory.getPossibleParities(),accessory.getParity());
		populateSpinner(stopBitsSpinner,accessory.getPossibleStopBits(),accessory.getStopBits());
	}

	/**
	 * Rebuilds the spinner's entries as the map's labels in ascending key order and selects the
	 * label of currentKey. For example, map {3:"c", 1:"a", 2:"b"} with currentKey 2 gives entries
	 * a, b, c and selects index 1. The keys must be mutually Comparable for Arrays.sort, and
	 * currentKey must be the same boxed type as the keys, such as Short for the address map, for
	 * the label lookup to find it.
	 */
	public static void populateSpinner(Spinner spinner, HashMap<?, String> map, Object currentKey) {
		// Retrieve the spinner's adapter
		ArrayAdapter<String> currentAdapter = (ArrayAdapter<String>)spinner.getAdapter();
		// Clearing first makes repeated calls replace the entries instead of appending to them.
		currentAdapter.clear();
		
		// Sort the keys 
		Object[] keys =  map.keySet().toArray();
		// Sorting the keys, not the labels, fixes the entry order, which HashMap iteration would
		// otherwise leave unspecified.
		Arrays.sort(keys);
		
		// Make a list
		ArrayList<String> list = new ArrayList<String>();
		for (Object key : keys) {
			list.add(map.get(key));
		}
		
		currentAdapter.addAll(list);	
		// Find position
		spinner.setSelection(currentAdapter.getPosition(map.get(currentKey)));
	}

}
