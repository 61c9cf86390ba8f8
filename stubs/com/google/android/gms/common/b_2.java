// Stand-in for the Google Play services version constant the app hands to the availability
// check (common.a_2.d). The stand-in check accepts any value.
package com.google.android.gms.common;

public class b_2 {
    /** The services version the app asks for. */
    public static final int a = 1;

    private b_2() {
    }
}
