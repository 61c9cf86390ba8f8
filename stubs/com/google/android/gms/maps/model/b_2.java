// Stand-in for the Google Maps SDK's marker icon: either a bitmap or a drawable resource id.
// a(Bitmap) and b(int) make an icon; the map stand-in keeps it on the marker for read-back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class b_2 {
    private final Bitmap bitmap;
    private final int resourceId;

    private b_2(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /** An icon drawn from the given bitmap. */
    public static b_2 a(Bitmap bitmap) {
        return new b_2(bitmap, 0);
    }

    /** An icon drawn from the given drawable resource. */
    public static b_2 b(int resourceId) {
        return new b_2(null, resourceId);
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
