/*
 * Tests the History list and the HistoryView screen under Robolectric, using recording files
 * written straight into the app's storage directory. Setup empties that directory, and record
 * writes each file as serialized reading lists, each followed by a Date. Each test opens History
 * from the launcher's readings menu item. It then checks list rows, HUD values, the CSV export or
 * toasts. The helpers rows and huds turn the visible views into plain strings, so the assertions
 * compare text.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.click;
import static com.bravotra.iOne.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;
import com.bravotra.iOne.protocol.readings.NumericalReading;
import com.bravotra.iOne.protocol.readings.Reading;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import standin.Phone;
import standin.StandInHost;

/** Recordings: the History list and HistoryView with CSV export. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Directory the app lists recordings from; setup sets it fresh for each test, and record and
     * the CSV check both use it.
     */
    private File storage;

    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
        storage = ((ISenseApplication) RuntimeEnvironment.getApplication()).getIsenseDirectory();
        // The empty-list assertion and the four-row count depend on this cleanup; it expects
        // getIsenseDirectory to give an existing directory, because listFiles returns null
        // otherwise.
        for (File file : storage.listFiles()) file.delete();
    }

    /** Writes a recording as the Sensor screen does: each entry a list of readings, then its date. */
    private void record(String name, float... pHValues) throws IOException {
        // Try-with-resources closes the stream even if a write fails, so a half-written file is
        // never left open.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(storage, name)))) {
            for (float pH : pHValues) {
                ArrayList<Reading> readings = new ArrayList<>();
                // Every entry holds pH first, then a fixed 25 °C temperature, which is why the
                // tests expect "25.00 °C" on screen and "25.0" in the CSV.
                readings.add(new NumericalReading(pH, "pH", "Value", "pH", false));
                readings.add(new NumericalReading(25f, "Temperature", "Value", "°C", false));
                // reset clears the stream's table of objects already written, so each entry is
                // written whole and not as back-references to earlier entries.
                out.reset();
                out.writeObject(readings);
                // The stored Date is the time of writing; the times the tests assert come from the
                // file name instead.
                out.writeObject(new Date());
            }
        }
    }

    /**
     * Lets the intro run for 3000 ms, then opens History through the launcher's readings item and
     * settles, so callers always receive a phone with History on top.
     */
    private static Phone openHistory() {
        Phone phone = Phone.start().run(3000);
        ((ISense) phone.top()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_readings));
        phone.settle();
        assertTrue(phone.top() instanceof History);
        return phone;
    }

    /**
     * Each row becomes name|extra|date; a file name with nothing after its timestamp gives an
     * empty middle field, as in "pH||" followed by the date.
     */
    private static List<String> rows(Activity history) {
        ListView list = history.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.name) + "|" + text(row, R.id.extra_name) + "|" + text(row, R.id.date));
        }
        return rows;
    }

    /**
     * Collects the value text of every page, in order, so an entry with pH and temperature gives
     * two strings.
     */
    private static List<String> huds(Activity view) {
        LinearLayout pages = view.findViewById(R.id.pages);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < pages.getChildCount(); i++) values.add(text(pages.getChildAt(i), R.id.value));
        return values;
    }

    @Test
    public void theListShowsEachRecordingByItsName() throws IOException {
        Phone phone = openHistory();
        // The directory is empty, so the list has no rows; back returns to the launcher so the
        // menu item can be chosen again.
        assertEquals(0, rows(phone.top()).size());
        phone.back();

        record("pH_2026-12-01_10-00-00.readings", 7f);
        record("O2_2026-12-02_11-30-15_Tank 4.readings", 7f);
        record("co2_2026-12-03_12-00-00.readings", 7f);
        record("oDO_2026-12-04_13-00-00_inlet.readings", 7f);
        // A file that is not a recording sits beside the four recordings, and the count of four
        // shows that the list leaves it out.
        Files.write(new File(storage, "notes.txt").toPath(), "not a recording".getBytes());
        ((ISense) phone.top()).onOptionsItemSelected(new RoboMenuItem(R.id.menu_readings));
        phone.settle();
        List<String> rows = rows(phone.top());
        assertEquals(4, rows.size());
        assertTrue(rows.contains("pH||2026/12/01 10:00:00"));
        // Text after the timestamp becomes the extra field, and the timestamp is shown with
        // slashes and colons.
        assertTrue(rows.contains("O2|Tank 4|2026/12/02 11:30:15"));
        assertTrue(rows.contains("co2||2026/12/03 12:00:00"));
        assertTrue(rows.contains("oDO|inlet|2026/12/04 13:00:00"));
    }

    @Test
    public void aRecordingIsBrowsedEntryByEntry() throws IOException {
        record("pH_2026-12-01_10-00-00.readings", 6.5f, 6.75f, 7f);
        Phone phone = openHistory();
        ListView list = ((Activity) phone.top()).findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        phone.settle();
        HistoryView view = phone.top();
        assertEquals("pH_2026-12-01_10-00-00.readings", text(view, R.id.file_name));
        assertEquals("2026/12/01 10:00:00", text(view, R.id.date));
        // Values are shown to two decimals with their unit, so 6.5 becomes "6.50 pH".
        assertEquals(Arrays.asList("6.50 pH", "25.00 °C"), huds(view));

        click(phone, R.id.step_forward);
        assertEquals(Arrays.asList("6.75 pH", "25.00 °C"), huds(view));
        // The shown time moves forward one second for each step from the file's start time.
        assertEquals("2026/12/01 10:00:01", text(view, R.id.date));
        EditText page = view.findViewById(R.id.seek_text);
        // A page number past the end is clamped to the last entry: 15 with three entries gives
        // index 2, the 7.00 pH entry.
        page.setText("15");
        assertEquals("7.00 pH", huds(view).get(0));
        assertEquals(2, ((SeekBar) view.findViewById(R.id.seek)).getProgress());
        // Text that is not a number sends the view back to the first entry.
        page.setText("abc");
        assertEquals("6.50 pH", huds(view).get(0));
        // Stepping back from the first entry leaves it in place.
        click(phone, R.id.step_backward);
        assertEquals("6.50 pH", huds(view).get(0));
    }

    @Test
    public void saveExportsTheRecordingAsCsv() throws IOException {
        record("pH_2026-12-01_10-00-00_run.readings", 6.5f, 7f);
        Phone phone = openHistory();
        ListView list = ((Activity) phone.top()).findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        phone.settle();
        click(phone, R.id.save);
        // The export goes into an export folder inside storage and keeps the recording's base
        // name, with .csv in place of .readings.
        File csv = new File(storage, "export/pH_2026-12-01_10-00-00_run.csv");
        List<String> lines = Files.readAllLines(csv.toPath());
        // The header gives each reading as name (unit), then Date; the values use plain float
        // text, so 6.5 is written as "6.5".
        assertEquals("pH (pH), Temperature (°C), Date", lines.get(0));
        assertEquals(3, lines.size());
        // Only the start of each line is checked, because the date column holds the time record
        // ran.
        assertTrue(lines.get(1).startsWith("6.5, 25.0, "));
        assertTrue(lines.get(2).startsWith("7.0, 25.0, "));
        assertEquals("CSV exported to " + csv.getAbsolutePath() + ".", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableRecordingIsReportedAndClosed() throws IOException {
        // These bytes are not an object stream, so opening the file fails.
        Files.write(new File(storage, "pH_2026-12-01_10-00-00.readings").toPath(), "garbage".getBytes());
        Phone phone = openHistory();
        ListView list = ((Activity) phone.top()).findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        phone.settle();
        // The failed viewer closes, History is on top again, and the toast names the file.
        assertTrue(phone.top() instanceof History);
        assertEquals("Cannot open pH_2026-12-01_10-00-00.readings.", ShadowToast.getTextOfLatestToast());
    }
}
