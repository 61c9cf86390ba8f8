/*
 * Records, for each sensation kind, the newest timestamp it has received. For locations it also
 * keeps the Location object from the newest update. Except for location, the payload values passed
 * to the update methods are not stored, and the address given to the constructor is not kept.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.location.Location;

public class SensationTracker implements SensationReceiver {
    private long maxAddressTime;
    private long maxAzimuthTime;
    private long maxNameTime;
    private long maxPlayerNameTime;
    private long maxPointsTime;
    private long maxVisibilityTime;
    private Location lastLocation;
    private long lastLocationTime;

    /**
     * Every time starts at 0, so a timestamp of 0 or below never raises one of the max fields.
     */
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
        // A strictly greater test, so repeated or out-of-order timestamps leave the maximum
        // unchanged.
        if (timestamp > maxAzimuthTime)
            maxAzimuthTime = timestamp;

    }

    @Override
    public void updateDeviceAddress(long timestamp, String address) {
        if (timestamp > maxAddressTime)
            maxAddressTime = timestamp;

    }

    @Override
    public void updateDeviceName(long timestamp, String name) {
        if (timestamp > maxNameTime)
            maxNameTime = timestamp;

    }

    @Override
    public void updateLocation(long timestamp, Location location) {
        // The first location is always accepted, even with a timestamp of 0 or below, because
        // lastLocation is null. After that only strictly newer updates replace it: two updates at
        // 100 keep the first.
        if (lastLocation == null || timestamp > lastLocationTime) {
            lastLocation = location;
            lastLocationTime = timestamp;
        }
    }

    @Override
    public void updatePlayerName(long timestamp, String name) {
        if (timestamp > maxPlayerNameTime)
            maxPlayerNameTime = timestamp;

    }

    @Override
    public void updatePlayerPoints(long timestamp, long points) {
        if (timestamp > maxPointsTime)
            maxPointsTime = timestamp;

    }

    @Override
    public void updateVisibility(long timestamp, boolean visibility) {
        if (timestamp > maxVisibilityTime)
            maxVisibilityTime = timestamp;

    }

    @Override
    public void setEnabled(boolean flag) {
    }
}
