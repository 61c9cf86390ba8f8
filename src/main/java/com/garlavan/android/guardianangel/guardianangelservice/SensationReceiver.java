/*
 * Callbacks, one per payload kind, each given the sensation's timestamp with its value, plus an
 * enable switch. SensationManager calls these when routing sensations.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.location.Location;

public interface SensationReceiver {
    void updateAzimuth(long timestamp, float azimuth);

    void updateDeviceAddress(long timestamp, String address);

    void updateDeviceName(long timestamp, String name);

    void updateLocation(long timestamp, Location location);

    void updatePlayerName(long timestamp, String name);

    void updatePlayerPoints(long timestamp, long points);

    void updateVisibility(long timestamp, boolean visibility);

    void setEnabled(boolean flag);
}
