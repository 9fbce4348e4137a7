package com.bravotra.iOne;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotra.iOne.accessories.AbstractAccessory;
import com.bravotra.iOne.activities.ISense;
import com.bravotra.iOne.activities.SensorOptions;
import com.bravotra.iOne.activities.SensorSelection;

import standin.Phone;

/** What a user does and reads on the app's screens, for the tests. */
public class Screens {

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static void click(Phone phone, int id) {
        ((Activity) phone.top()).findViewById(id).performClick();
        phone.settle();
    }

    /** Presses one of the app's text buttons, whose inner view takes the clicks. */
    public static void press(Phone phone, View button) {
        button.findViewById(R.id.main).performClick();
        phone.settle();
    }

    /** The user switches to another app and comes back. */
    public static void leaveAndReturn(Phone phone) {
        phone.topController().pause().stop();
        phone.topController().restart().start().resume();
        phone.settle();
    }

    /** The drawable resource an image view shows. */
    public static int image(Activity activity, int id) {
        ImageView view = activity.getWindow().getDecorView().findViewById(id);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The action bar's status icon. */
    public static int status(Activity activity) {
        ImageView view = activity.getActionBar().getCustomView().findViewById(R.id.status);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Taps the list row of the accessory at the given address. */
    public static void tapRow(Phone phone, String address) {
        ListView list = ((Activity) phone.top()).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((AbstractAccessory) list.getAdapter().getItem(i)).getAddress().equals(address)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                phone.settle();
                return;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    /** Starts the app, lets the scan run and opens the accessory until its sensor choice shows. */
    public static Phone openAccessory(String address) {
        Phone phone = Phone.start().run(4000);
        assertTrue(phone.top() instanceof ISense);
        tapRow(phone, address);
        assertTrue(phone.runUntil(() -> phone.top() instanceof SensorSelection, 15000));
        return phone;
    }

    /** Opens the accessory and picks its first (or second) detected sensor. */
    public static Phone chooseSensor(String address, boolean second) {
        Phone phone = openAccessory(address);
        click(phone, second ? R.id.secondImageView : R.id.firstImageView);
        assertTrue(phone.top() instanceof SensorOptions);
        phone.run(200);
        return phone;
    }
}
