/*
 * First edit page for an output: unit, low and high scaling values, hold mode and hold fixed
 * current. onStart builds the spinners and input displays once, from the accessory's option maps
 * and the data. commitValues waits for the base step's validation, maps each spinner's selected
 * text back to its key and reads the numeric inputs. It then writes all of these into the data and
 * passes the data to the dialog's firstModifyStepCompleted. setAccessory and setData must be
 * called before the page starts.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.protocol.readings.Reading;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AnalogConfigurationModifyFirstStep extends AnalogConfigurationModifyStep {

    private static String TAG = "Analog modify";

    /**
     * Filled by updateView; commitValues reads these arrays by index in the order the readings
     * were listed there.
     */
    private Hud[] unitValueReadingsDisplays, holdModeReadingsDisplays;

    private Spinner selectUnitSpinner,
                    selectHoldModeSpinner;

    @Override
    public void onStart() {
        super.onStart();
        Log.d( TAG, "Analog Configuration First Step onStart");

        // Built on the first start only, so a restarted step keeps what the user entered.
        if (selectUnitSpinner == null) {
            selectUnitSpinner = (Spinner) getView().findViewById(R.id.select_unit_spinner);
            setupSpinner(selectUnitSpinner);
            selectHoldModeSpinner = (Spinner) getView().findViewById(R.id.select_hold_mode_spinner);
            setupSpinner(selectHoldModeSpinner);
            updateView();
        }
        // Runs on every start and sizes the dialog window to full width and content height; with
        // no dialog, only an error is logged.
        Dialog  dialog = ((AnalogConfigurationDialogFragment) getParentFragment()).getDialog();
        if( dialog != null) {
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        else Log.e(TAG, "Dialog is null");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_analog_configuration_first_step, container, false);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, margin);
        return view;
    }

    @Override
    protected void commitValues() {
        super.commitValues();
        if( !valid) return;

        nextButton.setEnabled( false );

        // Reverse lookup from the selected label to its key. With no matching label the unit stays
        // 0; if labels repeat, the last match in the map's iteration order wins.
        HashMap<Integer, String> possibleUnits = accessory.getPossibleUnitsForCurrentSensor();
        Integer unitValue = 0;
        for( HashMap.Entry<Integer, String> unit: possibleUnits.entrySet() )
        {
            if( unit.getValue().equals( selectUnitSpinner.getSelectedItem() ) ) {
                unitValue = unit.getKey();
            }
        }
        Log.e( TAG, "Unit Value: " + unitValue );
        Log.e( TAG, "Unit selected text: " + selectUnitSpinner.getSelectedItem() );
        data.setValueUnit( unitValue );

        // Index 0 is the low scaling input and index 1 the high one, following the list order in
        // updateView, so reordering that list swaps the two values. The cast requires these
        // displays to be HudInputNumber.
        Float lowScalingValue = Float.valueOf(((HudInputNumber)unitValueReadingsDisplays[0]).getValue());
        data.setLowScalingValue(lowScalingValue);
        Log.e( TAG, "Low scaling value: " + lowScalingValue );

        Float highScalingValue = Float.valueOf(((HudInputNumber)unitValueReadingsDisplays[1]).getValue());
        data.setHighScalingValue( highScalingValue );
        Log.e( TAG, "High scaling value: " + highScalingValue );

        // Same reverse lookup as for units, but with Byte keys; no match leaves the hold mode at
        // 0.
        HashMap<Byte, String> possibleHoldModes = accessory.getPossibleHoldModes();
        Byte holdMode = 0;
        for( HashMap.Entry<Byte, String> hMode: possibleHoldModes.entrySet() )
        {
            if( hMode.getValue().equals( selectHoldModeSpinner.getSelectedItem() ) ) {
                holdMode = hMode.getKey();
            }
        }
        Log.e( TAG, "Hold mode value: " + holdMode );
        Log.e( TAG, "Hold mode selected text: " + selectHoldModeSpinner.getSelectedItem() );
        data.setHoldModeSelector( holdMode );

        // The hold mode group holds one display, the fixed current input, so index 0 is the only
        // entry.
        Float fixedCurrent = Float.valueOf(((HudInputNumber)holdModeReadingsDisplays[0]).getValue());
        data.setHoldFixedCurrent( fixedCurrent );
        Log.e( TAG, "Fixed current: " + fixedCurrent );

        ((AnalogConfigurationDialogFragment)getParentFragment()).firstModifyStepCompleted( data );
    }

    private void updateView()
    {
        // The current keys box to each map's key type: Integer for units, Byte for hold modes.
        populateSpinner( selectUnitSpinner, accessory.getPossibleUnitsForCurrentSensor(), data.getValueUnit());
        populateSpinner( selectHoldModeSpinner, accessory.getPossibleHoldModes(), data.getHoldModeSelector());

        // The order here fixes the indexes commitValues reads: low scaling first, then high
        // scaling.
        ArrayList<Reading> unitValueReadings = new ArrayList<> ( Arrays.asList( data.getLowScalingValueInputReading(),
                data.getHighScalingValueInputReading()) );

        ArrayList<Reading> holdModeReadings = new ArrayList<> ( Arrays.asList( data.getHoldFixedCurrentInputReading()) );

        unitValueReadingsDisplays = new Hud[unitValueReadings.size()];
        holdModeReadingsDisplays = new Hud[holdModeReadings.size()];

        bindReadings( unitValueReadings, R.id.unit_value_readings, unitValueReadingsDisplays );
        bindReadings( holdModeReadings, R.id.fixed_current_readings, holdModeReadingsDisplays );

        // huds joins both groups with unit values first: two scaling inputs and one fixed current
        // input give three entries, and the fixed current sits at index 2.
        huds = new Hud[unitValueReadingsDisplays.length + holdModeReadingsDisplays.length];

        System.arraycopy( unitValueReadingsDisplays, 0, huds, 0, unitValueReadingsDisplays.length);
        System.arraycopy( holdModeReadingsDisplays, 0, huds, unitValueReadingsDisplays.length, holdModeReadingsDisplays.length );
    }

}
