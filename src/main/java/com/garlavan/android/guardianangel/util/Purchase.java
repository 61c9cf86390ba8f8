/*
 * Parses the store's purchase-data JSON into fixed fields. getString and getInt throw
 * JSONException when productId or purchaseState is missing or has the wrong type. orderId and
 * developerPayload fall back to empty strings when absent.
 */
package com.garlavan.android.guardianangel.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: the signed purchase data JSON and its signature.
 * productId and purchaseState must be present; purchaseState 0 means purchased.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String orderId;
    private final String purchaseToken;
    private final String developerPayload;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        // Rejects null up front with a JSONException, the same failure type that callers already
        // handle for bad JSON.
        if (jsonPurchaseInfo == null) {
            throw new JSONException("No purchase data");
        }
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.getString("productId");
        purchaseState = json.getInt("purchaseState");
        orderId = json.optString("orderId");
        // Uses purchaseToken, else token, else an empty string. For example, {"token":"abc"} gives
        // "abc", and an object with neither key gives "".
        purchaseToken = json.optString("purchaseToken", json.optString("token"));
        developerPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
