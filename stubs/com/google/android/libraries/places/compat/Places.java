// Stand-in for the Google Places compat library's entry point. The app only asks for the two
// clients and never uses them; each is a small object that remembers its context.
package com.google.android.libraries.places.compat;

import android.content.Context;

public final class Places {
    private Places() {
    }

    /** A place-data client bound to a context. */
    public static final class GeoDataClient {
        private final Context context;

        GeoDataClient(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }

    /** A current-place client bound to a context. */
    public static final class PlaceDetectionClient {
        private final Context context;

        PlaceDetectionClient(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }

    /** options may be null. */
    public static GeoDataClient getGeoDataClient(Context context, Object options) {
        return new GeoDataClient(context);
    }

    /** options may be null. */
    public static PlaceDetectionClient getPlaceDetectionClient(Context context, Object options) {
        return new PlaceDetectionClient(context);
    }
}
