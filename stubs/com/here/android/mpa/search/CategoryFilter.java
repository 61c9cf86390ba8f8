// Stand-in for the HERE SDK's CategoryFilter: the set of top-level categories an AroundRequest
// accepts.
package com.here.android.mpa.search;

import java.util.EnumSet;
import java.util.Set;

public class CategoryFilter {

    private final Set<Category.Global> categories = EnumSet.noneOf(Category.Global.class);

    public CategoryFilter add(Category.Global category) {
        if (category != null) {
            categories.add(category);
        }
        return this;
    }

    /** True when any of the place's categories is one of the added top-level categories. */
    boolean accepts(Place place) {
        for (Category category : place.getCategories()) {
            for (Category.Global global : categories) {
                if (global.matches(category.id())) {
                    return true;
                }
            }
        }
        return false;
    }
}
