/*
 * Final page of the M100 Modbus configuration wizard. Its single done button, wired in onStart,
 * dismisses the parent M100ModbusConfigDialogFragment.
 */
package com.bravotra.iOne.dialogs.m100ModbusConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class M100ModbusConfigThirdStepContent extends WizardDialogFragmentContent {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_m100_modbus_config_content_third_step, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The button is kept only as a local variable, because nothing else on this page uses it
        // once its listener is set.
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
     * getParentFragment() must be M100ModbusConfigDialogFragment; any other parent makes the cast
     * throw ClassCastException.
     */
    private void doneButtonClicked() {
        ((M100ModbusConfigDialogFragment) getParentFragment()).dismiss();
    }
}
