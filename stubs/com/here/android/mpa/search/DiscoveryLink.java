// Stand-in for the HERE SDK's DiscoveryLink: a search hit that leads to a further discovery
// request. The place file holds places only, so this stand-in's searches never produce one.
package com.here.android.mpa.search;

public class DiscoveryLink extends DiscoveryResult {

    private final String title;
    private final DiscoveryRequest request;

    DiscoveryLink(String title, DiscoveryRequest request) {
        this.title = title;
        this.request = request;
    }

    @Override
    public ResultType getResultType() {
        return ResultType.DISCOVERY;
    }

    public String getTitle() {
        return title;
    }

    public DiscoveryRequest getRequest() {
        return request;
    }
}
