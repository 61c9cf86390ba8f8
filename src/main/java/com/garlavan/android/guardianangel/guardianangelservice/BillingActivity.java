/*
 * Shows the billing status in a single TextView that BillingManager's callbacks keep up to date.
 * onCreate registers this screen with BillingManager. It then either starts buying the given SKU
 * or runs PurchaseRefreshTask on a new thread. Purchase results arrive in onActivityResult and are
 * passed back to BillingManager after checking. Each callback stores its text in a field, and
 * show() rebuilds the whole display from those fields.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.garlavan.android.guardianangel.guideme.R;
import com.garlavan.android.guardianangel.util.Purchase;
import com.garlavan.android.guardianangel.util.SkuDetails;

/**
 * The in-app products screen. The service opens it to buy a product (extra SKU) or, without one,
 * to show the products and restore what was bought; BillingManager reports to it.
 */
public class BillingActivity extends Activity {
    static final String SKU = "sku";
    private static final int PURCHASE_REQUEST = 1764;

    private TextView text;
    private boolean connected;
    /**
     * Both product lines start empty, so until details arrive show() prints blank lines below the
     * connection status.
     */
    private String filterText = "";
    private String gpsCenteringText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(this);
        setContentView(text);
        // Registration comes before the purchase or refresh starts, so BillingManager has a screen
        // to report to; onDestroy clears it.
        BillingManager.refreshActivity(this);
        String sku = getIntent().getStringExtra(SKU);
        if (sku != null) {
            BillingManager.startPurchase(sku);
        } else {
            new Thread(new PurchaseRefreshTask()).start();
        }
    }

    @Override
    protected void onDestroy() {
        BillingManager.clearActivity();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only under request code 1764, with RESULT_OK, intent data, and response
        // code 0; anything else leaves the screen unchanged.
        if (requestCode == PURCHASE_REQUEST && resultCode == RESULT_OK && data != null
                && BillingManager.getResponseCodeFromIntent(data) == 0) {
            Purchase purchase = BillingManager.verifyPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // A null from verifyPurchase drops the purchase without updating the text.
            if (purchase != null) {
                BillingManager.handlePurchaseResult(this, purchase);
            }
        }
    }

    void setBillingConnected(boolean connected) {
        this.connected = connected;
        show();
    }

    void onFilterDetails(SkuDetails details) {
        filterText = details.getTitle() + " " + details.getPrice();
        show();
    }

    void onGpsCenteringDetails(SkuDetails details) {
        gpsCenteringText = details.getTitle() + " " + details.getPrice();
        show();
    }

    void onFilterPurchased(Purchase purchase) {
        filterText = purchase.getSku() + " " + getString(R.string.purchased);
        show();
    }

    void onGpsCenteringPurchased(Purchase purchase) {
        gpsCenteringText = purchase.getSku() + " " + getString(R.string.purchased);
        show();
    }

    /**
     * BillingManager may report from its worker threads.
     */
    private void show() {
        // The text is built on the calling thread. For example, if only the filter details have
        // arrived, it reads: status, filter title and price, then an empty line.
        final String shown = getString(connected ? R.string.billing_connected : R.string.billing_not_connected)
                + "\n" + filterText + "\n" + gpsCenteringText;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text.setText(shown);
            }
        });
    }
}
