/*
 * Parses one product-details JSON string. getString throws JSONException when productId is
 * missing, while price, title and description fall back to empty strings.
 */
package com.garlavan.android.guardianangel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store describes it (a DETAILS_LIST entry). productId must be present.
 */
public class SkuDetails {

    private final String sku;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String json) throws JSONException {
        // Turns null into a JSONException, so callers need to handle only one failure type.
        if (json == null) {
            throw new JSONException("No product details");
        }
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
