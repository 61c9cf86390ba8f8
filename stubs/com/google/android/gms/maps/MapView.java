// Stand-in for the Google Maps SDK's map view: a plain FrameLayout (made from XML or code) that
// owns one c_2 map stand-in. a(e) hands the map to the callback straight away; the lifecycle
// calls only record the last state.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final c_2 map = new c_2();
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
    public void a(e callback) {
        callback.a(map);
    }

    /** Activity onCreate. */
    public void b(Bundle savedInstanceState) {
        lifecycleState = "created";
    }

    /** Activity onDestroy. */
    public void c() {
        lifecycleState = "destroyed";
    }

    /** Activity onLowMemory; nothing to free. */
    public void d() {
    }

    /** Activity onPause. */
    public void e() {
        lifecycleState = "paused";
    }

    /** Activity onResume. */
    public void f() {
        lifecycleState = "resumed";
    }

    /** Activity onSaveInstanceState; the stand-in saves nothing. */
    public void g(Bundle outState) {
    }

    /** The map this view owns. */
    public c_2 getMap() {
        return map;
    }

    /** "new", "created", "resumed", "paused" or "destroyed". */
    public String getLifecycleState() {
        return lifecycleState;
    }
}
