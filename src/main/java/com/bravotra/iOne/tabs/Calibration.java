package com.bravotra.iOne.tabs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.CO2Calibration.CO2CalibrationDialog;
import com.bravotra.iOne.dialogs.CalibrationDialog;
import com.bravotra.iOne.dialogs.O2Calibration.O2CalibrationDialog;
import com.bravotra.iOne.dialogs.ODOCalibration.ODOCalibrationDialog;
import com.bravotra.iOne.dialogs.PHCalibration.PhCalibrationDialog;
import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.CO2;
import com.bravotra.iOne.sensors.O2;
import com.bravotra.iOne.sensors.ODO;
import com.bravotra.iOne.sensors.Ph;
import com.bravotra.iOne.sensors.Sensor;

import java.util.ArrayList;

/**
 * Tab that starts calibrations and watches for their end. The enabled state of the first button
 * stands for "not calibrating".
 */
public class Calibration extends TabWithSensor {
	private ArrayList<ButtonText> buttonsList = new ArrayList<ButtonText>();
	CalibrationDialog calibrationDialog;
	// Flag that indicates if we were calibrating previously. When a calibration is finished,
	// it alerts the user. This is set true when the user selects the button to calibrate.
	private boolean wasCalibrating;
	/**
	 * Decides both the end message and whether forced hold mode is switched off when the dialog
	 * closes.
	 */
	private boolean wasInProcessCalibration;

	private String endCalibrationMessage;

	public Calibration() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("CALIBRATION", "onCreateView()");

		View v = inflater.inflate(R.layout.fragment_calibration, container, false);
		application = (ISenseApplication) getActivity().getApplication();

		layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int margin = (int) getResources().getDimension(R.dimen.button_margin);
		layoutParams.setMargins(margin, margin, margin, 0);

		// Grab the three cal buttons so we can get their click listeners ahold of them; a view
		// created again replaces the buttons of the old one.
		buttonsList.clear();
		buttonsList.add((ButtonText) v.findViewById(R.id.first_cal_button));
		buttonsList.add((ButtonText) v.findViewById(R.id.second_cal_button));
		buttonsList.add((ButtonText) v.findViewById(R.id.third_cal_button));

		// Show as many buttons as there are possible calibrations
		setupCalButtonsVisibility();

		// Readings that arrived before the view existed are shown once, then dropped.
		if (pendingReadings != null) {
			displayReadings(pendingReadings);
			pendingReadings = null;
		}

		// For each button, set the fonts and an onclick listener
		for(int i = 0; i < buttonsList.size(); i++) {
			ButtonText button = buttonsList.get(i);
			application.overrideFonts(button);
			// The button index is the calibration choice, matching the order of
			// getPossibleCalibrations().
			setupCalButtonOnClickListener(button, i);
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("CALIBRATION", "resumed");

	}

	@Override
	public void onRefresh() {
		onRefresh(sensor.getCalibrationReadings());

		// The calibration buttons should be enabled only if the sensor can be
		// calibrated and the accessory's end point is not locked
		boolean shouldEnableButton = sensor.canCalibrate()
				&& accessory != null && !accessory.isEndPointLocked(0);
		setupCalButtonsVisibility();
		// A disabled-to-enabled change of the first button marks the end of a calibration. Buttons
		// are re-enabled here, not in setupCalButtonsVisibility.
		if (!buttonsList.get(0).isEnabled() && shouldEnableButton) {
			// If it's enabled and wasn't before, we just finished calibrating.
			// Let the user know the calibration has finished.
			if(wasCalibrating) {

				if(sensor.lastCalibrationHasBeenCanceled()) {
					endCalibrationMessage = getString(R.string.calibration_canceled);
				}
				else if (wasInProcessCalibration && sensor.capturedReadingExists()) {
					endCalibrationMessage = getString(R.string.calibration_value_captured);
				}
				else {
					endCalibrationMessage = getString(R.string.message_calibration_success);
				}

				Toast.makeText(getActivity().getApplicationContext(),
					endCalibrationMessage,
						Toast.LENGTH_SHORT).show();
				wasCalibrating = false;
			}

			// Undoes the disableNavigation done when calibration started.
			parent.enableNavigation();
			for(ButtonText button : buttonsList) {
				if(button.getVisibility() == View.VISIBLE) {
					button.setEnabled(true);
				}
			}
		}

		// Picks up the sensor's dialog when calibration is running and this tab has none, e.g.
		// after setSensor cleared it.
		if(!sensor.isIdle() && calibrationDialog == null) {
			calibrationDialog = sensor.getCalibrationDialog();
		}

		if (calibrationDialog != null) {
			// If we play with tabs while already calibrating, make sure the dialog
			// pops back up.
			if (!sensor.isIdle() && !calibrationDialog.isVisible()) {
				FragmentManager fm = getFragmentManager();
				calibrationDialog.show(fm, "calibration dialog");
			} else if (!sensor.isIdle() && calibrationDialog.isVisible()) {
				// If it's visible, tell it about it's change in status
				calibrationDialog.refresh();
			} else if (sensor.isIdle() && calibrationDialog.isVisible()) {
				// The sensor is idle again, so the calibration has ended. Hide the dialog
				calibrationDialog.dismiss();
				calibrationDialog = null;
				// Only non-in-process calibrations switched hold mode on in onClick, so only those
				// switch it off here.
				if (!wasInProcessCalibration && accessory instanceof M100Abstract)  {
					Log.e("Calibration Tab", "DISABLE FORCED HOLD MODE");
					((M100Abstract) accessory).disableForcedHoldMode();
				}
			}
		}

	}

	@Override
	public Command getCommand() {
		return sensor.getCalibrationCommand();
	}

	@Override
	public boolean setResponse(Command r) {
		boolean result = false;

		// A null response means the exchange failed. The sensor is told to stop calibrating and
		// the view is not refreshed.
		if(r == null) {
			sensor.forceUnsuccess();
		} else {
			result = sensor.setCalibrationResponse(r);
			onRefresh();
		}
		updateConnectionStatus();
		return result;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser)
			displayReadings(sensor.getCalibrationReadings());
	}

	/**
	 * @param sensor = sensor that this Calibration is responsible for.
	 */
	@Override
	public void setSensor(Sensor sensor) {
		super.setSensor(sensor);
		// Set the calibration dialog accordingly to the new sensor.
		// If the new sensor can not support the calibration dialog
		// then null it out.
		if((sensor instanceof ODO
				&& calibrationDialog instanceof ODOCalibrationDialog)
			|| (sensor instanceof Ph
				&& calibrationDialog instanceof PhCalibrationDialog)
			|| (sensor instanceof O2
					&& calibrationDialog instanceof O2CalibrationDialog)
			|| (sensor instanceof CO2
					&& calibrationDialog instanceof CO2CalibrationDialog)) {
			calibrationDialog.setSensor(sensor);
		} else {
			calibrationDialog = null;
		}

		if(isVisible()) {
			setupCalButtonsVisibility();
		}
	}

	/**
	 * Set up the UI representation (what the user sees) for the calibration buttons.
	 * This changes based on how many possible calibrations for the sensor are contained
	 * in sensor.getPossibleCalibrations()
	 */
	private void setupCalButtonsVisibility() {
		// Set up defaults - only the first button is visible
		for(int i = 0; i < buttonsList.size(); i++) {
			// Reset first, so buttons from a previous sensor with more calibrations do not stay
			// visible.
			if(i==0) {
				buttonsList.get(i).setVisibility(View.VISIBLE);
			} else {
				buttonsList.get(i).setVisibility(View.GONE);
			}
		}

		if(sensor == null) {
			return;
		}

		// Calibration is not available while the accessory's end point is locked.
		if(accessory != null && accessory.isEndPointLocked(0)) {
			ButtonText calibMenuButton = buttonsList.get(0);
			calibMenuButton.setText("Calibration Locked");
			calibMenuButton.setEnabled(false);
		} else {
			// Set the proper number of buttons visible based on how many possible calibrations are needed
			ArrayList<String> calibrations;
			calibrations = sensor.getPossibleCalibrations();

			// Make button visible if it has an associated calibration
			for(int i = 0; i < buttonsList.size(); i++) {
				// Calibrations beyond the third have no button and cannot be chosen.
				if(i >= calibrations.size())
					buttonsList.get(i).setVisibility(View.GONE);
				else {
					buttonsList.get(i).setVisibility(View.VISIBLE);
					// For each calibration with an associated button, set the button text
					buttonsList.get(i).setText(calibrations.get(i));
				}
			}

			// Assumes exactly three buttons were found in onCreateView.
			ButtonText secondButton = buttonsList.get(1);
			ButtonText thirdButton = buttonsList.get(2);
			if (calibrations.size() == 3) {
				// For three possible calibrations, push the second and third buttons apart
				// with opposite gravity and padding.
				float scale = getResources().getDisplayMetrics().density;
				// Converts 8 dp to pixels, rounded. At density 2.0: 8 * 2 + 0.5 = 16.5, which
				// gives 16 px.
				int leftMargin = (int) (8 * scale + 0.5f);
				secondButton.setGravity(Gravity.RIGHT);
				secondButton.setPadding(0, 0, leftMargin, 0);
				thirdButton.setGravity(Gravity.LEFT);
				thirdButton.setPadding(leftMargin, 0, 0, 0);
			} else {
				// Otherwise, make sure the second button is centered.
				secondButton.setGravity(Gravity.CENTER);
				secondButton.setPadding(0, 0, 0, 0);
			}
		}
	}

	private void setupCalButtonOnClickListener(ButtonText button, final int id) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Put all human-readable input readings into a list
				ArrayList<Reading> inputReadings = new ArrayList<Reading>();
				for(Hud d : displays) {
					if(d instanceof HudInputNumber) {
						// Empty or unparseable input counts as 0 rather than blocking the
						// calibration.
						float value = 0.0f;
						try {
							value = Float.parseFloat(((HudInputNumber) d).getValue());
						} catch(NumberFormatException ignored) {}
						inputReadings.add(new NumericalReading(value, "", "", "", true));
					}
				}
				sensor.startCalibration(inputReadings, id);
				wasCalibrating = true;
				// Checked after startCalibration so it reflects the calibration just begun.
				if (sensor.isInProcessCalibration()) {
					wasInProcessCalibration = true;
				} else {
					if (accessory instanceof  M100Abstract) {
						Log.e("Calibration Tab", "ENABLE FORCED HOLD MODE");
						((M100Abstract) accessory).enableForcedHoldMode();
					}
					wasInProcessCalibration = false;
				}

				// Disable the calibration buttons while we're going
				for(ButtonText b : buttonsList)
					b.setEnabled(false);

				parent.disableNavigation();
			}
		});
		// Buttons start disabled. The first onRefresh in which the sensor can calibrate enables
		// them.
		button.setEnabled(false);
	}
}
