// Stand-in for the Google Play services availability check: the stand-in services are always
// present, so isGooglePlayServicesAvailable reports 0 (available).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    /** The services version the app asks for. The stand-in check accepts any value. */
    public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 1;

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    protected GoogleApiAvailability() {
    }

    /** The shared instance. */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Returns 0: the services are available for any required version. */
    public int isGooglePlayServicesAvailable(Context context, int requiredVersion) {
        return 0;
    }
}
