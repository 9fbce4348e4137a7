/*
 * Hosts a two-page reset wizard that opens on the confirmation page. It passes the user's
 * confirmation to the hosting activity through ResetDLIDialogListener and moves to the closing
 * page when resetDLIFinished is called. onAttach must have stored the listener before
 * proceedWithReset can use it.
 */
package com.bravotra.iOne.dialogs.resetDLI;

import android.app.Activity;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.WizardDialogFragment;

public class ResetDLIDialogFragment extends WizardDialogFragment 
{
	
	public interface ResetDLIDialogListener
	{
		public void onResetDLIConfirmed();
	}
	
	ResetDLIDialogListener listener;
	
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		android.util.Log.d("Reset DLI Dialog", "onStart");
		
        // Runs on every start, so each restart puts the wizard back on the first page at step 1 of
        // 2.
        setTitle(getResources().getString(R.string.reset_dli_dialog_title));
		
		//Set initial content
        setContent(new ResetDLIFirstStepContent());
		setBulletStatus(1, 2);
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		
		try 
		{
			// The host activity must implement the interface; the rethrow below replaces the bare
			// cast error with one that names the activity.
			listener = (ResetDLIDialogListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ResetDLIDialogListener");
		}
	}
	
	public void resetDLIFinished()
	{
		setContent(new ResetDLISecondStepContent());
		setBulletStatus(2, 2);
	}
	
	public void proceedWithReset()
	{
		listener.onResetDLIConfirmed();
		setBulletStatus(1, 2);
	}

}
