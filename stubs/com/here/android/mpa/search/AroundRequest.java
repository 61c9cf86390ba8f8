// Stand-in for the HERE SDK's AroundRequest: the places within a radius of a point, optionally
// only those in the categories of a CategoryFilter.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

public class AroundRequest extends DiscoveryRequest {

    private CategoryFilter filter;

    public AroundRequest() {
    }

    public AroundRequest setSearchArea(GeoCoordinate center, int radiusMetres) {
        setArea(center, radiusMetres);
        return this;
    }

    public AroundRequest setCategoryFilter(CategoryFilter filter) {
        this.filter = filter;
        return this;
    }

    @Override
    boolean accepts(Place place) {
        return filter == null || filter.accepts(place);
    }
}
