// Stand-in for the HERE SDK's SearchRequest: a text search within a radius of a point. A place
// matches when its name, a category name, an extended attribute (its description) or its street
// or city contains any word of the text, ignoring case.
package com.here.android.mpa.search;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchRequest extends DiscoveryRequest {

    private final List<String> words = new ArrayList<>();

    public SearchRequest(String text) {
        if (text != null) {
            for (String word : text.trim().split("\\s+")) {
                if (!word.isEmpty()) {
                    words.add(word.toLowerCase(Locale.ROOT));
                }
            }
        }
    }

    public SearchRequest setSearchArea(GeoCoordinate center, int radiusMetres) {
        setArea(center, radiusMetres);
        return this;
    }

    @Override
    boolean accepts(Place place) {
        List<String> texts = new ArrayList<>();
        texts.add(place.getName());
        for (Category category : place.getCategories()) {
            texts.add(category.getName());
        }
        for (ExtendedAttribute attribute : place.getExtendedAttributes()) {
            texts.add(attribute.getLabel());
            texts.add(attribute.getText());
        }
        Address address = place.getLocation().getAddress();
        texts.add(address.getStreet());
        texts.add(address.getCity());
        for (String text : texts) {
            if (text == null) {
                continue;
            }
            String lower = text.toLowerCase(Locale.ROOT);
            for (String word : words) {
                if (lower.contains(word)) {
                    return true;
                }
            }
        }
        return false;
    }
}
