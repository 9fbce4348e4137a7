/*
 * Stand-in for the phone's shared storage state (a Robolectric shadow of android.os.Environment): the storage counts
 * as mounted, as on a phone with its storage in place.
 */
package standin;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {
    @Implementation
    protected static String getExternalStorageState() {
        return Environment.MEDIA_MOUNTED;
    }
}
