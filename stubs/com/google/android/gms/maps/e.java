// Stand-in for the Google Maps SDK's map-ready callback: MapView.a(e) hands the map to a(c_2).
package com.google.android.gms.maps;

public interface e {
    /** Called with the map once it is ready. */
    void a(c_2 map);
}
