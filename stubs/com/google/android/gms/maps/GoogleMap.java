// Stand-in for the Google Maps SDK's map object. It draws nothing: it keeps the circles, markers
// and polylines added (removed ones stay listed with isAlive() false), the camera position, the
// UI settings and the listeners handed in, so that a test or launcher can read the map back and
// simulate a marker tap or a map click.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    /** Supplies the view of a marker's info window; null means the default window. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    /** Told when an open info window is clicked. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told when the map itself (not a marker) is tapped. */
    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final List<Circle> circles =
            new ArrayList<Circle>();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines =
            new ArrayList<Polyline>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0.0, 0.0);
    private float cameraZoom = 2.0f;
    private int cameraMoves;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    public GoogleMap() {
    }

    /** Adds a circle. */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        return circle;
    }

    /** Adds a marker. */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /** Adds a polyline. */
    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Moves the camera. */
    public void moveCamera(CameraUpdate update) {
        if (update.getTarget() != null) {
            cameraTarget = update.getTarget();
        }
        if (update.hasZoom()) {
            cameraZoom = update.getZoom();
        }
        cameraMoves++;
    }

    /** The current camera position. */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    /** The UI settings. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Sets the info window view supplier. */
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the marker tap listener. */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Sets the map click listener. */
    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // ---- Read-back and simulation for tests and launchers ----

    /** Every circle added, in order; removed ones have isAlive() false. */
    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** The circles not removed. */
    public List<Circle> getLiveCircles() {
        List<Circle> live = new ArrayList<Circle>();
        for (Circle circle : circles) {
            if (circle.isAlive()) {
                live.add(circle);
            }
        }
        return live;
    }

    /** Every marker added, in order; removed ones have isAlive() false. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The markers not removed. */
    public List<Marker> getLiveMarkers() {
        List<Marker> live = new ArrayList<Marker>();
        for (Marker marker : markers) {
            if (marker.isAlive()) {
                live.add(marker);
            }
        }
        return live;
    }

    /** Every polyline added, in order. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** How many camera updates moveCamera has applied. */
    public int getCameraMoveCount() {
        return cameraMoves;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public OnInfoWindowClickListener getInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    public OnMapClickListener getMapClickListener() {
        return mapClickListener;
    }

    /** The marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the info window adapter gave for the open window (null = default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * Simulates a tap on a marker of this map: opens the marker's info window, asking the adapter
     * for its view (read back with getInfoWindowView()). The OnInfoWindowClickListener hears a click on an open
     * info window, not the tap. Returns true; a removed marker, or one not on this map, cannot be
     * tapped: returns false.
     */
    public boolean tapMarker(Marker marker) {
        if (marker == null || !marker.isAlive() || !markers.contains(marker)) {
            return false;
        }
        infoWindowMarker = marker;
        infoWindowView = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        return true;
    }

    /** Simulates a tap on the map away from any marker: closes the info window, tells the listener. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }
}
