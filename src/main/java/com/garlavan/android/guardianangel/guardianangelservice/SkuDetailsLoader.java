/*
 * Loads product details for both SKUs on a thread started after connecting.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

final class SkuDetailsLoader implements Runnable {
    @Override
    public void run() {
        BillingManager.loadSkuDetails();
    }
}
