// Stand-in for the HERE SDK's MapEngine: the engine that must be initialised before searching.
// There is nothing to load here, so init reports its outcome to the listener on the main looper,
// as the SDK does: Error.NONE for a context, Error.UNKNOWN without one.
package com.here.android.mpa.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MapEngine {

    private static MapEngine instance;

    private MapEngine() {
    }

    public static synchronized MapEngine getInstance() {
        if (instance == null) {
            instance = new MapEngine();
        }
        return instance;
    }

    public void init(Context context, OnEngineInitListener listener) {
        if (listener == null) {
            return;
        }
        final OnEngineInitListener.Error error =
                context == null ? OnEngineInitListener.Error.UNKNOWN : OnEngineInitListener.Error.NONE;
        new Handler(Looper.getMainLooper()).post(() -> listener.onEngineInitializationCompleted(error));
    }
}
