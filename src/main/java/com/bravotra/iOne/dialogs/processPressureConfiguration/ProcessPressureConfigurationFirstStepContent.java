/*
 * Editable page of the process-pressure wizard. It holds a single numeric input in mbar, limited
 * to 0 to 12000, and registers with the form base class as its delegate. The parent dialog may set
 * the value before or after the view exists. setProcessPressure stores the value and writes it
 * into the input only once onStart has found that input. A proceed on a valid form disables cancel
 * and passes the parsed number to ProcessPressureConfigurationDialogFragment.
 */
package com.bravotra.iOne.dialogs.processPressureConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContentWithForm;

public class ProcessPressureConfigurationFirstStepContent
        extends WizardDialogFragmentContentWithForm {
    private HudInputNumber processPressureInput;

    /**
     * Value pushed by the parent dialog; it is kept here until the input is available in onStart.
     */
    private float processPressure;

    private static final String TAG = "ProcessPressureConfigurationFirstStepContent";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_process_pressure_configuration_content_first_step, container, false);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int buttonMargin  = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(buttonMargin, buttonMargin,
                buttonMargin,buttonMargin);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        processPressureInput = (HudInputNumber) getView().findViewById(R.id.process_pressure_reading);
        this.processPressureInput.setTitle("Process Pressure");
        this.processPressureInput.setSubtitle("mbar");
        this.processPressureInput.setValuesRange(0f, 12000f);
        this.processPressureInput.setFormControllerDelegate(this);
        // huds is replaced by a one-element array holding only the pressure input.
        huds =  new Hud[1];
        huds[0] = this.processPressureInput;
        updateProcessPressureInput();
    }

    private void updateProcessPressureInput() {
        // String.valueOf on the stored float writes, for example, 1013.0 for 1013.
        this.processPressureInput.setValue(String.valueOf(processPressure));
    }

    @Override
    protected void onProceedClicked() {
        super.onProceedClicked();
        // The super call runs before formValid is read; when the form is invalid nothing is sent
        // and cancel stays enabled.
        if (!this.formValid) {
            return;
        }
        cancelButton.setEnabled(false);

        String newValue = this.processPressureInput.getValue();
        float processPressureValue = Float.parseFloat(newValue);
        ((ProcessPressureConfigurationDialogFragment) getParentFragment()).proceedWithProcessPressureUpdate(processPressureValue);
    }


    public void setProcessPressure(float processPressure) {
        this.processPressure = processPressure;
        if (this.processPressureInput != null) {
            updateProcessPressureInput();
        }
    }
}
