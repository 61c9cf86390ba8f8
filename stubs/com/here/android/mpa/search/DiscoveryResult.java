// Stand-in for the HERE SDK's DiscoveryResult: one item of a discovery result page, either a
// link to a place or a link to a further discovery request.
package com.here.android.mpa.search;

public abstract class DiscoveryResult {

    public enum ResultType {
        PLACE,
        DISCOVERY
    }

    DiscoveryResult() {
    }

    public abstract ResultType getResultType();
}
