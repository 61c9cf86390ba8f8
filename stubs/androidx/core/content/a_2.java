// Stand-in for the AndroidX context compat helper: a(Context, String) hands on to
// Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;

public class a_2 {
    protected a_2() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the permission. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
