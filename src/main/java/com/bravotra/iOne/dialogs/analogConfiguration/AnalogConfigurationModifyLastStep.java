/*
 * Final wizard page, shown once the accessory reports FINISHED; its Done button closes the dialog
 * through the parent AnalogConfigurationDialogFragment, whose dismiss also ends the accessory's
 * analog configuration.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class AnalogConfigurationModifyLastStep extends WizardDialogFragmentContent {

    private ButtonText doneButton;

    @Override
    public void onStart() {
        super.onStart();

        // The button is looked up and its listener set again on every start, so it works after a
        // restart.
        doneButton = (ButtonText) getView().findViewById(R.id.done_button);
        doneButton.setEnabled( true );
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                doneButtonClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_analog_configuration_last_step, container, false);
    }

    private void doneButtonClicked(){
        ((AnalogConfigurationDialogFragment)getParentFragment()).dismiss();
    }


}
