package com.garlavan.android.guardianangel.guideme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a copy of a list, so the list may change while it is walked.
 */
class ListWrapper<T> implements Iterable<T> {
    private final List<T> copy;

    ListWrapper(List<T> list) {
        copy = list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    @Override
    public Iterator<T> iterator() {
        return copy.iterator();
    }
}
