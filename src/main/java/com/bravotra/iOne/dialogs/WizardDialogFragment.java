/*
 * Fullscreen, non-cancelable frame for multi-step wizard dialogs: a title, a bullet image marking
 * the step, a status message and a child content fragment. onCreateView inflates wizard_dialog,
 * onStart looks up the views and stretches the window, and the protected setters used by
 * subclasses need onStart to have run. setContent swaps the child fragment, and dismiss hides the
 * keyboard before closing.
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

public class WizardDialogFragment extends DialogFragmentWithInput {

	/**
	 * Latest fragment passed to setContent, or to CalibrationDialog's once-only installer.
	 */
	protected WizardDialogFragmentContent content;

	private ImageView wizardBulletStatusImage;
	private TextView title; 
	private TextView statusMessage;



	@Override
	public void onStart() {
		super.onStart();
		wizardBulletStatusImage = (ImageView) this.getView().findViewById(R.id.wizard_bullet_status);
		title = (TextView) getView().findViewById(R.id.wizard_dialog_title);
		statusMessage = (TextView) this.getView().findViewById(R.id.wizard_dialog_status_message);

		// Get the dialog
		Dialog dialog = getDialog();
		// If the Dialog is already created: display the Dialog fullscreen
		if (dialog != null) {
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * The title feature is requested here because a window feature must be requested before the
	 * dialog's content view is set.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Remove the title bar from the Dialog
		this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Inflate the wizard layout
		View content = inflater.inflate(R.layout.wizard_dialog, container, false);
		this.setCancelable(false);
		return content;
	}

	protected void setBulletStatus(int count, int length){
		if(length < 2 || length > 5 ||   count <= 0   || count > length) {
			Log.e("Calibration Dialog", "Values out of range");
			wizardBulletStatusImage.setVisibility(View.INVISIBLE);

		} else{
			// Same ranges as in CalibrationDialog; step 3 of 5 loads the drawable "bullet_5_03".
			String resourcePath = "bullet_"+length+"_0"+count;
			String PACKAGE_NAME = getActivity().getPackageName();
			int imgId = getResources().getIdentifier(resourcePath , "drawable", PACKAGE_NAME);

			wizardBulletStatusImage.setVisibility(View.VISIBLE);
			wizardBulletStatusImage.setImageResource(imgId);

		}
	}

	protected void setTitle(String titleString){
		title.setText(titleString);
	}

	protected void setContent(WizardDialogFragmentContent contentFragment){
		content = contentFragment;

		// Start a new FragmentTransaction
		FragmentTransaction fragmentTransaction = this.getChildFragmentManager().beginTransaction();

		// Add the new content fragment to the wizard and commit the FragmentTransaction
		fragmentTransaction.replace(R.id.wizard_content, contentFragment);
		fragmentTransaction.commit();
	}

	protected void setStatusMessage(String message){
		statusMessage.setText(message);
	}

	@Override
	public void dismiss(){
		hideKeyboard(getView().getWindowToken());
		// Allowing state loss lets the dialog close even after the host has saved its state, where
		// a plain dismiss would throw.
		super.dismissAllowingStateLoss();
	}
}
