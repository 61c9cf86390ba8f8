// Stand-in for the HERE SDK's details request of a PlaceLink: looks the place up by id in the
// place file and hands the full Place to the listener on the main looper. A test may make the next
// request for a place fail.
package com.here.android.mpa.search;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlaceRequest {

    private static final Set<String> failing = Collections.synchronizedSet(new HashSet<>());

    private final String placeId;

    /** For a test: the next details request for this place fails with UNKNOWN, as a server error would. */
    public static void failNext(String placeId) {
        failing.add(placeId);
    }

    PlaceRequest(String placeId) {
        this.placeId = placeId;
    }

    public void execute(ResultListener<Place> listener) {
        if (failing.remove(placeId)) {
            PlaceData.deliver(listener, null, ErrorCode.UNKNOWN);
            return;
        }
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
