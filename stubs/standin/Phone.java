/*
 * Stand-in for the phone's activity manager and clock (part of the Android host, not of the app): Robolectric records
 * the activities an app starts but doesn't start them. This starts each of the app's activities as Android would
 * (pausing the one below, delivering results, CLEAR_TOP), keeps other intents for a look, and lets real time (the
 * app's Bluetooth thread) and the main looper's time (the app's handler messages) pass together.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class Phone {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> requests = new ArrayList<>();
    /** Intents for other apps (share sheets, mail, system dialogs), in the order they were sent. */
    public final List<Intent> external = new ArrayList<>();

    /** Starts the app from the launcher with Bluetooth switched on. */
    public static Phone start() {
        StandInHost.switchOn();
        // The user has granted the permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Phone phone = new Phone();
        phone.open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()), null);
        return phone;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top() {
        return stack.isEmpty() ? null : (T) stack.get(stack.size() - 1).get();
    }

    public ActivityController<? extends Activity> topController() {
        return stack.get(stack.size() - 1);
    }

    /** Lets the given time pass, starting and closing activities on the way. */
    public Phone run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
        return this;
    }

    /** Lets time pass until the condition holds, at most the given time; tells whether it holds. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long maxMillis) {
        for (long t = 0; t < maxMillis && !condition.getAsBoolean(); t += 100) run(100);
        return condition.getAsBoolean();
    }

    /** Starts what the top activity asked for and closes finished activities. */
    public void settle() {
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            changed = false;
            ShadowActivity top = shadowOf((Activity) top());
            ShadowActivity.IntentForResult next = top.getNextStartedActivityForResult();
            if (next != null) {
                ComponentName component = next.intent.getComponent();
                if (component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    open(next.intent, next.requestCode >= 0 ? next.intent : null);
                } else {
                    external.add(next.intent);
                }
                changed = true;
            } else if (top().isFinishing()) {
                close();
                changed = true;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void open(Intent intent, Intent request) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        top().finish();
                        close();
                    }
                    topController().newIntent(intent);
                    return;
                }
            }
        }
        if (!stack.isEmpty()) topController().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        // Android doesn't start an activity that finished in onCreate.
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        if (!stack.isEmpty()) topController().stop();
        stack.add(controller);
        requests.add(request);
    }

    /** Closes the top activity, hands its result to the one below and brings that one back. */
    private void close() {
        ActivityController<? extends Activity> closing = stack.remove(stack.size() - 1);
        Intent request = requests.remove(requests.size() - 1);
        closing.pause();
        if (!stack.isEmpty()) {
            if (request != null) {
                ShadowActivity result = shadowOf(closing.get());
                shadowOf((Activity) top()).receiveResult(request, result.getResultCode(), result.getResultIntent());
            }
            topController().restart().start().resume();
        }
        closing.stop().destroy();
    }

    /** Ends the app's own threads, as the end of its process would; called between tests. */
    static void endApp() {
        // No crash reports from a process being ended.
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.bravotra.")) {
                thread.interrupt();
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Presses back on the top activity. */
    public Phone back() {
        top().onBackPressed();
        settle();
        return this;
    }
}
