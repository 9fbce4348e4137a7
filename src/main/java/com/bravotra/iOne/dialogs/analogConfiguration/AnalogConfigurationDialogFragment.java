/*
 * Runs the analog configuration wizard for an M100 accessory and swaps the page it shows as the
 * accessory's analog configuration state moves through GET_DATA, GOT_DATA, SET_DATA and FINISHED.
 * onStart starts the configuration and renders the current state. The content pages then call
 * startEndpointModify, firstModifyStepCompleted and secondModifyStepCompleted, which lead the user
 * through two edit pages and hand the edited data to the accessory. dismiss ends the configuration
 * and drops the change subscription. Each method casts the accessory field to M100Abstract, so it
 * must be one.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.util.Log;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;
import com.bravotra.iOne.dialogs.WaitForDataFragmentContent;
import com.bravotra.iOne.dialogs.WizardDialogFragmentForAccessory;

public class AnalogConfigurationDialogFragment extends WizardDialogFragmentForAccessory {

    private static String TAG = "AnalogConfigurationDialogFragment";

    @Override
    public void onStart() {
        super.onStart();
        Log.d( TAG, "onStart");
        // A restarted dialog keeps its page; starting the configuration again would drop it.
        if (content != null) return;
        setTitle( getResources().getString(R.string.analog_configuration_wizard_title));
        ((M100Abstract)accessory).startAnalogConfiguration();
        // Rendering right after the start shows whatever state the accessory reports now;
        // GET_DATA, for example, gives the waiting page.
        onStatusChanged();
    }

    @Override
    public void dismiss(){
        ((M100Abstract)accessory).endAnalogDataConfiguration();
        accessory.unregisterToChangeEvent( this );
        super.dismiss();
    }

    @Override
    /*
     * This function will be called if the status of the accessory changes and it has to update
     * the UI accordingly;
     */
    public void onStatusChanged() {
        Log.d( TAG, "On Status Changed");

        // The four states are tested in turn, and any other state leaves the page unchanged. The
        // reading phase counts its bullets out of 2 and the modify phase out of 3.
        if (((M100Abstract) accessory).getStateAnalogConfiguration() == M100Abstract.StateAnalogConfiguration.GET_DATA) {
            setContent(new WaitForDataFragmentContent());
            setBulletStatus(1, 2);
            setStatusMessage(getString(R.string.analog_configuration_getting_data));
        } else {

          if (((M100Abstract) accessory).getStateAnalogConfiguration() == M100Abstract.StateAnalogConfiguration.GOT_DATA) {
            AnalogConfigurationMainView mainView = new AnalogConfigurationMainView();
            mainView.setData(((M100Abstract) accessory).getAnalogEndpointsData());
            setContent(mainView);
            setBulletStatus( 2, 2);
            setStatusMessage(getString(R.string.analog_configuration_got_data));
          }else {
              // SET_DATA only changes the status message, so the page already shown stays until
              // FINISHED replaces it with the last step.
              if( ((M100Abstract) accessory).getStateAnalogConfiguration() == M100Abstract.StateAnalogConfiguration.SET_DATA){
                 setStatusMessage( getString( R.string.analog_configuration_set_data ) );
              }
              else{
                  if( ((M100Abstract) accessory).getStateAnalogConfiguration() == M100Abstract.StateAnalogConfiguration.FINISHED){
                      setContent( new AnalogConfigurationModifyLastStep() );
                      setStatusMessage("");
                      setBulletStatus( 3, 3);
                  }
              }
          }
        }
    }

    /**
     * endpointIndex picks the data to edit; endpointNumber only labels the title, so 2 gives the
     * wizard title followed by " OUTPUT 2".
     */
    public void startEndpointModify( int endpointIndex, int endpointNumber ) {
        Log.d(TAG, "start Endpoint Modify");
        AnalogConfigurationModifyFirstStep modifyStep = new AnalogConfigurationModifyFirstStep();
        modifyStep.setAccessory((M100Abstract) accessory);
        modifyStep.setData(((M100Abstract)accessory).getAnalogDataForEndpoint(endpointIndex));
        Log.d(TAG, "start Endpoint Modify / replace content");
        setContent(modifyStep);
        setTitle( getResources().getString(R.string.analog_configuration_wizard_title) + " OUTPUT " + endpointNumber);
        setStatusMessage( getResources().getString(R.string.analog_configuration_modify_status_message));
        setBulletStatus(1, 3);
    }

    /**
     * The data edited on the first page goes on to the second page, and the bullets advance to 2
     * of 3.
     */
    public void firstModifyStepCompleted( AnalogConfigurationData data ){
        AnalogConfigurationModifySecondStep modifyStep = new AnalogConfigurationModifySecondStep();
        modifyStep.setAccessory((M100Abstract) accessory);
        modifyStep.setData(data);
        setContent(modifyStep);
        setBulletStatus(2, 3);
    }

    /**
     * No page changes here; the next page appears when onStatusChanged sees SET_DATA or FINISHED.
     */
    public void secondModifyStepCompleted( AnalogConfigurationData data ){
        ((M100Abstract)accessory).startAnalogSetData( data );
    }
}
