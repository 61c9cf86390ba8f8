// Stand-in for the store app's in-app billing service (the other end of c.a.b.a.a_2), running in
// this process. A test or launcher registers an instance with Robolectric for the intent
// "com.android.vending.billing.InAppBillingService.BIND", package "com.android.vending".
// It answers as for a user who has paid nothing: no owned purchases, details for every SKU asked,
// and every buy request refused with BILLING_UNAVAILABLE (3). Only addOwnedPurchase, called by a
// test, gives it a purchase. It records the queries and buy requests it got.
package c.a.b.a;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingStore extends a_2.a_3 {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final List<String> ownedSkus = new ArrayList<>();
    private final List<String> ownedData = new ArrayList<>();
    private final List<String> ownedSignatures = new ArrayList<>();

    private final List<List<String>> detailsRequests = new ArrayList<>();
    private final List<String> buyRequests = new ArrayList<>();
    private int purchaseQueries;

    @Override
    public synchronized Bundle P(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        detailsRequests.add(skus == null ? Collections.<String>emptyList() : new ArrayList<>(skus));
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        if (skus == null || packageName == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skus) {
                JSONObject product = new JSONObject();
                product.put("productId", sku);
                product.put("type", "inapp");
                product.put("price", "\u20ac0.99");
                product.put("title", sku + " (" + packageName + ")");
                product.put("description", "In-app product " + sku);
                details.add(product.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle S(int apiVersion, String packageName, String type, String continuationToken) {
        purchaseQueries++;
        Bundle result = new Bundle();
        if (apiVersion < 3) {
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }
        boolean inapp = "inapp".equals(type);
        // Everything fits one page, so no continuation token is ever handed out.
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", inapp ? new ArrayList<>(ownedSkus) : new ArrayList<>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", inapp ? new ArrayList<>(ownedData) : new ArrayList<>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", inapp ? new ArrayList<>(ownedSignatures) : new ArrayList<>());
        return result;
    }

    @Override
    public synchronized Bundle C(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        buyRequests.add(sku);
        // Nothing is for sale here: no BUY_INTENT, so no purchase flow starts.
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    /**
     * Test setter: from now on the owned purchases include this one. The SKU listed with it is
     * the productId of the purchase data, or "" when the data is not JSON.
     */
    public synchronized void addOwnedPurchase(String purchaseData, String signature) {
        String sku;
        try {
            sku = new JSONObject(purchaseData).optString("productId", "");
        } catch (JSONException e) {
            sku = "";
        }
        ownedSkus.add(sku);
        ownedData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    /**
     * The SKU of each buy request received, in order.
     */
    public synchronized List<String> getBuyRequests() {
        return new ArrayList<>(buyRequests);
    }

    /**
     * The SKU list of each product details query received, in order.
     */
    public synchronized List<List<String>> getDetailsRequests() {
        return new ArrayList<>(detailsRequests);
    }

    /**
     * How many owned-purchases queries were received.
     */
    public synchronized int getPurchaseQueries() {
        return purchaseQueries;
    }
}
