/*
 * Second edit page for an output: alarm current and the set of alarm settings. onStart builds the
 * alarm current spinner and one check box per possible alarm setting, each box checked from the
 * data's flag set. commitValues maps the selected label back to its key and packs the checked
 * settings into one flag word. It then passes the data to the dialog's secondModifyStepCompleted,
 * which starts the write to the accessory.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bravotra.iOne.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AnalogConfigurationModifySecondStep extends AnalogConfigurationModifyStep {

    private static String TAG = "Analog modify";

    private Spinner selectAlarmCurrentSpinner;
    private LinearLayout cbAlarmSettings;

    @Override
    public void onStart() {
        super.onStart();

        // Built on the first start only: a restarted step keeps the user's choices and adds no
        // second set of check boxes.
        if (selectAlarmCurrentSpinner == null) {
            selectAlarmCurrentSpinner = ( Spinner) getView().findViewById( R.id.select_alarm_current_spinner );
            setupSpinner(selectAlarmCurrentSpinner);

            cbAlarmSettings = (LinearLayout) getView().findViewById(R.id.choose_alarm_settings_check_boxes);

            updateView();
        }

        Dialog dialog = ((AnalogConfigurationDialogFragment) getParentFragment()).getDialog();
        if( dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_analog_configuration_second_step, container, false);
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int) getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins( margin, margin, margin, margin );
        return view;
    }

    @Override
    protected void commitValues() {
        super.commitValues();
        if( !valid ) return;

        nextButton.setEnabled(false);

        // Reverse lookup as in the first step: no label match leaves 0, and repeated labels give
        // the last match in iteration order.
        HashMap<Byte, String> possibleAlarmCurrents = accessory.getPossibleAlarmCurrents();
        Byte alarmCurrent = 0;
        for( HashMap.Entry<Byte, String> pAlC: possibleAlarmCurrents.entrySet() )
        {
            if( pAlC.getValue().equals( selectAlarmCurrentSpinner.getSelectedItem() ) ) {
                alarmCurrent = pAlC.getKey();
            }
        }
        Log.e( TAG, "Alarm current value: " + alarmCurrent );
        Log.e(TAG, "Alarm current selected text: " + selectAlarmCurrentSpinner.getSelectedItem());
        data.setAlarmCurrentSelector( alarmCurrent );

        HashMap<Integer, String> possibleAlarmSettings = accessory.getPossibleAlarmSettings();
        ArrayList<String> checkedItems = new ArrayList<>();
        ArrayList<Integer> checkedKeys = new ArrayList<>();

        // Only CheckBox children count, and each checked box is recorded by its label text, not by
        // key.
        for (int i = 0; i < cbAlarmSettings.getChildCount(); i++) {
            View v = cbAlarmSettings.getChildAt(i);
            if (v instanceof CheckBox) {
                CheckBox cb = (CheckBox) v;
                if( cb.isChecked() ){
                    checkedItems.add(cb.getText().toString());
                }
            }
        }

        // The word starts with this constant in its top byte, and each checked setting's key is
        // ORed in; with keys 0x01 and 0x04 checked the result is 0x01000005. Settings are matched
        // by label, so two settings that share a label are set together.
        Integer flagSetValue = 0x01000000;

        for( HashMap.Entry<Integer, String> pAlS: possibleAlarmSettings.entrySet() )
        {
            if( checkedItems.contains(pAlS.getValue())) {
                   flagSetValue = flagSetValue | pAlS.getKey();
            }
        }

        Log.e("ANALOG CONFIG SET", "FINAL FLAGSET: " + flagSetValue);

        // The list always holds this single word, so the number of sets stored below is always 1.
        checkedKeys.add( flagSetValue );

        data.setFlagSet( checkedKeys );

        byte numSets = (byte) checkedKeys.size();

        data.setNumberOfSets( numSets );

        for( Integer ckey : checkedKeys )
        {
            Log.e(TAG, "CheckedAlarmKey: " + ckey);
        }

        ((AnalogConfigurationDialogFragment)getParentFragment()).secondModifyStepCompleted( data);
    }

    private void updateView()
    {
        populateSpinner(selectAlarmCurrentSpinner, accessory.getPossibleAlarmCurrents(), data.getAlarmCurrentSelector());
        updateAlarmSettingsCheckBoxes();
    }

    private void updateAlarmSettingsCheckBoxes()
    {
        HashMap<Integer, String> possibleAlarmSettings = accessory.getPossibleAlarmSettings();
        ArrayList<Integer> checkedKeys = data.getFlagSet();
        Object[] keys = possibleAlarmSettings.keySet().toArray();
        // Sorting puts the boxes in ascending key order, whatever order the map iterates in.
        Arrays.sort(keys);

        int elementcount = 0;

        for( Object key : keys )
        {
            CheckBox cb = new CheckBox( getActivity() );
            cb.setText( possibleAlarmSettings.get( key ));
            cb.setChecked( false );
            for( Integer flagSet: checkedKeys ) {
                // Only the low 24 bits are compared, so the constant top byte written by
                // commitValues never checks a box. For flag word 0x01000005 and key 0x04, 0x05 &
                // 0x04 is 4, so that box is checked.
                if ((key instanceof Integer) && ((flagSet & ((Integer) key) & 0x00FFFFFF) != 0 )) {
                    Log.e( "FLAG", "FLAG TRUE: " + flagSet + " FOR KEY: " + key );
                    cb.setChecked(true);
                }
            }
            // The running index puts the boxes, in sorted order, in front of any children the
            // container already has.
            cbAlarmSettings.addView( cb, elementcount, cbAlarmSettings.getLayoutParams() );
            elementcount++;
        }
    }

}
