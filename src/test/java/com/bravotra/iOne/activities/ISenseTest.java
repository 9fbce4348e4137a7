/*
 * Tests the launcher screen under Robolectric: the intro ending in the accessory list, Bluetooth
 * missing or refused, scanning and rescanning, About, the icon that returns to the list, and crash
 * reports. Each test starts from StandInHost.reset, starts the app through Phone, advances its
 * clock with run and then inspects the screen. rows joins each list row's type, name and extra
 * into one string, so a single contains check covers all three fields.
 */
package com.bravotra.iOne.activities;

import static com.bravotra.iOne.Screens.chooseSensor;
import static com.bravotra.iOne.Screens.click;
import static com.bravotra.iOne.Screens.leaveAndReturn;
import static com.bravotra.iOne.Screens.tapRow;
import static com.bravotra.iOne.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.Phone;
import standin.StandInAccessory;
import standin.StandInHost;

/** The launcher screen: intro, scan, accessory list, About, the way back to the list and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class ISenseTest {

    @Before
    public void standardAccessoriesInRange() {
        StandInHost.reset();
    }

    /**
     * Fields are joined with single spaces, so an empty type leaves a leading space, which the
     * unknown-type test matches.
     */
    static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.type) + " " + text(row, R.id.name) + " " + text(row, R.id.extra));
        }
        return rows;
    }

    @Test
    public void introEndsInTheAccessoryListUnderTheCustomActionBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ISenseApplication);
        // 5000 ms lets the intro finish; once it ends, the logo background is gone and the list
        // and bottom bar are visible.
        Phone phone = Phone.start().run(5000);
        ISense isense = phone.top();
        assertEquals(View.VISIBLE, isense.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.GONE, isense.findViewById(R.id.logo_background).getVisibility());
        assertEquals(View.VISIBLE, isense.findViewById(R.id.bottom_bar).getVisibility());
        View customBar = isense.getActionBar().getCustomView();
        assertEquals(View.VISIBLE, customBar.getVisibility());
        assertNotNull(customBar.findViewById(R.id.status));
        // The icon that returns to the list stays hidden here; it appears once an accessory is
        // chosen, as accessoryIconReturnsToTheList checks.
        assertEquals(View.GONE, customBar.findViewById(R.id.accessory_selection).getVisibility());
    }

    @Test
    public void withoutBluetoothTheAppSaysSoAndCloses() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // No run call is needed: without Bluetooth support the screen is already finishing right
        // after start.
        Phone phone = Phone.start();
        assertTrue(((Activity) phone.top()).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffIsOfferedAndARefusalCloses() {
        Phone phone = Phone.start();
        // Bluetooth is switched off after start; after leaving and returning, the last intent
        // Phone recorded as sent outside the app must be the enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        leaveAndReturn(phone);
        Intent request = phone.external.get(phone.external.size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Refusing that request closes the app with the same message as having no Bluetooth at
        // all.
        shadowOf((Activity) phone.top()).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(((Activity) phone.top()).isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_no_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsEachEligibleAccessoryOnceAndSearchScansAgain() {
        // A name saved under the key "abstractAccessory" plus the accessory's address replaces
        // that accessory's own name, so its row reads "Tank 4".
        RuntimeEnvironment.getApplication().getSharedPreferences("com.bravotra.iOne", Context.MODE_PRIVATE).edit()
                .putString("abstractAccessory00:11:22:33:44:04", "Tank 4").commit();
        Phone phone = Phone.start().run(4000);
        ISense isense = phone.top();
        List<String> rows = rows(isense);
        // Five rows, one for each eligible accessory; the extra field shows either SN: or MAC:,
        // and the type is BT2 or BT4.
        assertEquals(5, rows.size());
        assertTrue(rows.contains("BT2 iLink 27E SN: IL7001"));
        assertTrue(rows.contains("BT2 iLink 27E MAC: 00:11:22:33:44:02"));
        assertTrue(rows.contains("BT4 J-Box BTLE 0000067E MAC: 00:11:22:33:44:03"));
        assertTrue(rows.contains("BT4 Tank 4 MAC: 00:11:22:33:44:04"));
        assertTrue(rows.contains("BT4 M100 0100077E SN: M17005"));

        // An accessory that arrives after the first scan shows up only once the search item scans
        // again and the clock runs another 4000 ms, which raises the count from five to six.
        StandInHost.inRange.add(new StandInAccessory("M50 27E", "00:11:22:33:44:07", true, "M50007"));
        isense.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        phone.run(4000);
        assertEquals(6, rows(isense).size());
        assertTrue(rows(isense).contains("BT2 M50 27E MAC: 00:11:22:33:44:07"));
    }

    @Test
    public void anAccessoryOfUnknownBluetoothTypeIsListedWithoutAType() {
        StandInAccessory typeless = new StandInAccessory("M50 27E", "00:11:22:33:44:07", true, "M50007");
        // With its type unknown the row keeps an empty type field, so the string starts with a
        // space.
        typeless.typeUnknown = true;
        StandInHost.inRange.add(typeless);
        Phone phone = Phone.start().run(4000);
        assertTrue(rows(phone.top()).contains(" M50 27E MAC: 00:11:22:33:44:07"));
    }

    @Test
    public void aboutSlidesInWithItsLinkAndKeepsTheConnectionAlive() {
        Phone phone = chooseSensor("00:11:22:33:44:01", false);
        click(phone, R.id.bottom_bar);
        About about = phone.top();
        // About has to open with the slide-in animation.
        assertEquals(R.anim.about_slidein, shadowOf(about).getPendingTransitionEnterAnimationResourceId());
        TextView link = about.findViewById(R.id.link_mt);
        // The link text must hold exactly one URL span, and it uses http.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(1, spans.length);
        assertTrue(spans[0].getURL().startsWith("http://"));

        StandInAccessory iLink = StandInHost.find("00:11:22:33:44:01");
        phone.run(4000);
        // Counts requests after 4000 ms, then expects at least two more during the next 5000 ms,
        // the newest being G011; this shows the accessory is still polled while About is in front.
        int pulses = iLink.requests.size();
        phone.run(5000);
        assertTrue(iLink.requests.size() >= pulses + 2);
        assertEquals("G011", iLink.requests.get(iLink.requests.size() - 1));
    }

    @Test
    public void accessoryIconReturnsToTheList() {
        Phone phone = Phone.start().run(4000);
        tapRow(phone, "00:11:22:33:44:03");
        // Choosing an accessory makes the return icon visible on the next screen.
        View icon = ((Activity) phone.top()).findViewById(R.id.accessory_selection);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        phone.settle();
        assertTrue(phone.top() instanceof ISense);
    }

    @Test
    public void anUncaughtErrorShowsTheCrashToastAndHandsAReportToTheMailApp() throws Exception {
        // ACRA keeps the Application of the first test in this JVM; a phone starts a new process for each run.
        ReflectionHelpers.setStaticField(ACRA.class, "mApplication", null);
        // Running onCreate again sets ACRA up for the current Application now that its static
        // field has been cleared.
        RuntimeEnvironment.getApplication().onCreate();
        ACRA.getErrorReporter().handleException(new IllegalStateException("stand-in failure"));
        Intent mail = null;
        // The mail intent arrives asynchronously, so this polls every 100 ms, at most 100 times
        // (about 10 s), and stops as soon as one appears.
        for (int i = 0; i < 100 && mail == null; i++) {
            Thread.sleep(100);
            mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_crash), ShadowToast.getTextOfLatestToast());
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The first recipient must be the reports address, and the body must carry a report that
        // is not empty.
        assertEquals("reports@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
    }
}
