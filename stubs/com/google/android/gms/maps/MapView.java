// Stand-in for the Google Maps SDK's map view: a plain FrameLayout (made from XML or code) that
// owns one GoogleMap stand-in. getMapAsync hands the map to the callback straight away; the
// lifecycle calls only record the last state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private String lifecycleState = "new";

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Hands the map to the callback. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    /** Activity onCreate. */
    public void onCreate(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    /** Activity onDestroy. */
    public void onDestroy() {
        lifecycleState = "destroyed";
    }

    /** Activity onLowMemory; nothing to free. */
    public void onLowMemory() {
    }

    /** Activity onPause. */
    public void onPause() {
        lifecycleState = "paused";
    }

    /** Activity onResume. */
    public void onResume() {
        lifecycleState = "resumed";
    }

    /** Activity onSaveInstanceState; the stand-in saves nothing. */
    public void onSaveInstanceState(Bundle outState) {
    }

    /** The map this view owns. */
    public GoogleMap getMap() {
        return map;
    }

    /** "new", "created", "resumed", "paused" or "destroyed". */
    public String getLifecycleState() {
        return lifecycleState;
    }
}
