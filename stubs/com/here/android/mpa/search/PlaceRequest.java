// Stand-in for the HERE SDK's details request of a PlaceLink: looks the place up by id in the
// place file and hands the full Place to the listener on the main looper.
package com.here.android.mpa.search;

public class PlaceRequest {

    private final String placeId;

    PlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public void execute(ResultListener<Place> listener) {
        try {
            for (Place place : PlaceData.load()) {
                if (place.getId().equals(placeId)) {
                    PlaceData.deliver(listener, place, ErrorCode.NONE);
                    return;
                }
            }
            PlaceData.deliver(listener, null, ErrorCode.NOT_FOUND);
        } catch (PlaceData.DataException e) {
            PlaceData.deliver(listener, null, ErrorCode.UNKNOWN);
        }
    }
}
