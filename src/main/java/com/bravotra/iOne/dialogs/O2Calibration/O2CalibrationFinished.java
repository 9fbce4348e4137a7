/*
 * Last page of O2 calibration: it inflates the finished layout and sets the success text each time
 * it starts. On proceed, it returns a sensor in FINISHED_CALIBRATION to measuring.
 */
package com.bravotra.iOne.dialogs.O2Calibration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.sensors.AbstractOneWireSensor;

public class O2CalibrationFinished extends O2CalibrationWizardState {

	private TextView successfulMessage;

	@Override
	public void onStart(){
		super.onStart();
        this.successfulMessage = (TextView) getView().findViewById(R.id.dialog_calibration_success);
        this.successfulMessage.setText(R.string.dialog_calibration_success);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.calibration_finished, container, false);
	}
	
	@Override
	protected void onProceedClicked() {
		// In any other state the click does nothing; after the reset the proceed button is
		// disabled so it cannot fire again.
		if(getSensor().getStateCalibration() == AbstractOneWireSensor.StateCalibration.FINISHED_CALIBRATION) {
			getSensor().resetToMeasured(false);
			this.proceedButton.setEnabled(false);
		}
	}
}
