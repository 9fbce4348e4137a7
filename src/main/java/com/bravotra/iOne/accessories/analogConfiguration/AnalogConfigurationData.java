/*
 * Holds the settings of one analog output channel (channel number, the values mapped to 4 mA and
 * 20 mA, unit index, alarm current, hold mode, flag sets and lock status) and turns them into
 * Reading objects. TextReading is used for display and NumericalReading for editable input.
 * getCurrentAlarmFlagSetReading expands each word in currentAlarmFlagSet into alarm names. It does
 * this by testing bits against the keys of M100Abstract.getAlarmSettingsMap and against every
 * entry of flagSet. flagSet starts null and is iterated there, so setFlagSet must be called before
 * that reading is built.
 */
package com.bravotra.iOne.accessories.analogConfiguration;

import android.util.Log;

import com.bravotra.iOne.accessories.M100Abstract;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.protocol.readings.TextListReading;
import com.bravotra.iOne.protocol.readings.TextReading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AnalogConfigurationData implements Serializable
{
    private int endpoint;
    private float lowScalingValue;
    private float highScalingValue;
    private int valueUnit;
    private byte numberOfSets;
    private byte alarmCurrentSelector;
    private ArrayList<Integer> flagSet;
    private byte holdModeSelector;
    private float holdFixedCurrent;
    /**
     * The current alarm fields start as zero and an empty list, so the alarm reading can be built
     * before any alarm data is stored; it then shows only "No active alarms".
     */
    private byte currentAlarmNumberOfSets = 0;
    private ArrayList<Integer> currentAlarmFlagSet = new ArrayList<Integer>();
    /**
     * Only compared against zero; any nonzero byte makes isEndpointLocked return true.
     */
    private byte lockStatus;

    public int getEndpoint()
    {
        return endpoint;
    }

    public Reading getEndpointReading()
    {
        return new TextReading(String.valueOf(endpoint), "AO Channel", "");
    }

    public void setEndpoint(int endpoint)
    {
        this.endpoint = endpoint;
    }

    public float getLowScalingValue()
    {
        return lowScalingValue;
    }

    public Reading getLowScalingValueReading()
    {
        return new TextReading(String.valueOf(lowScalingValue), "Value 4 mA", "");
    }

    public Reading getLowScalingValueInputReading()
    {
        return new NumericalReading(lowScalingValue, "Value 4 mA", "", "", true);
    }

    public void setLowScalingValue(float lowScalingValue)
    {
        this.lowScalingValue = lowScalingValue;
    }

    public float getHighScalingValue()
    {
        return highScalingValue;
    }

    public Reading getHighScalingValueReading()
    {
        return new TextReading(String.valueOf(highScalingValue), "Value 20 mA", "");
    }

    public Reading getHighScalingValueInputReading()
    {
        return new NumericalReading(highScalingValue, "Value 20 mA", "", "", true);
    }

    public void setHighScalingValue(float highScalingValue)
    {
        this.highScalingValue = highScalingValue;
    }

    public int getValueUnit()
    {
        return valueUnit;
    }

    public Reading getValueUnitReading()
    {
        // valueUnit is passed unchanged to get on the possible-units collection, so it must be a
        // key or index that collection accepts.
        return new TextReading(M100Abstract.getPossibleUnits().get(valueUnit), "Unit", "");
    }

    public void setValueUnit(int valueUnit)
    {
        this.valueUnit = valueUnit;
    }

    public byte getNumberOfSets()
    {
        return numberOfSets;
    }

    public void setNumberOfSets(byte numberOfSets)
    {
        this.numberOfSets = numberOfSets;
    }

    public byte getAlarmCurrentSelector()
    {
        return alarmCurrentSelector;
    }

    public Reading getAlarmCurrentSelectorReading()
    {
        String stringVal;
        // 0 shows 3.6 mA and 1 shows 22 mA. Every other value, including negative bytes, shows
        // Off.
        switch (alarmCurrentSelector) {
            case 0: {
                stringVal = "3.6 mA";
                break;
            }
            case 1: {
                stringVal = "22 mA";
                break;
            }
            default: {
                stringVal = "Off";
                break;
            }
        }
        return new TextReading(stringVal, "Alarm Current", "");
    }

    public void setAlarmCurrentSelector(byte alarmCurrentSelector)
    {
        this.alarmCurrentSelector = alarmCurrentSelector;
    }

    public ArrayList<Integer> getFlagSet()
    {
        return flagSet;
    }

    public void setFlagSet(ArrayList<Integer> flagSet)
    {
        this.flagSet = flagSet;
    }

    public byte getHoldModeSelector()
    {
        return holdModeSelector;
    }

    public Reading getHoldModeSelectorReading()
    {
        String stringVal;
        // 0 shows last reading, 1 fixed current and 2 alarm current; anything else, for example 3
        // or -1, shows Off.
        switch (holdModeSelector) {
            case 0: { stringVal = "Last reading";   break;}
            case 1: { stringVal = "Fixed current"; break;}
            case 2: { stringVal = "Alarm current";   break;}
            default:{ stringVal = "Off";            break;}
        }
        return new TextReading(stringVal, "Hold mode", "");
    }

    public void setHoldModeSelector(byte holdModeSelector)
    {
        this.holdModeSelector = holdModeSelector;
    }

    public float getHoldFixedCurrent()
    {
        return holdFixedCurrent;
    }

    public Reading getHoldFixedCurrentInputReading()
    {
        // Unlike the scaling inputs, this reading passes the two extra values 4.0F and 22.0F.
        return new NumericalReading(holdFixedCurrent, "Fixed current", "", "", true, 4.0F, 22.0F);
    }

    public void setHoldFixedCurrent(float holdFixedCurrent)
    {
        this.holdFixedCurrent = holdFixedCurrent;
    }

    public byte getCurrentAlarmNumberOfSets()
    {
        return currentAlarmNumberOfSets;
    }

    public void setCurrentAlarmNumberOfSets(byte currentAlarmNumberOfSets)
    {
        this.currentAlarmNumberOfSets = currentAlarmNumberOfSets;
    }

    /**
     * Returns the live list, and this class has no setter for it, so entries are added through the
     * returned reference.
     */
    public ArrayList<Integer> getCurrentAlarmFlagSet()
    {
        return currentAlarmFlagSet;
    }

    /**
     * Assigns a new list instead of clearing the old one, so a list obtained earlier from
     * getCurrentAlarmFlagSet keeps its entries.
     */
    public void resetCurrentAlarmFlagSet()
    {
        currentAlarmFlagSet = new ArrayList<Integer>();
    }

    public TextListReading getCurrentAlarmFlagSetReading()
    {
        ArrayList<String> currentAlarmFlagSetStringList = new ArrayList<String>();
        // Each flag word adds zero or more names, in word order; duplicates across words are kept.
        for (int i = 0; i < this.currentAlarmFlagSet.size(); i++)
        {
            currentAlarmFlagSetStringList.addAll(generateContentForFlag(this.currentAlarmFlagSet.get(i)));
        }

        Log.d("Analog conf data", "Content size: " + currentAlarmFlagSetStringList.size());

        // A placeholder keeps the list from being empty when no bit matched.
        if (currentAlarmFlagSetStringList.size() == 0)
        {
            currentAlarmFlagSetStringList.add("No active alarms");
        }

        return new TextListReading(currentAlarmFlagSetStringList, "Active Alarms", "");
    }

    private ArrayList<String> generateContentForFlag(Integer currentAlarmFlagSetIntValue)
    {
        ArrayList<String> values = new ArrayList<String>();
        HashMap<Integer, String> map = M100Abstract.getAlarmSettingsMap();
        // The keys are sorted so that, within one flag word, names come out in ascending key order
        // rather than in HashMap order.
        Object[] keys = map.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            if (key instanceof Integer) {
                // if currentAlarmFlagSetIntValue bitwise AND key AND 0xffffff != 0
                if ((currentAlarmFlagSetIntValue & ((Integer)key) & 0x000FFFFFF) != 0) {
                    // for all alarm flags:
                    for (Integer i:flagSet) {
                        // check if the flag shares a bit with the key
                        if ((i & ((Integer)key) & 0x000FFFFFF) != 0) {
                            String value = map.get(key);
                            Log.e("FLAG", "FLAG TRUE: " + currentAlarmFlagSetIntValue + " FOR KEY: " + key + " WITH NAME: " + value);
                            // The name is added once for each flagSet entry sharing a bit with the
                            // key, so two overlapping entries list the same alarm twice.
                            values.add(value);
                        }
                    }
                }

            }
        }
        return values;
    }

    public void setLockStatus(byte lockStatus)
    {
        this.lockStatus = lockStatus;
    }

    /**
     * Any nonzero lockStatus counts as locked.
     */
    public boolean isEndpointLocked()
    {
        return lockStatus != 0;
    }
}
