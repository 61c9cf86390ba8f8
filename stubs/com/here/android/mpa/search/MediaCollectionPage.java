// Stand-in for the HERE SDK's page of a place's media items (what Place.getImages() returns).
package com.here.android.mpa.search;

import java.util.Collections;
import java.util.List;

public class MediaCollectionPage<T extends Media> {

    private final List<T> items;

    MediaCollectionPage(List<T> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public List<T> getItems() {
        return items;
    }
}
