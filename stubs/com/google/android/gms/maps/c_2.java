// Stand-in for the Google Maps SDK's map object. It draws nothing: it keeps the circles, markers
// and polylines added (removed ones stay listed with isAlive() false), the camera position, the
// UI settings and the listeners handed in, so that a test or launcher can read the map back and
// simulate a marker tap or a map click.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class c_2 {

    /** Supplies the view of a marker's info window; null means the default window. */
    public interface a_2 {
        View S0(d marker);
    }

    /** Told when an open info window is clicked. */
    public interface b_2 {
        void s1(d marker);
    }

    /** Told when the map itself (not a marker) is tapped. */
    public interface c_3 {
        void d(LatLng point);
    }

    /** A snapshot of the camera: target and zoom level (b_4). */
    public static final class CameraPosition {
        public final LatLng target;
        public final float b_4;

        public CameraPosition(LatLng target, float zoom) {
            this.target = target;
            this.b_4 = zoom;
        }
    }

    /** The map's UI settings; a(boolean) shows or hides the map's own on-screen controls. */
    public static final class UiSettings {
        private boolean controlsEnabled = true;

        public void a(boolean enabled) {
            controlsEnabled = enabled;
        }

        public boolean isControlsEnabled() {
            return controlsEnabled;
        }
    }

    private final List<com.google.android.gms.maps.model.c_2> circles =
            new ArrayList<com.google.android.gms.maps.model.c_2>();
    private final List<d> markers = new ArrayList<d>();
    private final List<com.google.android.gms.maps.model.e> polylines =
            new ArrayList<com.google.android.gms.maps.model.e>();
    private final UiSettings uiSettings = new UiSettings();
    private LatLng cameraTarget = new LatLng(0.0, 0.0);
    private float cameraZoom = 2.0f;
    private int cameraMoves;
    private a_2 infoWindowAdapter;
    private b_2 infoWindowClickListener;
    private c_3 mapClickListener;
    private d infoWindowMarker;
    private View infoWindowView;

    public c_2() {
    }

    /** Adds a circle. */
    public com.google.android.gms.maps.model.c_2 a(CircleOptions options) {
        com.google.android.gms.maps.model.c_2 circle = new com.google.android.gms.maps.model.c_2(options);
        circles.add(circle);
        return circle;
    }

    /** Adds a marker. */
    public d b(MarkerOptions options) {
        d marker = new d(options);
        markers.add(marker);
        return marker;
    }

    /** Adds a polyline. */
    public com.google.android.gms.maps.model.e c(PolylineOptions options) {
        com.google.android.gms.maps.model.e polyline = new com.google.android.gms.maps.model.e(options);
        polylines.add(polyline);
        return polyline;
    }

    /** Moves the camera. */
    public void d(com.google.android.gms.maps.a_2 update) {
        if (update.getTarget() != null) {
            cameraTarget = update.getTarget();
        }
        if (update.hasZoom()) {
            cameraZoom = update.getZoom();
        }
        cameraMoves++;
    }

    /** The current camera position. */
    public CameraPosition e() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    /** The UI settings. */
    public UiSettings f() {
        return uiSettings;
    }

    /** Sets the info window view supplier. */
    public void g(a_2 adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the marker tap listener. */
    public void h(b_2 listener) {
        infoWindowClickListener = listener;
    }

    /** Sets the map click listener. */
    public void i(c_3 listener) {
        mapClickListener = listener;
    }

    // ---- Read-back and simulation for tests and launchers ----

    /** Every circle added, in order; removed ones have isAlive() false. */
    public List<com.google.android.gms.maps.model.c_2> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    /** The circles not removed. */
    public List<com.google.android.gms.maps.model.c_2> getLiveCircles() {
        List<com.google.android.gms.maps.model.c_2> live = new ArrayList<com.google.android.gms.maps.model.c_2>();
        for (com.google.android.gms.maps.model.c_2 circle : circles) {
            if (circle.isAlive()) {
                live.add(circle);
            }
        }
        return live;
    }

    /** Every marker added, in order; removed ones have isAlive() false. */
    public List<d> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** The markers not removed. */
    public List<d> getLiveMarkers() {
        List<d> live = new ArrayList<d>();
        for (d marker : markers) {
            if (marker.isAlive()) {
                live.add(marker);
            }
        }
        return live;
    }

    /** Every polyline added, in order. */
    public List<com.google.android.gms.maps.model.e> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /** How many camera updates d(a_2) has applied. */
    public int getCameraMoveCount() {
        return cameraMoves;
    }

    public a_2 getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public b_2 getInfoWindowClickListener() {
        return infoWindowClickListener;
    }

    public c_3 getMapClickListener() {
        return mapClickListener;
    }

    /** The marker whose info window is open, or null. */
    public d getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the info window adapter gave for the open window (null = default window). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /**
     * Simulates a tap on a marker of this map: opens the marker's info window, asking the adapter
     * for its view (read back with getInfoWindowView()). The b_2 listener hears a click on an open
     * info window, not the tap. Returns true; a removed marker, or one not on this map, cannot be
     * tapped: returns false.
     */
    public boolean tapMarker(d marker) {
        if (marker == null || !marker.isAlive() || !markers.contains(marker)) {
            return false;
        }
        infoWindowMarker = marker;
        infoWindowView = infoWindowAdapter != null ? infoWindowAdapter.S0(marker) : null;
        return true;
    }

    /** Simulates a tap on the map away from any marker: closes the info window, tells the listener. */
    public void clickMap(LatLng point) {
        infoWindowMarker = null;
        infoWindowView = null;
        if (mapClickListener != null) {
            mapClickListener.d(point);
        }
    }
}
