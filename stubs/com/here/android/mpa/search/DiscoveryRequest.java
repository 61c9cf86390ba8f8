// Stand-in for the HERE SDK's DiscoveryRequest: a search for places within a circle. execute
// reads the place file, keeps the places inside the circle that the concrete request accepts,
// nearest first, and hands a page of PlaceLinks to the listener on the main looper.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class DiscoveryRequest {

    private GeoCoordinate center;
    private int radius;

    DiscoveryRequest() {
    }

    void setArea(GeoCoordinate center, int radiusMetres) {
        this.center = center;
        this.radius = radiusMetres;
    }

    /** Whether a place inside the search circle belongs to this request's result. */
    abstract boolean accepts(Place place);

    public void execute(ResultListener<DiscoveryResultPage> listener) {
        if (center == null || radius <= 0) {
            PlaceData.deliver(listener, null, ErrorCode.BAD_REQUEST);
            return;
        }
        List<Place> places;
        try {
            places = PlaceData.load();
        } catch (PlaceData.DataException e) {
            PlaceData.deliver(listener, null, ErrorCode.UNKNOWN);
            return;
        }
        List<Place> found = new ArrayList<>();
        List<Float> distances = new ArrayList<>();
        for (Place place : places) {
            float distance = PlaceData.distance(center, place.getLocation().getCoordinate());
            if (distance <= radius && accepts(place)) {
                found.add(place);
                distances.add(distance);
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < found.size(); i++) {
            order.add(i);
        }
        order.sort(Comparator.comparing(distances::get));
        List<DiscoveryResult> items = new ArrayList<>();
        for (int i : order) {
            items.add(new PlaceLink(found.get(i).getId()));
        }
        PlaceData.deliver(listener, new DiscoveryResultPage(items), ErrorCode.NONE);
    }
}
