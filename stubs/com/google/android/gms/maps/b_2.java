// Stand-in for the Google Maps SDK's camera update factory: makes a_2 camera updates.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class b_2 {
    private b_2() {
    }

    /** Moves the camera to target, keeping the zoom. */
    public static a_2 a(LatLng target) {
        return new a_2(target, Float.NaN);
    }

    /** Moves the camera to target and sets the zoom level. */
    public static a_2 b(LatLng target, float zoom) {
        return new a_2(target, zoom);
    }
}
