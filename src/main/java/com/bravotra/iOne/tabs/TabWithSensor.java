/*
 * Shows a sensor's readings as a vertical list of Hud views and tracks whether the sensor
 * connection is still healthy. The host activity is cast to PositionTab.ActivityWithPositionTab on
 * attach, and onResume and setUserVisibleHint pull the current sensor and accessory from it.
 * displayReadings builds one Hud per reading, or stores the list while no view exists. onRefresh
 * then updates those Huds in place by index and creates any that are missing. onPause drops the
 * displays array, so the next refresh rebuilds the list, and updateConnectionStatus finishes the
 * host activity after enough consecutive unsuccessful sensor results.
 */
package com.bravotra.iOne.tabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.accessories.ILinkAccessory;
import com.bravotra.iOne.activities.SensorOptions;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudBattery;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.controls.HudProgress;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.protocol.readings.BatteryReading;
import com.bravotra.iOne.protocol.readings.InertialNumericalReading;
import com.bravotra.iOne.protocol.readings.NumericalProgressReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.sensors.Sensor;

import java.util.List;

public abstract class TabWithSensor extends Fragment implements PositionTab {
    private static String TAG = "TabWithSensor";
    protected PositionTab.ActivityWithPositionTab parent;
    /**
     * Readings that arrived while getView() was null; a later call replaces the list rather than
     * merging into it.
     */
    protected List<Reading> pendingReadings;
    /**
     * One slot per reading at the same index as in the readings list; a slot stays null when no
     * Hud was made for that reading. A null array means onRefresh must rebuild the whole list.
     */
    protected Hud[] displays;
    protected LinearLayout.LayoutParams layoutParams;
    protected Sensor sensor;
    protected AbstractAccessory accessory;
    /**
     * Count of consecutive unsuccessful sensor results; it never rises above disconnectThreshold
     * and is reset on resume and on any success.
     */
    protected int unsuccessfulStreak;
    protected final int disconnectThreshold = 6;
    protected ISenseApplication application;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // ActivityWithPositionTab.
        this.parent = (PositionTab.ActivityWithPositionTab) context;
    }

    @Override
    public void setParent(PositionTab.ActivityWithPositionTab parent){
        this.parent = parent;
    }

    /**
     * The value is cast to int before display, so 12.7 with unit "mm" shows as "12 mm"; the full
     * reading is passed along with the progress.
     */
    protected static void applyProgressReading(HudProgress hud, NumericalProgressReading reading) {
        hud.setValue(((int)reading.getValue()) + " " + reading.getUnit());
        hud.setProgress(reading.getProgress(), reading);
    }

    protected static void applyNumericalReading(HudText hud, NumericalReading reading) {
        hud.setTitle(reading.getTitle());
        hud.setSubtitle(reading.getSubtitle());
        hud.setValue(String.format("%s %s", reading.getFormattedValue(), reading.getUnit()), reading);
        // Only inertial readings touch the stable status; for other numerical readings the Hud
        // keeps whatever status it already had.
        if (reading instanceof InertialNumericalReading) {
            switch (((InertialNumericalReading)reading).getStability()) {
                case NONE:
                    hud.clearStableStatus();
                    break;
                case STABLE:
                    hud.setStableStatus(true);
                    break;
                case UNSTABLE:
                    hud.setStableStatus(false);
                    break;
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Failures counted before the pause must not carry over toward a disconnect.
        unsuccessfulStreak = 0;
        Log.d(TAG, "setSensor(parent.getSensor)");
        setSensor(parent.getSensor());
        setAccessory(parent.getAccessory());
        // The sensor and accessory are set before the parent is told, so the parent sees an
        // up-to-date tab.
        parent.onTabResumed(this);
    }

    protected void displayReadings(List<Reading> readings) {
        if (getView() == null) {
            pendingReadings = readings;
            return;
        } else {
            LinearLayout contents = (LinearLayout) getView().findViewById(R.id.readings);
            // The array is sized to the whole list, and i advances for every reading, including
            // those that get no Hud, so displays[i] always pairs with readings.get(i) in
            // onRefresh.
            displays = new Hud[readings.size()];
            int i = 0;
            contents.removeAllViews();
            for (Reading reading : readings) {
                if (reading instanceof NumericalProgressReading) {
                    HudProgress hud = new HudProgress(contents.getContext());
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());
                    applyProgressReading(hud, (NumericalProgressReading)reading);
                    displays[i] = hud;
                } else if (reading instanceof NumericalReading) {
                    // A writeable reading gets an input Hud seeded with the raw value and its
                    // min/max range; it gets no unit, formatting or stability status.
                    if (reading.isWriteable()){
                        HudInputNumber hud = new HudInputNumber(contents.getContext());
                        hud.setTitle(reading.getTitle());
                        hud.setSubtitle(reading.getSubtitle());
                        hud.setValue(""+((NumericalReading)reading).getValue());
                        hud.setValuesRange(((NumericalReading)reading).getMinValue(),((NumericalReading)reading).getMaxValue());
                        displays[i] = hud;
                    }else{
                        HudText hud = new HudText(contents.getContext());
                        hud.setTitle(reading.getTitle());
                        hud.setSubtitle(reading.getSubtitle());
                        applyNumericalReading(hud, (NumericalReading)reading);
                        displays[i] = hud;
                    }
                } else if (reading instanceof BatteryReading) {
                    // A battery reading gets a Hud only for an ILinkAccessory; otherwise the slot
                    // keeps its default null and nothing is added.
                    if (parent.getAccessory() instanceof ILinkAccessory) {
                        HudBattery hud = new HudBattery(contents.getContext());
                        hud.setValue(((BatteryReading) reading).getValue());
                        displays[i] = hud;
                    }
                } else if (reading == null) {
                    displays[i] = null;
                } else {
                    throw new RuntimeException("Encountered a Reading of type " + reading + " and we don't know what to do with it. Crashing.");
                }
                if (displays[i] != null) {
                    contents.addView(displays[i], layoutParams);
                }
                i++;
            }
            // Fonts are applied once to the whole container after every Hud has been added.
            application.overrideFonts(contents);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(R.layout.fragment_readonly_tab, inflater, container, savedInstanceState);
    }

    /**
     * Lets a subclass supply its own layout; that layout must contain a LinearLayout with id
     * R.id.readings, because the display methods look it up.
     */
    public View onCreateView(int layout, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);
        application = (ISenseApplication) getActivity().getApplication();
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = (int)getResources().getDimension(R.dimen.button_margin);
        layoutParams.setMargins(margin, margin, margin, 0);
        if (pendingReadings != null) {
            displayReadings(pendingReadings);
            pendingReadings = null;
        }
        return rootView;
    }

    public void onRefresh(List<Reading> readings) {
        // displays is null before the first build and after onPause, so this case falls back to a
        // full rebuild.
        if (displays==null){
            Log.e("Tab with sensor","DISPLAYS NULL");
            displayReadings(readings);
        }
        else{
            LinearLayout contents = (LinearLayout) getView().findViewById(R.id.readings);
            int i = 0;
            // Iterates over the stored slots, not the new list, so readings must have at least
            // displays.length entries. Each cast assumes the reading at index i has the same kind
            // it had when the list was built.
            for (i = 0; i < displays.length; i++) {
                Reading reading = readings.get(i);
                if (reading instanceof NumericalProgressReading) {
                    HudProgress hud = (HudProgress)displays[i];
                    // A slot left null by the first build gets its Hud now, inserted at child
                    // position i.
                    if (hud == null) {
                        hud = new HudProgress(contents.getContext());
                        hud.setTitle(reading.getTitle());
                        hud.setSubtitle(reading.getSubtitle());
                        displays[i] = hud;
                        contents.addView(displays[i], i, layoutParams);
                        application.overrideFonts(hud);
                    }
                    applyProgressReading(hud, (NumericalProgressReading)reading);
                } else if (reading instanceof NumericalReading) {
                    if (reading.isWriteable()) {
                        HudInputNumber hud = (HudInputNumber)displays[i];
                        // An existing input Hud is not touched on refresh; only a newly created
                        // one receives the reading's value and range.
                        if (hud == null) {
                            hud = new HudInputNumber(contents.getContext());
                            hud.setTitle(reading.getTitle());
                            hud.setSubtitle(reading.getSubtitle());
                            hud.setValue(""+((NumericalReading)reading).getValue());
                            hud.setValuesRange(((NumericalReading)reading).getMinValue(),((NumericalReading)reading).getMaxValue());
                            displays[i] = hud;
                            contents.addView(displays[i], i, layoutParams);
                            application.overrideFonts(hud);
                        }
                    } else {
                        HudText hud = (HudText)displays[i];
                        if (hud == null) {
                            hud = new HudText(contents.getContext());
                            hud.setTitle(reading.getTitle());
                            hud.setSubtitle(reading.getSubtitle());
                            displays[i] = hud;
                            contents.addView(displays[i], i, layoutParams);
                            application.overrideFonts(hud);
                        }
                        applyNumericalReading(hud, (NumericalReading)reading);
                        // Text Huds alone also get the captured-reading notification on each
                        // refresh.
                        hud.setCapturedReadingNotification(reading.showCapturedReading());
                    }
                } else if (reading instanceof BatteryReading) {
                    // For any other accessory the battery reading is skipped and its slot stays
                    // null.
                    if (parent.getAccessory() instanceof ILinkAccessory) {
                        HudBattery hud = (HudBattery)displays[i];
                        if (hud == null) {
                            hud = new HudBattery(contents.getContext());
                            displays[i] = hud;
                            // Added without layoutParams, so this Hud gets default layout
                            // parameters rather than the margins used elsewhere.
                            contents.addView(hud, i);
                            application.overrideFonts(hud);
                        }
                        hud.setValue(((BatteryReading) reading).getValue());
                    }
                } else {
                    // Unlike displayReadings, a null reading also reaches this throw.
                    throw new RuntimeException("Encountered a reading of type " + reading + " and we don't know what to do with it. Crashing.");
                }
            }
        }
    }

    @Override
    public boolean isForcingTopmost() {
        // The tab asks to stay topmost only while a sensor is set and is not idle.
        return (sensor != null && !sensor.isIdle());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Refreshes the sensor and accessory only when the tab becomes visible; parent must
        // already be set by onAttach or setParent.
        if (isVisibleToUser) {
            Log.d(TAG, "Parent: " + parent);
            Log.d(TAG, "setUserVisibleHint Setsensor");
            Log.d(TAG, "Parent Sensor: " + (parent.getSensor() != null));
            setSensor(parent.getSensor());
            setAccessory(parent.getAccessory());
        }
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    public void setAccessory(AbstractAccessory accessory) {
        this.accessory = accessory;
    }

    @Override
    public void onPause(){
        super.onPause();
        // Forces the next onRefresh to rebuild every Hud through displayReadings.
        displays = null;
    }

    protected void updateConnectionStatus() {
        // Update the action bar state and handle accessory connection loss.
        if (sensor.isSuccessful()) {
            // Both branches show the same action bar state, writing while the sensor is busy and
            // connected otherwise. The only difference is that a nonzero streak is reset first.
            if (unsuccessfulStreak == 0) {
                if (isForcingTopmost()) {
                    application.showActionBarWriting(getActivity());
                } else {
                    application.showActionBarConnected(getActivity());
                }
            } else {
                unsuccessfulStreak = 0;
                if (isForcingTopmost()) {
                    application.showActionBarWriting(getActivity());
                } else {
                    application.showActionBarConnected(getActivity());
                }
            }
        } else {
            // With the threshold of 6, five failures raise the count to 5 and the sixth raises it
            // to 6 and triggers the disconnect. Later failures leave the count at 6 and trigger
            // again on each call.
            if (unsuccessfulStreak < disconnectThreshold) {
                Log.e(TAG, "UnsuccessfulStreak incremented");
                unsuccessfulStreak++;
            }
            if (unsuccessfulStreak >= disconnectThreshold) {
                Log.e(TAG, "UnsuccessfulStreak >= Disconnected treshold");
                // parent is cast to Activity to show the toast, return the disconnected result
                // code to the caller, and finish.
                Toast.makeText((Activity)parent, R.string.closed_connection, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                ((Activity)parent).setResult(SensorOptions.RETURN_ACTIVITY_SENSOR_DISCONNECTED_CODE, intent);
                ((Activity)parent).finish();
                // The action bar is switched to disconnected after the finish request.
                application.showActionBarDisconnected(getActivity());
            }
        }
    }
}
