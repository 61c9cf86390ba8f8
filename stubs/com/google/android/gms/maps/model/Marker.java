// Stand-in for the Google Maps SDK's marker on the map: made by the map from MarkerOptions, then
// moved or removed. Removal only marks it gone; the map keeps it listed.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final float alpha;
    private boolean alive = true;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        alpha = options.getAlpha();
    }

    /** Removes the marker from the map. */
    public void remove() {
        alive = false;
    }

    /** Moves the marker. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    /** False once remove() has removed the marker. */
    public boolean isAlive() {
        return alive;
    }
}
