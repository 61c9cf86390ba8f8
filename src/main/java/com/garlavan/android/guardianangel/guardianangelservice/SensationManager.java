/*
 * Keeps one SensationReceiver per device address in a map, creating a SensationTracker the first
 * time an address appears. Incoming Sensations are then routed by type to the matching update
 * method on that receiver, always passing the sensation's own timestamp. Both entry points return
 * the receiver they used, so the caller can keep working with it.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import java.util.HashMap;
import java.util.Map;

public class SensationManager implements SensationHost {
    private Map<String, SensationReceiver> sensationTrackers;

    public SensationManager() {
        sensationTrackers = new HashMap<String, SensationReceiver>();
    }

    /**
     * Gets or creates the receiver, so repeated calls for one address reuse it. The enabled flag
     * is reapplied on every call.
     */
    public SensationReceiver trackFlag(String address, boolean enabled) {
        SensationReceiver receiver = sensationTrackers.get(address);
        if (receiver == null) {
            receiver = new SensationTracker(address);
            sensationTrackers.put(address, receiver);
        }
        receiver.setEnabled(enabled);
        return receiver;
    }

    /**
     * The map key is the caller's address, not the sensation's sourceId. For DeviceAddress the
     * sourceId is passed as the value. Shot, Hit and Unknown match no case, so they only create
     * the receiver if it is missing.
     */
    public SensationReceiver trackSensation(String address, Sensation sensation) {
        SensationReceiver receiver = sensationTrackers.get(address);
        if (receiver == null) {
            receiver = new SensationTracker(address);
            sensationTrackers.put(address, receiver);
        }
        switch (sensation.getType()) {
            case Azimuth:
                receiver.updateAzimuth(sensation.getTimestamp(), sensation.getAzimuth());
                break;
            case DeviceAddress:
                receiver.updateDeviceAddress(sensation.getTimestamp(), sensation.getSourceId());
                break;
            case DeviceName:
                receiver.updateDeviceName(sensation.getTimestamp(), sensation.getDeviceName());
                break;
            case Location:
                receiver.updateLocation(sensation.getTimestamp(), sensation.getLocation());
                break;
            case PlayerName:
                receiver.updatePlayerName(sensation.getTimestamp(), sensation.getPlayerName());
                break;
            case PlayerPoints:
                receiver.updatePlayerPoints(sensation.getTimestamp(), sensation.getPlayerPoints());
                break;
            case Visibility:
                receiver.updateVisibility(sensation.getTimestamp(), sensation.isVisible());
        }
        return receiver;
    }
}
