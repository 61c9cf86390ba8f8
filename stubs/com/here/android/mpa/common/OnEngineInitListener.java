// Stand-in for the HERE SDK's OnEngineInitListener: told once when the map engine is ready.
package com.here.android.mpa.common;

public interface OnEngineInitListener {

    enum Error {
        NONE,
        UNKNOWN
    }

    void onEngineInitializationCompleted(Error error);
}
