package com.garlavan.android.guardianangel.guardianangelservice;

/**
 * Passes the held searcher to PlaceSearcher.loadContacts when run.
 */
class ServiceRunnable implements Runnable {
    final PlaceSearcher searcher;

    ServiceRunnable(PlaceSearcher searcher) {
        this.searcher = searcher;
    }

    @Override
    public void run() {
        PlaceSearcher.loadContacts(searcher);
    }
}
