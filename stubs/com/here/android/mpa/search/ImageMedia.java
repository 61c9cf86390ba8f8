// Stand-in for the HERE SDK's ImageMedia: an image of a place, given by its URL.
package com.here.android.mpa.search;

public class ImageMedia extends Media {

    private final String url;

    ImageMedia(String url) {
        this.url = url;
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    public String getUrl() {
        return url;
    }
}
