// Stand-in for the HERE SDK's ContactDetail: one contact entry of a place, typed "phone" or
// "website".
package com.here.android.mpa.search;

public class ContactDetail {

    private final String type;
    private final String value;

    ContactDetail(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
