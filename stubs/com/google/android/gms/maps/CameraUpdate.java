// Stand-in for the Google Maps SDK's camera update: a new camera target, and optionally a new
// zoom level. Made by CameraUpdateFactory and applied by
// GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;

    /** zoom is NaN when the update keeps the current zoom. */
    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    /** True when the update sets a zoom level. */
    public boolean hasZoom() {
        return !Float.isNaN(zoom);
    }

    /** The zoom level, or NaN when the update keeps the current zoom. */
    public float getZoom() {
        return zoom;
    }
}
