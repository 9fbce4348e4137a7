package com.bravotra.iOne.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.view.View;

import com.bravotra.iOne.ISenseApplication;
import com.bravotra.iOne.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The launcher screen, opened through the Application the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class ISenseStartTest {

    @Test
    public void introRunsToTheAccessoryListUnderTheCustomActionBar() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ISenseApplication);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        ISense activity = Robolectric.buildActivity(ISense.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.list).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.logo_background).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        View customBar = activity.getActionBar().getCustomView();
        assertNotNull(customBar.findViewById(R.id.status));
        assertEquals(View.VISIBLE, customBar.getVisibility());
        assertEquals(0, activity.getListAdapter().getCount());
    }
}
