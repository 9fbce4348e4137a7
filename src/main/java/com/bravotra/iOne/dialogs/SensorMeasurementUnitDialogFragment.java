package com.bravotra.iOne.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.activities.Sensor;

/**
 * Lets the user pick a unit for one measurement. The stored choice is an index into the unit list,
 * read from and reported under the measurement name.
 */
public class SensorMeasurementUnitDialogFragment extends DialogFragment {
	private RadioGroup radioG;
	private String header;
	private String measurementName;
	private String[] possibleUnits;
	private TextView title;

	/**
	 * Call before showing. Only these three names set units and header; both O2 names use "O2
	 * VALUE". Any other name leaves earlier values unchanged.
	 */
	public void setMeasurementName(String name) {
		this.measurementName = name;
		if (measurementName.equals("ODOMeasurementUnit")) {
			possibleUnits = Sensor.ODO_MEASUREMENT_UNITS;
			header = "O2 VALUE";
		} else if (measurementName.equals("CO2MeasurementUnit")) {
			possibleUnits = Sensor.CO2_MEASUREMENT_UNITS;
			header = "CO2 VALUE";
		} else if (measurementName.equals("O2MeasurementUnit")) {
			possibleUnits = Sensor.O2_MEASUREMENT_UNITS;
			header = "O2 VALUE";
		}
		// Before onStart the title is not bound; onStart applies the header then.
		if (title != null) {
			title.setText(header);	
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remove the title bar from the Dialog
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Inflate the measurement unit layout
		return inflater.inflate(R.layout.dialog_sensor_measurement_unit, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Calibration Dialog", "onStart");

		radioG = (RadioGroup) getView().findViewById(R.id.measurement_units_radios);
		title = (TextView) getView().findViewById(R.id.measurement_unit_dialog_title);
		title.setText(header);

		// Get the dialog
		Dialog dialog = getDialog();

		// A restarted dialog keeps its list; building it again would add the units twice and
		// report the stored unit as a change.
		if (radioG.getChildCount() == 0) createRadioGroupList();

		// If the Dialog is already created: display the Dialog at full width
		if (dialog != null) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

	}

	private void createRadioGroupList() {
		Activity mActivity = getActivity();

		SharedPreferences prefs = mActivity.getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE);
		// Default 0 selects the first unit. A stored index at or beyond the unit count makes
		// getChildAt return null and check throws.
		int index = prefs.getInt(measurementName, 0);

		/*Add Units to the Radio Group*/
		for (int counter = 0; counter < possibleUnits.length; counter++) {
			String currentUnit = possibleUnits[counter];
			RadioButton rb = new RadioButton(mActivity);
			rb.setText(currentUnit);
			// Inserted at position counter, so child index equals unit index; the listener relies
			// on that.
			radioG.addView(rb, counter, radioG.getLayoutParams());
		}
		/* Mark the stored measurement unit as Checked*/
		radioG.check(radioG.getChildAt(index).getId());

		/*Set Action to perform if the selection changes*/
		radioG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int radioButtonID = radioG.getCheckedRadioButtonId();
				View radioButton = radioG.findViewById(radioButtonID);
				// The reported value is the button's position, matching the index read from
				// preferences.
				int idx = radioG.indexOfChild(radioButton);
				munitListener.onUnitChanged(measurementName,idx);
				// Any pick reports once and closes the dialog immediately.
				getDialog().dismiss();
			}

		});

	}

	public interface SensorMeasurementUnitDialogListener {
		public void onUnitChanged(String measurementUnit, int index);
	}

	private SensorMeasurementUnitDialogListener munitListener;

	// Override the Fragment.onAttach() method to instantiate the SensorMeasurementUnitDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the SensorMeasurementUnitDialogListener so we can send events to the host
			munitListener = (SensorMeasurementUnitDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement SensorMeasurementUnitDialogListener");
		}
	}
}
