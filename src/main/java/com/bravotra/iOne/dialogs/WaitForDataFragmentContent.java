/*
 * Wizard content fragment that only shows the dialog_retrieving_data layout inside the container
 * it is placed in; its onStart adds nothing beyond the parent's.
 */
package com.bravotra.iOne.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;

public class WaitForDataFragmentContent extends WizardDialogFragmentContent {


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the retrieving data layout
		return inflater.inflate(R.layout.dialog_retrieving_data, container, false);
	}

}
