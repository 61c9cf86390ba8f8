// Stand-in for the AndroidX activity compat helper: n(Activity, String) hands on to
// Activity.shouldShowRequestPermissionRationale.
package androidx.core.app;

import android.app.Activity;

public class a_2 {
    protected a_2() {
    }

    /** Whether the app should explain why it asks for the permission. */
    public static boolean n(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
