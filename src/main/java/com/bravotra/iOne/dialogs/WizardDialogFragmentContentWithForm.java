/*
 * Adds proceed and cancel buttons and number-input validation to wizard content pages. onStart
 * runs the base refresh, then finds the two buttons in the page view, enables them and routes
 * clicks to onProceedClicked and onCancelClicked, which subclasses extend. Whenever views are
 * built or updated, each number input gets this page as its delegate, so every edit revalidates
 * all number inputs and enables proceed only when all are valid; formValid keeps the last result
 * for subclasses.
 */
package com.bravotra.iOne.dialogs;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.List;

/**
 * This is a special Content Dialog Fragment
 * it offers the functionality of a FormController without the need to implement a FormController
 *
 * It is used on Calibration Dialogs for setting Variables
 */
public class WizardDialogFragmentContentWithForm extends WizardDialogFragmentContent
        implements FormControllerDelegate
{
    private static String TAG = "WizardDialogContentWithForm";

    protected ButtonText proceedButton;
    protected ButtonText cancelButton;

    /**
     * Starts true, so proceed may be enabled before any validation; validateForm and
     * onProceedClicked overwrite it.
     */
    protected boolean formValid = true;

    public WizardDialogFragmentContentWithForm() {

    }
    @Override
    public void onStart() {
        // The base onStart calls refresh before the buttons are looked up, so on the first start
        // refresh sees null buttons.
        super.onStart();

        proceedButton = (ButtonText)getView().findViewById(R.id.proceed_button);
        if(proceedButton != null) {
            proceedButton.setEnabled(true);
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onProceedClicked();
                }
            });
        }

        cancelButton = (ButtonText)getView().findViewById(R.id.cancel_button);
        if(cancelButton != null) {
            cancelButton.setEnabled(true);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClicked();
                }
            });
        }

    }

    protected void onProceedClicked() {
        // Proceed stays disabled in both outcomes; an edit through inputFieldChanged or a subclass
        // re-enables it.
        proceedButton.setEnabled(false);
        if (!validateForm()) {
            formValid = false;
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "There are invalid input fields, can't proceed", Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        else
        {
            Log.e(TAG, "FORM VALID TRUE");
            formValid = true;
            return;
        }
    }
    protected void onCancelClicked() {
        dismissDialog();
    }

    /**
     * Disabling first keeps a second click from reaching a dismissed wizard; the parent must be a
     * WizardDialogFragment or the cast throws.
     */
    protected void dismissDialog() {
        // Disable the buttons as we are dismissing this dialog
        if(cancelButton != null) {
            cancelButton.setEnabled(false);
        }
        if(proceedButton != null) {
            proceedButton.setEnabled(false);
        }

        // Dismiss the parent wizard
        ((WizardDialogFragment)getParentFragment()).dismiss();
    }

    @Override
    protected void updateViews(List<Reading> readings, int readingsContainerResource)
            throws RuntimeException
    {
        super.updateViews(readings, readingsContainerResource);
        // Delegates are set after every update as well, so huds created in updateViews for empty
        // slots also report edits.
        setupFormControllerDelegate();
    }

    @Override
    protected void rebuildViews(List<Reading> readings, int readingsContainerResource) {
        super.rebuildViews(readings, readingsContainerResource);
        setupFormControllerDelegate();
    }

    private void setupFormControllerDelegate()
    {
        // Null slots and non-number huds fail instanceof and are skipped.
        for(int i =0; i< huds.length; i++)
        {
            if(huds[i] instanceof HudInputNumber)
            {
                ((HudInputNumber) huds[i]).setFormControllerDelegate(this);
            }
        }
    }

    protected boolean validateForm()
    {
        if (huds != null)
        {

            boolean valid = true;
            // No early exit: every number input runs triggerValidation even after one fails, e.g.
            // valid, invalid, valid gives false.
            for (Hud hud : huds)
            {
                if (hud instanceof HudInputNumber)
                {

                    ((HudInputNumber) hud).triggerValidation();
                    if (((HudInputNumber) hud).isValid() == false)
                    {
                        valid = false;
                    }
                }
            }
            formValid = valid;
            return valid;
        }

        // With no huds built, the form counts as valid.
        Log.e(TAG, "DISPLAY == NULL");
        formValid = true;
        return true;
    }

    @Override
    public void inputFieldChanged(HudInputNumber hudInputNumber) {
        Log.d(TAG, "input field changed");
        // The whole form is revalidated, so fixing one field enables proceed only if the others
        // are valid too.
        if(proceedButton != null)
            proceedButton.setEnabled(validateForm());
    }
}
