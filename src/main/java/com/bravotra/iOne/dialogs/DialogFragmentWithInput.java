/*
 * Base for dialog fragments that hide the soft keyboard for a given window token through the
 * activity's input method service.
 */
package com.bravotra.iOne.dialogs;

import android.content.Context;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.view.inputmethod.InputMethodManager;

public abstract class DialogFragmentWithInput extends DialogFragment {

	// !!! android.support.v4 not the same as android !!!!!!!! 
	
	protected void hideKeyboard(IBinder token) {
		// Needs an attached activity.
		InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(token, 0);
	}
}
