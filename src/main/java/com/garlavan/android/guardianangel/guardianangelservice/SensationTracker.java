package com.garlavan.android.guardianangel.guardianangelservice;

import android.location.Location;

/**
 * Keeps the newest timestamp seen for each field. Only a strictly newer timestamp advances it, so
 * equal or older repeats are ignored. Location is the only update whose value is also kept.
 */
public class SensationTracker implements SensationReceiver {
    private long maxAddressTime;
    private long maxAzimuthTime;
    private long maxNameTime;
    private long maxPlayerNameTime;
    private long maxPointsTime;
    private long maxVisibilityTime;
    private Location lastLocation;
    private long lastLocationTime;

    public SensationTracker(String address) {
        maxAddressTime = 0;
        maxNameTime = 0;
        maxVisibilityTime = 0;
        lastLocation = null;
        lastLocationTime = 0;
        maxPlayerNameTime = 0;
        maxAzimuthTime = 0;
        maxPointsTime = 0;
    }

    @Override
    public void updateAzimuth(long timestamp, float azimuth) {
        boolean update = true;
        update = timestamp > maxAzimuthTime;
        if (update)
            maxAzimuthTime = timestamp;

    }

    @Override
    public void updateDeviceAddress(long timestamp, String address) {
        boolean update = true;
        update = timestamp > maxAddressTime;
        if (update)
            maxAddressTime = timestamp;

    }

    @Override
    public void updateDeviceName(long timestamp, String name) {
        boolean update = true;
        update = timestamp > maxNameTime;
        if (update)
            maxNameTime = timestamp;

    }

    @Override
    public void updateLocation(long timestamp, Location location) {
        boolean update = true;
        // The first location is accepted whatever its timestamp. After that only strictly newer
        // ones replace it. A null location leaves the slot empty, so the next one is again
        // accepted regardless of timestamp.
        update = lastLocation == null || timestamp > lastLocationTime;
        if (update) {
            lastLocation = location;
            lastLocationTime = timestamp;
        }
    }

    @Override
    public void updatePlayerName(long timestamp, String name) {
        boolean update = true;
        update = timestamp > maxPlayerNameTime;
        if (update)
            maxPlayerNameTime = timestamp;

    }

    @Override
    public void updatePlayerPoints(long timestamp, long points) {
        boolean update = true;
        update = timestamp > maxPointsTime;
        if (update)
            maxPointsTime = timestamp;

    }

    @Override
    public void updateVisibility(long timestamp, boolean visibility) {
        boolean update = true;
        update = timestamp > maxVisibilityTime;
        if (update)
            maxVisibilityTime = timestamp;

    }

    @Override
    public void setEnabled(boolean flag) {
    }
}
