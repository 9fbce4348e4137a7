/*
 * Done page of the process-pressure wizard, shown when the accessory's state returns to NONE. Its
 * single button, wired in onStart, dismisses the parent dialog.
 */
package com.bravotra.iOne.dialogs.processPressureConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class ProcessPressureConfigurationSecondStepContent extends WizardDialogFragmentContent {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_process_pressure_configuration_content_second_step, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() returns the layout inflated in onCreateView, which has run before onStart; the
        // button is enabled again on each start.
        ButtonText doneButton = (ButtonText) getView().findViewById(R.id.done_button);
        doneButton.setEnabled(true);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doneButtonClicked();
            }
        });
    }

    /**
     * Dismissing through the parent resets the accessory's states and unregisters the dialog from
     * change events before it closes.
     */
    private void doneButtonClicked() {
        ((ProcessPressureConfigurationDialogFragment) getParentFragment()).dismiss();
    }
}
