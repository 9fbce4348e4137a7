/*
 * Drives an RS400 accessory's LED blink-interval change as a wizard dialog. onStart shows a
 * waiting page and starts the accessory's LED frequency state machine, then onStatusChanged swaps
 * pages as that machine reports GOT_DATA, SET_DATA_NEW_VALUE and NONE. With endpoint 0 locked the
 * value is only shown; otherwise the first step edits it and calls proceedWithLedFrequencyUpdate.
 * The blink pages close through dismiss, which resets the accessory states and stops listening.
 */
package com.bravotra.iOne.dialogs.m100ChangeBlinking;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.M100_RS400Accessory;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class M100ChangeBlinkingDialogFragment extends WizardDialogFragmentForAccessory {

	private static String TAG = "M100ChangeBlinkingDialogFragment";

	public M100ChangeBlinkingDialogFragment() {
		super();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		Log.d(TAG,"onStart");
		// A restarted dialog keeps its page; starting the change again would drop it.
		if (content != null) return;
		
        setTitle(getResources().getString(R.string.change_blinking_frequency));
        setContent(new WaitForDataFragmentContent());
        
        // The cast requires the attached accessory to be an M100_RS400Accessory; any other type
        // throws ClassCastException here.
        M100_RS400Accessory rs400Accessory = (M100_RS400Accessory)accessory;
        rs400Accessory.startChangeLEDFrequency();
		
		// A locked endpoint 0 leads only to the read-only page, so it gets bullet values (-1, 0)
		// instead of the two-step (1, 2).
		if(accessory.isEndPointLocked(0)) {
			setBulletStatus(-1,0);
		} else {
			setBulletStatus(1, 2);
		}		

		setStatusMessage(getString(R.string.retrieving_accessory_data));
	}

	@Override
	public void onStatusChanged() {
		// Each change event rereads the state. NONE ends the change, and unregistering keeps later
		// events from replacing the final page; states not matched below change nothing.
		if(((M100_RS400Accessory) accessory).getStateLEDFrequencyConfiguration() == M100_RS400Accessory.StateLEDFrequencyConfiguration.NONE) {
			setContent(new M100ChangeBlinkingSecondStepContent());
			setBulletStatus(2, 2);
			setStatusMessage("");
			accessory.unregisterToChangeEvent(this);
		} else if(((M100_RS400Accessory) accessory).getStateLEDFrequencyConfiguration() == M100_RS400Accessory.StateLEDFrequencyConfiguration.GOT_DATA) {
			Log.d(TAG,"onStatusChanged GOT DATA");

			WizardDialogFragmentContent content;
			// The lock is checked again when data arrives, choosing the read-only page or the
			// editable step seeded with the current interval in seconds.
			if(accessory.isEndPointLocked(0)) {
				content = new M100ChangeBlinkingReadOnlyContent();
				((M100ChangeBlinkingReadOnlyContent)content).setAccessory((M100Abstract) accessory);
			} else {
				content = new M100ChangeBlinkingFirstStepContent();
				((M100ChangeBlinkingFirstStepContent)content).setCurrentLEDFrequency(((M100_RS400Accessory) accessory).getCurrentLEDFrequencyInSeconds());
			}
			setStatusMessage("");
			setContent(content);
		} else if(((M100_RS400Accessory) accessory).getStateLEDFrequencyConfiguration() == M100_RS400Accessory.StateLEDFrequencyConfiguration.SET_DATA_NEW_VALUE) {
			setStatusMessage("Updating LED frequency");
		}
	}

	/**
	 * Called by the first step's Proceed button with the parsed interval; the accessory's later
	 * state events drive the remaining pages.
	 */
	public void proceedWithLedFrequencyUpdate(float frequencyInSeconds) {
		((M100_RS400Accessory) accessory).setLEDFrequencyInSeconds(frequencyInSeconds);
	}

	/**
	 * Accessory states are reset before unregistering, and the dialog itself is dismissed last.
	 */
	@Override
	public void dismiss() {
		// Stop state machine on Accessory
		accessory.resetToDefaultStates();
		accessory.unregisterToChangeEvent(this);
		super.dismiss();
	}
	

}
