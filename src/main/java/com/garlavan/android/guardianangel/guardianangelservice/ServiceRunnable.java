package com.garlavan.android.guardianangel.guardianangelservice;

/**
 * Passes the held service to PlaceSearcher.loadContacts when run.
 */
class ServiceRunnable implements Runnable {
    final PlaceSearcher service;

    ServiceRunnable(PlaceSearcher service) {
        this.service = service;
    }

    @Override
    public void run() {
        PlaceSearcher.loadContacts(service);
    }
}
