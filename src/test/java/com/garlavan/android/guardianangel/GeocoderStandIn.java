package com.garlavan.android.guardianangel;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the device's geocoding service behind android.location.Geocoder (Robolectric's
 * ShadowGeocoder gives one list for every query). getFromLocationName looks the address text up in
 * the table the run supplies with {@link #put}; an address not in it finds nothing. Used by a test
 * class through {@code @Config(shadows = GeocoderStandIn.class)}.
 */
@Implements(Geocoder.class)
public class GeocoderStandIn {
    private static final Map<String, double[]> TABLE = new ConcurrentHashMap<>();

    /** Makes the address text geocode to the point; clear() empties the table. */
    public static void put(String address, double latitude, double longitude) {
        TABLE.put(address, new double[] {latitude, longitude});
    }

    public static void clear() {
        TABLE.clear();
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> found = new ArrayList<>();
        double[] point = TABLE.get(locationName);
        if (point != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(point[0]);
            address.setLongitude(point[1]);
            found.add(address);
        }
        return found;
    }
}
