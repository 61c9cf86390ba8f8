// Stand-in for the Google Maps SDK's circle on the map: made by the map from CircleOptions, then
// moved, recoloured, resized or removed. Removal only marks it gone; the map keeps it listed.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;
    private boolean alive = true;

    public Circle(CircleOptions options) {
        center = options.getCenter();
        radius = options.getRadius();
        strokeColor = options.getStrokeColor();
        fillColor = options.getFillColor();
        strokeWidth = options.getStrokeWidth();
    }

    /** Removes the circle from the map. */
    public void remove() {
        alive = false;
    }

    /** Moves the centre. */
    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** Sets the fill colour (ARGB). */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /** Sets the radius in metres. */
    public void setRadius(double radius) {
        this.radius = radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    /** False once remove() has removed the circle. */
    public boolean isAlive() {
        return alive;
    }
}
