/*
 * Reloads owned purchases and then pushes them to the attached activity. Restoring first means the
 * activity sees the refreshed map.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

final class PurchaseRefreshTask implements Runnable {
    @Override
    public void run() {
        BillingManager.restorePurchases();
        BillingManager.notifyOwnedPurchases();
    }
}
