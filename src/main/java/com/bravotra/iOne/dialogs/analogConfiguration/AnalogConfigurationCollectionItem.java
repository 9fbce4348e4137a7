/*
 * Shows one output's readings on a pager page with Modify and Cancel buttons, and passes button
 * presses up to the enclosing AnalogConfigurationMainView. The adapter must call setData and
 * setPosition before the page starts, because onStart reads the data at once. Modify passes the
 * data's endpoint and the one-based page number upward. Cancel closes the whole dialog.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;
import com.bravotra.iOne.controls.ButtonText;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnalogConfigurationCollectionItem extends WizardDialogFragmentContent {

    private AnalogConfigurationData data;
    private ButtonText cancelButton, modifyButton;
    /**
     * One-based output number set by the adapter; it is passed on as the endpoint number shown in
     * the modify title.
     */
    private int position;

   public void setData( AnalogConfigurationData data){
       this.data = data;
   }

    public void setPosition( int position){
        this.position = position;
    }

    @Override
    public void onStart() {
        super.onStart();
        modifyButton = (ButtonText) getView().findViewById(R.id.modify_button);
        // A locked endpoint gets no click listener, so its button can only show "Locked" and never
        // starts a modification.
        if( data.isEndpointLocked()){
            modifyButton.setEnabled(false);
            modifyButton.setText("Locked");
        }else{
            modifyButton.setEnabled(true);
            modifyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    modifyButtonClicked();
                }
            });
        }

        cancelButton = (ButtonText) getView().findViewById(R.id.cancel_button);
        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelButtonClicked();
            }
        });

        updateReadingsView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_collection_object, container, false);
        // The inherited layoutParams is set here because onCreateView runs before onStart, where
        // the reading views are built.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin,margin,margin,margin);
        return view;
    }

    private void updateReadingsView() {

        // The six readings go in a fixed order, and the same list serves both the first build and
        // later refreshes.
        List<Reading> readings= new ArrayList<>(Arrays.asList(data.getValueUnitReading(),
                data.getLowScalingValueReading(),
                data.getHighScalingValueReading(),
                data.getHoldModeSelectorReading(),
                data.getAlarmCurrentSelectorReading(),
                data.getCurrentAlarmFlagSetReading()));

        // A null huds array means no reading views exist yet, so they are built; otherwise the
        // existing ones are refreshed in place.
        if (huds == null) {
            rebuildViews(readings, R.id.dialog_readings);
        } else {
            updateViews(readings, R.id.dialog_readings);
        }
    }

    /**
     * The cast requires the parent fragment to be AnalogConfigurationMainView, which holds when
     * the page comes from that view's child fragment manager. Both buttons are disabled first, so
     * another press cannot fire while the dialog swaps its content.
     */
    private void modifyButtonClicked(){
        cancelButton.setEnabled( false );
        modifyButton.setEnabled( false );
        ((AnalogConfigurationMainView)getParentFragment()).modifyEndpoint( data.getEndpoint(), position );
    }

    private void cancelButtonClicked(){
        closeDialog();
    }

    private void closeDialog() {
        cancelButton.setEnabled( false );
        modifyButton.setEnabled( false );
        ((AnalogConfigurationMainView)getParentFragment()).dismissDialog();
    }

}
