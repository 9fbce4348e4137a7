/*
 * Wizard dialog that reads and writes an accessory's process pressure, driven by the accessory's
 * process-pressure state. onStart shows a waiting page and starts the read. Each change event then
 * lands in onStatusChanged, which reads the M100Abstract state and picks the page. GOT_DATA shows
 * an editable page or a read-only page, depending on whether end point 0 is locked.
 * SET_DATA_NEW_VALUE only updates the status text, and NONE shows the done page and stops
 * listening. dismiss resets the accessory's states and unregisters before closing.
 */
package com.bravotra.iOne.dialogs.processPressureConfiguration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class ProcessPressureConfigurationDialogFragment extends WizardDialogFragmentForAccessory {

    private static String TAG = "M100ChangeBlinkingDialogFragment";
    
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart");
        setTitle(getResources().getString(R.string.process_pressure_configuration_title));
        setContent(new WaitForDataFragmentContent());
        ((M100Abstract) this.accessory).startProcessPressureConfiguration();
        // A locked end point gets no step bullets (-1, 0), because only the read-only page
        // follows; otherwise the wizard shows page 1 of 2.
        if (this.accessory.isEndPointLocked(0)) {
            super.setBulletStatus(-1, 0);
        } else {
            super.setBulletStatus(1, 2);
        }
        setStatusMessage(getString(R.string.retrieving_accessory_data));
    }

    @Override
    public void onStatusChanged() {
        WizardDialogFragmentContent content;
        // On NONE the done page is shown and the change listener is removed, so no later event
        // replaces that page.
        if (((M100Abstract) this.accessory).getStateProcessPressureConfiguration() == M100Abstract.StateProcessPressureConfiguration.NONE) {
            content = new ProcessPressureConfigurationSecondStepContent();
            setContent(content);
            setBulletStatus(2, 2);
            setStatusMessage("");
            this.accessory.unregisterToChangeEvent(this);
        } else if (((M100Abstract) this.accessory).getStateProcessPressureConfiguration() == M100Abstract.StateProcessPressureConfiguration.GOT_DATA) {
            // Locked and unlocked end points both get the accessory's current pressure; only the
            // page type differs.
            if (this.accessory.isEndPointLocked(0)) {
                content = new ProcessPressureConfigurationReadOnlyContent();
                ((ProcessPressureConfigurationReadOnlyContent) content).setProcessPressure(((M100Abstract) this.accessory).getProcessPressure());
            } else {
                Log.d(TAG, "onStatusChanged GOT DATA");
                content = new ProcessPressureConfigurationFirstStepContent();
                ((ProcessPressureConfigurationFirstStepContent) content).setProcessPressure(((M100Abstract) this.accessory).getProcessPressure());
            }
            setStatusMessage("");
            setContent(content);
        } else if (((M100Abstract) this.accessory).getStateProcessPressureConfiguration() == M100Abstract.StateProcessPressureConfiguration.SET_DATA_NEW_VALUE) {
            setStatusMessage("Updating process pressure value");
        }

    }

    public void proceedWithProcessPressureUpdate(float processPressure) {
        ((M100Abstract) this.accessory).setProcessPressure(processPressure);
    }

    @Override
    public void dismiss() {
        // Resetting states before unregistering leaves the accessory ready for the next
        // configuration run.
        this.accessory.resetToDefaultStates();
        this.accessory.unregisterToChangeEvent(this);
        super.dismiss();
    }

}
