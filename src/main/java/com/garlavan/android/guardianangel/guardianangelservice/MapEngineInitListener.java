/*
 * Runs when map engine initialization completes. On success it marks the engine ready, enables
 * place search, and then either reapplies a navigation state that was requested before the engine
 * was ready or starts a pending place search. On error nothing changes.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import com.here.android.mpa.common.OnEngineInitListener;

class MapEngineInitListener implements OnEngineInitListener {

    final GuardianAngelService service;

    MapEngineInitListener(GuardianAngelService service) {
        this.service = service;
    }

    @Override
    public void onEngineInitializationCompleted(Error error) {
        if (error == Error.NONE) {
            service.mapEngineReady = true;
            service.placeSearcher.setSearchEnabled(service.mapEngineReady);
            // Take care of pending Navigation states.
            switch (service.navigationState) {
                case NavigationStateNavigationOn:
                    // Reapplies the current state together with its destination, so the setter can
                    // act now that the engine is available.
                    service.setNavigationState(GuardianAngelService.NavigationState.NavigationStateNavigationOn, service.targetPlace);
                    break;
                case NavigationStateNavigationToHomeOn:
                    service.setNavigationState(GuardianAngelService.NavigationState.NavigationStateNavigationToHomeOn, service.homePlace);
                    break;
                default: {
                    // A pending search starts only when no navigation state was pending, because
                    // the switch takes a single branch.
                    if (service.placeSearchPending) {
                        service.placeSearchState = GuardianAngelService.PlaceSearchState.PlaceSearchStateAsked;
                        service.placeSearcher.startSearch();
                    }
                    break;
                }
            }
        }
    }
}
