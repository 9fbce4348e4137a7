package com.bravotra.iOne.dialogs.analogConfiguration;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.m100ModbusConfig.M100ModbusConfigFirstStepContent;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of the modify steps. The proceed button commits the step through commitValues, and the
 * cancel button closes the wizard. setAccessory and setData must be called before onStart.
 */
public abstract class AnalogConfigurationModifyStep extends WizardDialogFragmentContent {

    protected M100Abstract accessory;
    protected AnalogConfigurationData data;

    /**
     * Set by commitValues: true when every number input holds a valid value.
     */
    protected boolean valid;
    protected ButtonText nextButton;

    @Override
    public void onStart() {
        super.onStart();

        nextButton = (ButtonText) getView().findViewById(R.id.proceed_button);
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                commitValues();
            }
        });

        ButtonText cancelButton = (ButtonText) getView().findViewById(R.id.cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AnalogConfigurationDialogFragment) getParentFragment()).dismiss();
            }
        });
    }

    public void setAccessory(M100Abstract accessory) {
        this.accessory = accessory;
    }

    public void setData(AnalogConfigurationData data) {
        this.data = data;
    }

    /**
     * Validates every number input and marks the invalid ones. Subclasses call this first and
     * write their values only when valid is true.
     */
    protected void commitValues() {
        valid = true;
        if (huds == null)
            return;
        for (Hud hud : huds) {
            if (hud instanceof HudInputNumber) {
                ((HudInputNumber) hud).triggerValidation();
                if (!((HudInputNumber) hud).isValid())
                    valid = false;
            }
        }
    }

    /**
     * Gives the spinner an empty adapter for populateSpinner to fill.
     */
    protected void setupSpinner(Spinner spinner) {
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
                getActivity().getApplicationContext(), R.layout.spinner_item, new ArrayList<String>());
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);
    }

    protected void populateSpinner(Spinner spinner, HashMap<?, String> map, Object currentKey) {
        M100ModbusConfigFirstStepContent.populateSpinner(spinner, map, currentKey);
    }

    /**
     * Builds one hud per reading in the container with the given id and stores them in displays,
     * in reading order. Writeable numerical readings become HudInputNumber.
     */
    protected void bindReadings(List<Reading> readings, int containerId, Hud[] displays) {
        rebuildViews(readings, containerId);
        System.arraycopy(huds, 0, displays, 0, displays.length);
    }
}
