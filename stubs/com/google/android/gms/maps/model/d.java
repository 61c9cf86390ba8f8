// Stand-in for the Google Maps SDK's marker on the map: made by the map from MarkerOptions, then
// moved or removed. Removal only marks it gone; the map keeps it listed.
package com.google.android.gms.maps.model;

public final class d {
    private LatLng position;
    private final String title;
    private final b_2 icon;
    private final float alpha;
    private boolean alive = true;

    public d(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        icon = options.getIcon();
        alpha = options.getAlpha();
    }

    /** Removes the marker from the map. */
    public void a() {
        alive = false;
    }

    /** Moves the marker. */
    public void b(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public b_2 getIcon() {
        return icon;
    }

    public float getAlpha() {
        return alpha;
    }

    /** False once a() has removed the marker. */
    public boolean isAlive() {
        return alive;
    }
}
