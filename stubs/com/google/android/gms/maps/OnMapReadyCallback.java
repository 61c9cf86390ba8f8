// Stand-in for the Google Maps SDK's map-ready callback: MapView.getMapAsync hands the map to
// onMapReady.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    /** Called with the map once it is ready. */
    void onMapReady(GoogleMap map);
}
