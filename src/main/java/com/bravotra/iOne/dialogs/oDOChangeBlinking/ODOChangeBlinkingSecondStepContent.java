/*
 * Closing page of the blinking-frequency wizard, shown after the device confirms the new value.
 * Its single done button, wired in onStart, dismisses the parent ODOChangeBlinkingDialogFragment.
 */
package com.bravotra.iOne.dialogs.oDOChangeBlinking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class ODOChangeBlinkingSecondStepContent
        extends WizardDialogFragmentContent {
    private ButtonText doneButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_change_blinking_content_second_step, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() returns the layout inflated in onCreateView, which has already run before
        // onStart. The button is enabled again on every start.
        doneButton = (ButtonText) getView().findViewById(R.id.done_button);
        doneButton.setEnabled(true);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButtonClicked();
            }
        });
    }

    /**
     * getParentFragment() must be ODOChangeBlinkingDialogFragment; any other parent makes the cast
     * throw ClassCastException.
     */
    private void doneButtonClicked() {
        ((ODOChangeBlinkingDialogFragment) getParentFragment()).dismiss();
    }
}
