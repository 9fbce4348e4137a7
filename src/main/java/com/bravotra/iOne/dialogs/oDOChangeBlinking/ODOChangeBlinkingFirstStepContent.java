/*
 * First page of the blinking-frequency wizard. It lists two readings in seconds: the current LED
 * frequency, shown read-only, and an editable new frequency. The parent dialog pushes the device
 * value in milliseconds through updateBlinkingFrequencyReading, which converts it and refreshes
 * the list. Proceed parses the typed value, raises it to the one-second minimum, converts it back
 * to milliseconds and passes it to ODOChangeBlinkingDialogFragment. Cancel dismisses the parent
 * wizard.
 */
package com.bravotra.iOne.dialogs.oDOChangeBlinking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.dialogs.WizardDialogFragment;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.protocol.readings.InertialNumericalReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;
import java.util.List;

public class ODOChangeBlinkingFirstStepContent
        extends WizardDialogFragmentContent {
    private ButtonText proceedButton;
    private ButtonText cancelButton;

    /**
     * Holds the device's current frequency in seconds; it reads 0 until the parent delivers a GET
     * reply.
     */
    private InertialNumericalReading currentBlinkingFrequencyReading = new InertialNumericalReading(0, "LED Frequency", "", "s", 0);
    private NumericalReading newBlinkingFrequencyReading = new NumericalReading(1,"New LED Frequency","s (min. 1 s)" ,"s", true );



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_change_blinking_content_first_step, container, false);

        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int buttonMargin  = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(buttonMargin, buttonMargin,
                buttonMargin,buttonMargin);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        proceedButton   = (ButtonText) getView().findViewById(R.id.proceed_button);
        proceedButton.setEnabled(true);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedButtonClicked();
            }
        });

        cancelButton    = (ButtonText) getView().findViewById(R.id.cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelButtonClicked();
            }
        });

        updateReadingsView();
    }


    /**
     * Both buttons are disabled before the value is sent, so it cannot be sent twice. Input that
     * does not parse enables them again.
     */
    private void proceedButtonClicked(){
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
        float newValue = 0;
        // Only HudInputNumber entries are parsed; if more than one parses, the last one wins.
        for (Hud hud : huds){
            if (hud instanceof HudInputNumber){
                try{
                    newValue = Float.parseFloat(((HudInputNumber) hud).getValue());
                    // Values below the minimum are raised instead of rejected, so typing 0.2 sends
                    // 1000 ms while 2.5 sends 2500 ms.
                    if (newValue < 1){
                        newValue = 1;
                    }
                    newValue *= 1000.0f; // need to convert from seconds to ms
                } catch (NumberFormatException e) {
                    // Text that does not parse leaves newValue as it was, so an earlier parsed
                    // value, or 0, stays.
                    continue;
                }
            }
        }
        // No parsable input leaves the value at 0: nothing is sent and the user can correct it.
        if (newValue == 0) {
            cancelButton.setEnabled(true);
            proceedButton.setEnabled(true);
            return;
        }
        ((ODOChangeBlinkingDialogFragment) getParentFragment()).proceedWithChangingBlinkingFrequency(newValue);
    }

    private void cancelButtonClicked(){
        closeDialog();
    }

    private void closeDialog(){
        cancelButton.setEnabled(false);
        proceedButton.setEnabled(false);
        ((WizardDialogFragment) getParentFragment()).dismiss();
    }

    public void updateBlinkingFrequencyReading(float frequencyMs){
        // The device reports milliseconds and the reading shows seconds, so 1500 ms appears as
        // 1.5.
        this.currentBlinkingFrequencyReading.setValue(frequencyMs/1000.0f);
        updateReadingsView();
    }

    private void updateReadingsView(){
        List<Reading> list = new ArrayList<Reading>(2);
        list.add(currentBlinkingFrequencyReading);
        list.add(newBlinkingFrequencyReading);

        // huds is null before the first build, so the readings are created once with rebuildViews.
        // Later calls, such as a GET reply arriving after the page is shown, refresh them with
        // updateViews.
        if (this.huds == null){
            rebuildViews(list, R.id.dialog_readings);
        } else {
            updateViews(list, R.id.dialog_readings);
        }
    }
}
