// Stand-in for the Google Maps SDK's marker description: what a marker looks like before it is
// added to the map. Each setter returns this so calls can be chained.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private float alpha = 1.0f;
    private BitmapDescriptor icon;
    private LatLng position;
    private String title;

    public MarkerOptions() {
    }

    /** Sets the marker's opacity, 0 (clear) to 1 (solid). */
    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    /** Sets the icon. */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** Sets the position. */
    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** Sets the title. */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }
}
