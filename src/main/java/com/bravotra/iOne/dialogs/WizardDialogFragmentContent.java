package com.bravotra.iOne.dialogs;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.bravotra.iOne.R;
import com.bravotra.iOne.controls.Hud;
import com.bravotra.iOne.controls.HudInputNumber;
import com.bravotra.iOne.controls.HudInputText;
import com.bravotra.iOne.controls.HudListText;
import com.bravotra.iOne.controls.HudProgress;
import com.bravotra.iOne.controls.HudText;
import com.bravotra.iOne.protocol.readings.NumericalProgressReading;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;
import com.bravotra.iOne.protocol.readings.TextInputReading;
import com.bravotra.iOne.protocol.readings.TextListReading;
import com.bravotra.iOne.protocol.readings.TextReading;
import com.bravotra.iOne.sensors.Sensor;

import java.util.List;

/**
 * This represents a general Content for a WizardDialogFragment, this also marks the base for
 * automatic content creation for all sensors
 */
public class WizardDialogFragmentContent extends Fragment {

    /**
     * Set through setSensor; loadCalibrationReadings reads the readings from it, so it must be set
     * before that call.
     */
    protected Sensor sensor;

    /**
     * Shared by every hud added to the container. It is never assigned here, so a subclass sets it
     * in onCreateView before any hud is built.
     */
    protected LinearLayout.LayoutParams layoutParams;

    /**
     * One slot per reading: huds[i] belongs to readings.get(i). A null slot means no view exists
     * for that reading. The array stays null until rebuildViews runs.
     */
    protected Hud[] huds;

    public WizardDialogFragmentContent() {

    }
    @Override
    public void onStart() {
        super.onStart();
        Log.d("CAL WIZARD", "REFRESH");
        // Refreshing on every start makes a restarted fragment show the current state instead of
        // the one it had when it stopped.
        refresh();
    }
    /**
     * Called when we need to refresh the View (i.e. after changing state)
     */
    public void refresh() {

    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }
    public Sensor getSensor() {
        return sensor;
    }

    /**
     * for automatic creation of views for calibration dialogs; creates missing views and
     * updates the existing ones with the given readings
     */
    protected void updateViews(List<Reading> readings, int readingsContainerResource)
            throws RuntimeException
    {
        // The view is null before onCreateView and after it is destroyed. In that case nothing is
        // built or updated.
        View view = getView();

        if (view == null)
        {
            return;
        }

        LinearLayout container = (LinearLayout) view.findViewById(readingsContainerResource);

        // The loop runs over huds.length, not the readings size. huds must already exist (from
        // rebuildViews), readings must have at least as many entries as huds, and any extra
        // readings are ignored.
        for (int i=0; i<huds.length; i++)
        {
            Reading reading = readings.get(i);
            if(reading instanceof NumericalProgressReading)
            {
                // The cast assumes slot i holds the hud type built for this reading's type. A
                // reading whose type changed at position i throws ClassCastException here.
                HudProgress hud = (HudProgress)huds[i];

                if(hud == null)
                {

                    hud = new HudProgress(container.getContext());
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    huds[i] = hud;
                    // Inserting at index i keeps the on-screen order the same as the reading
                    // order.
                    container.addView(huds[i], i, layoutParams);
                }

                bindProgress(hud, (NumericalProgressReading) reading);
            }
            else if(reading instanceof NumericalReading)
            {
                // An existing input hud is not updated, so text the user has typed is not replaced
                // by the sensor value on each update.
                if(reading.isWriteable()) {
                    HudInputNumber hud = (HudInputNumber)huds[i];

                    if(hud == null)
                    {
                        hud = new HudInputNumber(container.getContext(), R.layout.hud_input_calibration_dialog);
                        hud.setTitle(reading.getTitle());
                        hud.setSubtitle(reading.getSubtitle());

                        NumericalReading numericalReading = (NumericalReading)reading;

                        // String concatenation of the float, e.g. 400f gives "400.0".
                        hud.setValue("" + numericalReading.getValue());
                        hud.setValuesRange(numericalReading.getMinValue(), numericalReading.getMaxValue());

                        huds[i] = hud;
                        container.addView(huds[i], i, layoutParams);
                    }


                }
                else
                {
                    HudText hud = (HudText)huds[i];

                    if (hud == null)
                    {

                        hud = new HudText(container.getContext(), R.layout.hud_text_calibration_dialog);
                        hud.setTitle(reading.getTitle());
                        hud.setSubtitle(reading.getSubtitle());

                        huds[i] = hud;
                        container.addView(huds[i], i, layoutParams);
                    }
                    bindNumericalText(hud, (NumericalReading) reading);
                }
            }
            else if(reading instanceof TextReading)
            {
                HudText hud = (HudText)huds[i];

                if (hud == null)
                {

                    hud = new HudText(container.getContext(), R.layout.hud_text_calibration_dialog);
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    huds[i] = hud;
                    container.addView(huds[i], i, layoutParams);
                }
                bindText(hud,(TextReading) reading);
            }
            else if(reading instanceof TextInputReading)
            {
                // In this case and the list case below, a hud is created only for an empty slot;
                // an existing input keeps the user's text and an existing list its entries.
                HudInputText hud = (HudInputText)huds[i];

                if (hud == null)
                {
                    hud = new HudInputText(container.getContext());
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    hud.setValue(((TextInputReading) reading).getValue());


                    huds[i] = hud;
                    container.addView(huds[i], i, layoutParams);
                }
            }

            else if(reading instanceof TextListReading)
            {
                HudListText hud = (HudListText)huds[i];

                if (hud == null)
                {
                    hud = new HudListText(container.getContext());
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    hud.setValues(((TextListReading) reading).getValues());

                    huds[i] = hud;
                    container.addView(huds[i], i, layoutParams);
                }
            }
            else if(reading != null)
            {
                // A null reading has no hud, as in rebuildViews, and is skipped.
                throw new RuntimeException(
                        "Encountered a reading of type " + reading + " and we don't know what to do with it. Crashing."
                );
            }

        }
    }

    /**
     * for automatic creation of views for calibration dialogs
     */
    protected void rebuildViews(List<Reading> readings, int readingsContainerResource)
    {

        // getView() is not checked here, so this may only be called while the view exists.
        LinearLayout container = (LinearLayout) getView().findViewById(readingsContainerResource);

        // We may resize
        huds = new Hud[readings.size()];

        // Clear any previous readings
        container.removeAllViews();

        // i advances for every reading, including null ones, so huds[i] stays aligned with
        // readings.get(i).
        int i = 0;

        for(Reading reading : readings) {

            if(reading instanceof NumericalProgressReading) {
                HudProgress hud = new HudProgress(container.getContext());
                hud.setTitle(reading.getTitle());
                hud.setSubtitle(reading.getSubtitle());

                bindProgress(hud, (NumericalProgressReading) reading);
                huds[i] = hud;
            }
            else if(reading instanceof NumericalReading)
            {
                if(reading.isWriteable()) {

                    HudInputNumber hud = new HudInputNumber(container.getContext(), R.layout.hud_input_calibration_dialog);
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    NumericalReading numericalReading = (NumericalReading)reading;

                    hud.setValue("" + numericalReading.getValue());
                    hud.setValuesRange(numericalReading.getMinValue(), numericalReading.getMaxValue());

                    huds[i] = hud;

                }
                else
                {

                    HudText hud = new HudText(container.getContext(), R.layout.hud_text_calibration_dialog);
                    hud.setTitle(reading.getTitle());
                    hud.setSubtitle(reading.getSubtitle());

                    bindNumericalText(hud, (NumericalReading) reading);
                    huds[i] = hud;
                }
            }
            else if(reading instanceof TextInputReading)
            {
                HudInputText hud = new HudInputText(container.getContext());
                hud.setTitle(reading.getTitle());
                hud.setSubtitle(reading.getSubtitle());

                hud.setValue(((TextInputReading) reading).getValue());

                huds[i] = hud;
            }
            else if(reading instanceof TextReading)
            {
                HudText hud = new HudText(container.getContext(), R.layout.hud_text_calibration_dialog);
                hud.setTitle(reading.getTitle());
                hud.setSubtitle(reading.getSubtitle());

                bindText(hud,(TextReading) reading);
                huds[i] = hud;
            }
            else if(reading instanceof TextListReading)
            {
                HudListText hud = new HudListText(container.getContext());
                hud.setTitle(reading.getTitle());
                hud.setSubtitle(reading.getSubtitle());

                hud.setValues(((TextListReading) reading).getValues());

                huds[i] = hud;
            }
            else
            {
                // A null reading leaves its slot empty and adds no view. Any other unknown type
                // stops the build.
                if(reading != null)
                {
                    throw new RuntimeException(
                            "Encountered a Reading of type " + reading + " and we don't know what to do with it. Crashing."
                    );
                }
                else
                {
                    huds[i] = null;
                }
            }
            if(huds[i] != null)
            {
                // Appends without an index. Because the container was just cleared, child order
                // follows reading order, minus null readings.
                container.addView(huds[i], layoutParams);
            }
            i++;
        }
    }

    /**
     * Small Helper to bind the Progress Reading Object the view created using
     * {@see rebuildViews()}
     *
     * @param hud the Hud to data Bind
     * @param reading the Progress Reading to Bind the Hud with
     */
    protected static void bindProgress(HudProgress hud, NumericalProgressReading reading) {
        // The cast truncates the value, e.g. 412.7 with unit "ppm" shows "412 ppm".
        hud.setValue((int)reading.getValue() + " " + reading.getUnit());
        hud.setProgress(reading.getProgress(), reading);
    }

    /**
     * Small Helper to bind the numerical Reading Object with the view created using
     * {@see rebuildViews()}
     *
     * @param hud the Hud to data Bind
     * @param reading the numerical Reading Object to Bind the Hud with
     */
    protected static void bindNumericalText(HudText hud, NumericalReading reading) {
        // Uses the reading's own formatted value rather than the raw float.
        hud.setValue(String.format("%s %s", reading.getFormattedValue(), reading.getUnit()), reading);
    }

    /**
     * Small Helper to bind the text Reading Object with the view created using
     * {@see rebuildViews()}
     *
     * @param hud the Hud to data Bind
     * @param reading the text Reading Object to Bind the Hud with
     */
    protected static void bindText(HudText hud, TextReading reading) {
        hud.setValue(reading.getValue());
    }

    /**
     * Used to initially build up the Calibration Dialogues Progress bars
     */
    protected void rebuildReadings(List<Reading> readings)
    {
        // Always builds into the dialog_readings container, which the content layout must provide.
        rebuildViews(readings, R.id.dialog_readings);
    }


    protected void loadCalibrationReadings() {
        // Update path only: it needs the sensor set and huds already built by rebuildReadings.
        updateViews(getSensor().getCalibrationDialogReadings(), R.id.dialog_readings);
    }

}
