/*
 * Read-only page of the process-pressure wizard, shown when the accessory's end point is locked.
 * It displays the current process pressure in mbar and a disabled locked button, and offers only
 * cancel, which dismisses the parent ProcessPressureConfigurationDialogFragment. The parent may
 * set the value before the view exists. setProcessPressure stores the value and writes it to the
 * text only once onStart has looked up the text view.
 */
package com.bravotra.iOne.dialogs.processPressureConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;

public class ProcessPressureConfigurationReadOnlyContent
        extends WizardDialogFragmentContent {
    private ButtonText lockedButton;
    private ButtonText cancelButton;

    String tag = "SensorTypeConfigurationReadOnlyContent";

    private HudText processPressureText;

    /**
     * Defaults to 0, so the page shows 0.0 if the parent never sets a value.
     */
    private float processPressure = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_sensor_type_configuration_content_readonly, container, false);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int buttonMargin  = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(buttonMargin, buttonMargin,
                buttonMargin,buttonMargin);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        lockedButton = (ButtonText) getView().findViewById(R.id.locked_button);
        // The locked button is shown disabled and gets no click listener, so it only marks the
        // locked state.
        lockedButton.setEnabled(false);

        cancelButton = (ButtonText) getView().findViewById(R.id.cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonClicked();
            }
        });

        this.processPressureText = (HudText) getView().findViewById(R.id.sensor_type_reading);
        this.processPressureText.setTitle("Process Pressure");
        this.processPressureText.setSubtitle("mbar");
        updateProcessPressureText();
    }

    private void updateProcessPressureText() {
        this.processPressureText.setValue(String.valueOf(this.processPressure));
    }



    public void setProcessPressure(float processPressure) {
        this.processPressure = processPressure;
        // Before onStart the text view is null, so the value is only stored; onStart writes it
        // later through updateProcessPressureText.
        if (this.processPressureText != null) {
            updateProcessPressureText();
        }
    }

    private void cancelButtonClicked() {
        closeDialog();
    }

    private void closeDialog() {
        // Cancel is disabled before the parent is dismissed. The parent's dismiss also resets the
        // accessory states and unregisters from change events.
        cancelButton.setEnabled(false);
        ((ProcessPressureConfigurationDialogFragment) getParentFragment()).dismiss();
    }
}
