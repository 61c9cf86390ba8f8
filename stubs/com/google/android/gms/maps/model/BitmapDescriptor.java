// Stand-in for the Google Maps SDK's marker icon: either a bitmap or a drawable resource id.
// BitmapDescriptorFactory makes one; the map stand-in keeps it on the marker for read-back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** The bitmap, or null when the icon names a resource. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** The drawable resource id, or 0 when the icon is a bitmap. */
    public int getResourceId() {
        return resourceId;
    }
}
