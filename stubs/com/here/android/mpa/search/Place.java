// Stand-in for the HERE SDK's search Place: the full details of one place, as a details request
// delivers them.
package com.here.android.mpa.search;

import java.util.Collections;
import java.util.List;

public class Place {

    private final String id;
    private final String name;
    private final String attributionText;
    private final List<ContactDetail> contacts;
    private final List<Category> categories;
    private final List<ExtendedAttribute> extendedAttributes;
    private final Location location;
    private final String viewUri;
    private final String iconUrl;
    private final MediaCollectionPage<ImageMedia> images;

    Place(String id, String name, String attributionText, List<ContactDetail> contacts,
            List<Category> categories, List<ExtendedAttribute> extendedAttributes, Location location,
            String viewUri, String iconUrl, List<ImageMedia> images) {
        this.id = id;
        this.name = name;
        this.attributionText = attributionText;
        this.contacts = Collections.unmodifiableList(contacts);
        this.categories = Collections.unmodifiableList(categories);
        this.extendedAttributes = Collections.unmodifiableList(extendedAttributes);
        this.location = location;
        this.viewUri = viewUri;
        this.iconUrl = iconUrl;
        this.images = new MediaCollectionPage<>(images);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAttributionText() {
        return attributionText;
    }

    public List<ContactDetail> getContacts() {
        return contacts;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public List<ExtendedAttribute> getExtendedAttributes() {
        return extendedAttributes;
    }

    public Location getLocation() {
        return location;
    }

    public String getViewUri() {
        return viewUri;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public MediaCollectionPage<ImageMedia> getImages() {
        return images;
    }
}
