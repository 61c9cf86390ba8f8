/*
 * Runnable that BillingManager starts on its own thread once billing connects.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

final class PurchaseRestorer implements Runnable {
    @Override
    public void run() {
        BillingManager.restorePurchases();
    }
}
