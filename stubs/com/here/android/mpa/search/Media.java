// Stand-in for the HERE SDK's Media: a media item attached to a place. Only images exist here.
package com.here.android.mpa.search;

public abstract class Media {

    public enum Type {
        IMAGE
    }

    Media() {
    }

    public abstract Type getType();
}
