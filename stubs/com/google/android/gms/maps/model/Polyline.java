// Stand-in for the Google Maps SDK's polyline on the map: made by the map from PolylineOptions;
// setPoints replaces the points it is drawn through.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final int color;
    private final float width;
    private List<LatLng> points = new ArrayList<LatLng>();

    public Polyline(PolylineOptions options) {
        color = options.getColor();
        width = options.getWidth();
    }

    /** Replaces the points; the list is copied, so later changes to it do not reach the line. */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
    }

    /** The points in drawing order (read-only). */
    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
