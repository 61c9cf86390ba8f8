// Stand-in for the HERE SDK's PlaceLink: a search hit that names a place; its details request
// fetches the full Place.
package com.here.android.mpa.search;

public class PlaceLink extends DiscoveryResult {

    private final String placeId;

    PlaceLink(String placeId) {
        this.placeId = placeId;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.PLACE;
    }

    public PlaceRequest getDetailsRequest() {
        return new PlaceRequest(placeId);
    }
}
