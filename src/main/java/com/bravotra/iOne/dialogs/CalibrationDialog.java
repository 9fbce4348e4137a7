/*
 * Non-cancelable sensor calibration wizard shown fullscreen with its own calibration layout.
 * onStart looks up the title, bullet image and status message, then calls the subclass's refresh,
 * so refresh and the setters it uses run only once those views exist. setSensor should come before
 * setCalibrationContent, which hands the sensor to the single content fragment.
 * confirmSetVariables passes readings to the sensor before refreshing.
 */
package com.bravotra.iOne.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.Sensor;

import java.util.ArrayList;

public abstract class CalibrationDialog extends WizardDialogFragment {
	
	/**
	 * Shared with subclasses and passed to the content fragment; getSensor and confirmSetVariables
	 * need it to be set.
	 */
	protected Sensor sensor;
	private TextView title; 
	private ImageView wizardBulletStatusImage;
	private TextView statusMessage;
	
	public CalibrationDialog(){
		this.setCancelable(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remove the title bar from the Dialog
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// Inflate the calibration wizard layout
		return inflater.inflate(R.layout.fragment_dialog_calibrate_sensor, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Calibration Dialog", "onStart");

		title = (TextView) getView().findViewById(R.id.calibration_dialog_title);
		wizardBulletStatusImage = (ImageView) this.getView().findViewById(R.id.wizard_bullet_status);
		statusMessage = (TextView) this.getView().findViewById(R.id.calibration_dialog_status_message);

		// Get the dialog
		Dialog dialog = getDialog();
		// If the Dialog is already created: display the Dialog fullscreen
		if (dialog != null) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}

		refresh();
	}

    /**
     * Runs at the end of every onStart and after each confirmSetVariables, so it can run several
     * times per dialog.
     */
    public abstract void refresh();
	
	public void setSensor(Sensor sensor){
		this.sensor = sensor;
	}
	
	public Sensor getSensor(){
		return sensor;
	}

	@Override
	protected void setBulletStatus(int count, int length){
		// Only 2 to 5 bullets with a count from 1 to length are drawn; anything else hides the
		// image.
		if(length < 2 || length > 5 ||   count <= 0   || count > length) {
			Log.e("Calibration Dialog", "Values out of range");
			wizardBulletStatusImage.setVisibility(View.INVISIBLE);

		} else {
			// count 2 and length 4 give "bullet_4_02", looked up by name among this package's
			// drawables.
			String resourcePath = "bullet_"+length+"_0"+count;
			String PACKAGE_NAME = getActivity().getPackageName();
			int imgId = getResources().getIdentifier(resourcePath , "drawable", PACKAGE_NAME);

			wizardBulletStatusImage.setVisibility(View.VISIBLE);
			wizardBulletStatusImage.setImageResource(imgId);

		}
	}

	@Override
	public void setTitle(String titleString){
		// Null until onStart has run, in which case the title is dropped.
		if (title != null){
			title.setText(titleString);
		}
	}

	@Override
	public void setStatusMessage(String message){
		if (statusMessage != null){
			// An empty message hides the view but keeps its layout space; message must not be null
			// because equals is called on it.
			if(message.equals("")){
				statusMessage.setVisibility(View.INVISIBLE);
			} else {
				statusMessage.setVisibility(View.VISIBLE);
			}
			statusMessage.setText(message);
		}
	}

	public void confirmSetVariables(ArrayList<Reading> setVariablesReadings){
		Log.d("CAL DIALOG","confirm set variables");
		getSensor().confirmSetVariables(setVariablesReadings);
		refresh();
	}

	protected void setCalibrationContent(WizardDialogFragmentContent content){

		// Only the first content is installed and later calls are ignored, unlike
		// WizardDialogFragment.setContent, which replaces on every call.
		if (this.content == null){
			this.content = content;
			this.content.setSensor(sensor);

			// Start a new FragmentTransaction
			FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();

			// Add the new content fragment to the wizard and commit the FragmentTransaction
			fragmentTransaction.replace(R.id.calibration_content, this.content);
			fragmentTransaction.commit();
		}

	}

}
