/*
 * Wizard dialog for changing the blinking frequency. It shows a first page, asks the host activity
 * for the current value, and moves to a done page when the device confirms a change. The host
 * activity is the listener, cast in onAttach, and it sends the read and write requests. Replies
 * come back through receivedM133Response: a GET result fills the first page's reading and a SET
 * result advances to the second page. Frequencies are passed in milliseconds.
 */
package com.bravotra.iOne.dialogs.oDOChangeBlinking;

import android.app.Activity;
import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.dialogs.WizardDialogFragment;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.m400Commands.M133;

public class ODOChangeBlinkingDialogFragment extends WizardDialogFragment {


    ChangeBlinkingDialogListener listener;
    boolean blinkRequested = false;

    @Override
    public void onStart() {
        super.onStart();

        Log.d("Change Blink Dialog", "onStart");
        // A restarted dialog keeps its page and the value it has read.
        if (content != null) return;

        setTitle(getResources().getString(R.string.change_blinking_frequency));
        setContent(new ODOChangeBlinkingFirstStepContent());
        setBulletStatus(1,2);

        // With a listener attached, the first pass requests the current frequency and sets
        // blinkRequested, so the request goes out once.
        while (!this.blinkRequested) {
            if (listener != null) {
                listener.requestBlinkFrequency();
                this.blinkRequested = true;
            } else {
                try {
                    wait(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public interface ChangeBlinkingDialogListener{
        public void requestBlinkFrequency();
        public void setBlinkFrequency(float sampleTime);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // An activity that does not implement ChangeBlinkingDialogListener fails here with a
            // message naming the interface, instead of failing later on the first listener call.
            listener = (ChangeBlinkingDialogListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement ChangeBlinkingDialogListener");
        }
    }


    /**
     * The reading is delivered only while the first page is shown; a GET reply that arrives after
     * the switch to the second page is dropped.
     */
    private void setBlinkingFrequency(float frequencyMs){
        if (content instanceof  ODOChangeBlinkingFirstStepContent){
            ((ODOChangeBlinkingFirstStepContent)content).updateBlinkingFrequencyReading(frequencyMs);
        }
    }

    public void proceedWithChangingBlinkingFrequency(float frequencyMs) {
        listener.setBlinkFrequency(frequencyMs);
        // The bullets stay at page 1 of 2 until the SET reply arrives and changeBlinkingFinished
        // advances them.
        setBulletStatus(1,2);
    }


    private void changeBlinkingFinished (){
        setContent(new ODOChangeBlinkingSecondStepContent());
        setBulletStatus(2, 2);
    }

    public void receivedM133Response(M133 command) {
        if (command.getType() == M400Command.Type.GET){
            setBlinkingFrequency(command.getSampleTimeMs());
        } else if (command.getType() == M400Command.Type.SET){
            changeBlinkingFinished();
        }
    }
}
