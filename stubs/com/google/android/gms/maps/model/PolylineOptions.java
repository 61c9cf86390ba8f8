// Stand-in for the Google Maps SDK's polyline description: colour and width of a line before it
// is added to the map. Each setter returns this so calls can be chained.
package com.google.android.gms.maps.model;

public final class PolylineOptions {
    private int color = 0xFF000000;
    private float width = 10.0f;

    public PolylineOptions() {
    }

    /** Sets the line colour (ARGB). */
    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** Sets the line width in pixels. */
    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
