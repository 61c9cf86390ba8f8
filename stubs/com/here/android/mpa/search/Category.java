// Stand-in for the HERE SDK's search Category: a place category with a display name, and the
// top-level categories (Global) that a CategoryFilter can select.
package com.here.android.mpa.search;

public class Category {

    /** Top-level categories. A place file names them by id ("eat-drink") or constant name. */
    public enum Global {
        EAT_DRINK("eat-drink"),
        GOING_OUT("going-out"),
        SIGHTS_MUSEUMS("sights-museums"),
        NATURAL_GEOGRAPHICAL("natural-geographical"),
        TRANSPORT("transport"),
        ACCOMMODATION("accommodation"),
        LEISURE_OUTDOOR("leisure-outdoor"),
        SHOPPING("shopping"),
        BUSINESS_SERVICES("business-services"),
        FACILITIES("facilities"),
        AREAS_BUILDINGS("areas-buildings");

        private final String id;

        Global(String id) {
            this.id = id;
        }

        boolean matches(String categoryId) {
            return categoryId != null
                    && (id.equalsIgnoreCase(categoryId) || name().equalsIgnoreCase(categoryId));
        }
    }

    private final String id;
    private final String name;

    Category(String id, String name) {
        this.id = id;
        this.name = name;
    }

    String id() {
        return id;
    }

    public String getName() {
        return name;
    }
}
