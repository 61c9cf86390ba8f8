// Stand-in for the HERE SDK's ExtendedAttribute: a labelled text about a place (opening hours
// and the like).
package com.here.android.mpa.search;

public class ExtendedAttribute {

    private final String label;
    private final String text;

    ExtendedAttribute(String label, String text) {
        this.label = label;
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public String getText() {
        return text;
    }
}
