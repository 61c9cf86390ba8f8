// Stand-in for the Google Maps SDK's circle description: what a circle looks like before it is
// added to the map. Each setter returns this so calls can be chained.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private int strokeColor = 0xFF000000;
    private double radius;
    private int fillColor;
    private float strokeWidth = 10.0f;

    public CircleOptions() {
    }

    /** Sets the centre. */
    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    /** Sets the outline colour (ARGB). */
    public CircleOptions strokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }

    /** Sets the radius in metres. */
    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Sets the fill colour (ARGB). */
    public CircleOptions fillColor(int fillColor) {
        this.fillColor = fillColor;
        return this;
    }

    /** Sets the outline width in pixels. */
    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public double getRadius() {
        return radius;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }
}
