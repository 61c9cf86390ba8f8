// Stand-in for the Google Play services availability check: the stand-in services are always
// present, so d(Context, int) reports 0 (available).
package com.google.android.gms.common;

import android.content.Context;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    protected a_2() {
    }

    /** The shared instance. */
    public static a_2 e() {
        return INSTANCE;
    }

    /** Returns 0: the services are available for any required version. */
    public int d(Context context, int requiredVersion) {
        return 0;
    }
}
