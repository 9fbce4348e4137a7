/*
 * The start command (stand-in for a phone's launcher, not a test): Robolectric launches the manifest's launcher
 * activity through the app's Application with the stand-in accessories in range, lets the intro and the scan run,
 * prints the rows the accessory list shows and writes a screenshot to target/start.png.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bravotra.iOne.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInHost.switchOn();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        ListView list = activity.findViewById(android.R.id.list);
        System.out.println("Accessories found: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(row, R.id.type) + "  " + text(row, R.id.name) + "  " + text(row, R.id.extra));
        }
        screenshot(activity, "target/start.png");
        System.out.println("Screenshot: target/start.png");
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // Views with a finished animation are drawn at the window's drawing time, which only a screen refresh sets.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
