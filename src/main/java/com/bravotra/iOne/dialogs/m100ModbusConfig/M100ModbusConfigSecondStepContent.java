/*
 * Second page of the M100 Modbus configuration wizard. It inflates its layout, prepares margined
 * layout parameters and, once the view exists, wires a proceed button and a cancel button. Proceed
 * hands control to the parent M100ModbusConfigDialogFragment through proceedWithModbusChanges.
 * Cancel dismisses that parent. Both handlers disable the two buttons before calling the parent,
 * so a repeated tap has nothing to act on. The buttons are looked up in onStart, so the click
 * handlers depend on onStart having run first.
 */
package com.bravotra.iOne.dialogs.m100ModbusConfig;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class M100ModbusConfigSecondStepContent extends WizardDialogFragmentContent {
    private ButtonText proceedButton;
    private ButtonText cancelButton;
    String tag = "M100ModbusConfigSecondStepContent";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_m100_modbus_config_content_second_step, container, false);
        // layoutParams is an inherited field. It is set here to full width, wrapped height and the
        // button_margin dimension on all four sides, cast down to whole pixels.
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int buttonMargin  = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(buttonMargin, buttonMargin,
                buttonMargin,buttonMargin);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getView() returns the layout inflated in onCreateView, which has run before onStart.
        // Both buttons are enabled again on every start, which undoes any disabling left by an
        // earlier tap.
        proceedButton = (ButtonText) getView().findViewById(R.id.proceed_button);
        proceedButton.setEnabled(true);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedButtonClicked();
            }
        });

        cancelButton = (ButtonText) getView().findViewById(R.id.cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonClicked();
            }
        });

    }

    private void proceedButtonClicked() {
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
        ((M100ModbusConfigDialogFragment) getParentFragment()).proceedWithModbusChanges();
    }

    private void cancelButtonClicked() {
        closeDialog();
    }

    private void closeDialog() {
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
        ((M100ModbusConfigDialogFragment) getParentFragment()).dismiss();
    }


}
