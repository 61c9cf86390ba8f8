/*
 * Keeps all in-app billing state in static fields shared by every caller: the binding to the
 * billing service, product details and purchases keyed by SKU, the attached activity and a
 * purchase listener. The constructor stores the service and listener, builds the verifier and
 * starts binding. When the binding connects, two background threads fill the details map and the
 * purchase map, and each stored purchase is reported to the listener. refreshActivity pushes
 * cached purchases and details to a newly shown activity, and launchPurchaseFlow starts a purchase
 * whose result handlePurchaseResult stores and forwards. The constructor must run first, because
 * the loaders call service and storePurchase calls listener.
 */
package com.garlavan.android.guardianangel.guardianangelservice;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.garlavan.android.guardianangel.util.BillingSecurity;
import com.garlavan.android.guardianangel.util.Purchase;
import com.garlavan.android.guardianangel.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class BillingManager {

    /**
     * One entry per SKU, so a later purchase of the same SKU replaces the earlier one; entries are
     * never removed.
     */
    private static final Map<String, Purchase> purchaseMap = new HashMap<>();
    /**
     * Filled by loadSkuDetails and read by refreshActivity; an SKU is missing until its details
     * have loaded.
     */
    private static final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; connectService treats
     * null as the signal to bind.
     */
    private static c.a.b.a.a_2 billingService;

    /**
     * The activity currently attached, or null; when set, binding and unbinding go through it and
     * callbacks are pushed to it.
     */
    private static BillingActivity activity;
    private static GuardianAngelService service;
    private static PurchaseListener listener;
    /**
     * Created once by connectService and reset to null only after a successful unbind in
     * disconnectService.
     */
    private static ServiceConnection serviceConnection;
    // placeholder: replace with the app's own salt
    private static final byte[] obfuscationSalt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Built in the constructor, so verifyPurchase and restorePurchases depend on the constructor
     * having run.
     */
    private static c.b.a.b.a.a_2 purchaseVerifier;

    /**
     * Runs on a loader thread after the connection and caches each parsed entry by its SKU. It
     * returns without changes on a remote failure, a null bundle or a non-zero response code, and
     * an entry that fails to parse is skipped while the others are kept.
     */
    static void loadSkuDetails() {
        /*
          Create a bundle and put a string array list into the bundle with the key ITEM_ID_LIST.
          This string array list contains all the SKUs of the products you want the details for
         */
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(GuardianAngelService.FILTER_SKU);
        skuList.add(GuardianAngelService.GPS_MAP_CENTERING_SKU);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle bundle = null;
        try {
            bundle = billingService.P(3, service.getPackageName(), "inapp", querySkus);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (bundle == null) {
            return;
        }
        // A bundle without RESPONSE_CODE also counts as success here, because getResponseCode maps
        // a missing code to 0.
        if (getResponseCode(bundle) == 0) {
            ArrayList<String> details = bundle.getStringArrayList("DETAILS_LIST");
            for (String json : details) {
                SkuDetails product = null;
                try {
                    product = new SkuDetails(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (product != null) {
                    String sku = product.getSku();
                    skuDetailsMap.put(sku, product);
                }
            }
        }
    }

    /**
     * Pages through owned purchases, passing each page's continuation token into the next request
     * until a page has none. Entries that pass verifyPurchase are stored and reported to the
     * listener, and the others are dropped.
     */
    static void restorePurchases() {
        // A null token asks for the first page.
        String continuationToken = null;
        do {
            Bundle purchasesBundle = null;
            try {
                purchasesBundle = billingService.S(3, service.getPackageName(), "inapp", continuationToken);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (purchasesBundle != null && BillingManager.getResponseCode(purchasesBundle) == 0) {
                ArrayList<String> purchaseDataList = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = purchasesBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ArrayList<String> skuList = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // A null token here ends the do-while after this page.
                continuationToken = purchasesBundle.getString("INAPP_CONTINUATION_TOKEN");
                // The three lists are index-aligned, so entry i of each describes the same
                // purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = skuList.get(i);
                    Purchase purchase = verifyPurchase(purchaseData, signature);
                    if (purchase != null) {
                        storePurchase(purchase);
                    }
                }
            }
        } while (continuationToken != null);
    }

    public static void launchPurchaseFlow(BillingActivity activity, String sku, int requestCode) {
        // The activity is stored before connectService, so any new binding is made through the
        // activity. Binding is asynchronous, so a call made before the connection arrives returns
        // at the null check without launching anything.
        BillingManager.activity = activity;
        connectService();
        if (billingService == null || service == null || BillingManager.activity == null) {
            return;
        }
        /*
          Gets a bundle that will tell us if Google Play was able to set up the buy intent
          get the pending intent from the bundle and use startIntentSenderForResult to start the pending intent
         */
        Bundle buyIntentBundle = null;
        try {
            buyIntentBundle = billingService.C(3, service.getPackageName(), sku, "inapp", BillingSecurity.generatePayload());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (buyIntentBundle != null) {
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                try {
                    // The request code comes back with the result in the activity. The three zeros
                    // are the flags mask, flags values and extra flags, so no intent flags are
                    // changed.
                    BillingManager.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void startPurchase(String sku) {
        // This uses the stored activity, so it only works after refreshActivity or
        // launchPurchaseFlow has set one and before clearActivity.
        if (service == null || activity == null) {
            return;
        }
        launchPurchaseFlow(activity, sku, 1764);
    }

    /**
     * Gets validateKey from purchaseVerifier, then checks the signed data and signature with
     * BillingSecurity. It returns a Purchase only when the check passes and the JSON parses, and
     * otherwise logs and returns null. If getting the key throws, validateKey stays null and is
     * still passed to the check.
     */
    public static Purchase verifyPurchase(String signedData, String sig) {
        Purchase purchase = null;
        String validateKey = null;
        try {
            validateKey = purchaseVerifier.b("yGmrY6gk+JCq443nx/RWw2Vs5zag+Jviu7nlYLhbJFbIj355A5GsCIL5RteLQbage1OXEx9CpKpYR8ulor5kt9m1oHYQoOA58NHKlRJ8UFZWnuxVX1grFHiGDWB1yHQLN5Q26fxP4f1JRMYAKTbrwvQ12Zdy6mgRotZVo2Qb5snxEuQPpYJp098tTbInJUytCHWrOYO+hpF3Zu2JcigWCKa+6+01ptBZpieqBHeTMw8lsZ+/3R43raWPEcqekd5r1rQaK6eF1FJ24b8GQPa1GXwYrka7gASV/yt6JhY+Pbk+iFKoPDd6JBENzdEE1U83f5JtiMCKpTAvXj38lPm30GuWkeS04sPCKsF5JMDWtt0Lw6rdxjn6Y6ZQKPI3vlrvGNHxLWM4hMGlL9pnPh+w+Ewp2cI/G/m1KV2atoB00sNAmC0wk4mDuKw5Y7uLamd1W7gkDnQ4VOHSbJDqXEPEzd+xEpqZdbHKthc0bb9up8YYl0D0lU6ltWrU5fWrn9KWevu/3/tK3vs52pNZbPKrdkE+1DaYSmLT7lVhTSSmUj6PG/xxklZ08/r6J9IUxv3YQp9xSnOH+fgvYM1T5YKWvUBLfu0LcvJbJdYfGwtWSdSkYThwqT6OGAqq8aRua0y64+C1pfVBNjvWJ3QAL9Kz7FdtMD21xDT0+bIjpxsb4wNt4OM+QAWSCvw9SKJmPqzl",
                    "OBFUSCATION_KEY_PLACEHOLDER");
        } catch (c.b.a.b.a.b_2 e) {
            e.printStackTrace();
        }
        if (BillingSecurity.verifyPurchase(validateKey, signedData, sig)) {
            try {
                purchase = new Purchase("inapp", signedData, sig);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (purchase != null) {
                return purchase;
            } else {
                Log.d("BillingManager", "getPurchase purchaseData ERROR, WE HAVE A PROBLEM, purchaseData " + signedData);
            }
        } else {
            Log.d("BillingManager", "getPurchase signature ERROR, WE HAVE A PROBLEM, signature " + sig);
        }
        return purchase;
    }

    /**
     * This overwrites the shared statics, so a second instance replaces the first one's listener.
     * The activity is cleared so that the first bind goes through the service. purchaseVerifier is
     * built before connectService, because the connection starts threads that call verifyPurchase.
     */
    public BillingManager(GuardianAngelService service, PurchaseListener listener) {
        BillingManager.service = service;
        BillingManager.activity = null;
        BillingManager.listener = listener;
        BillingManager.purchaseVerifier = new c.b.a.b.a.a_2(
                BillingManager.obfuscationSalt,
                service.getPackageName(),
                "OBFUSCATION_KEY_PLACEHOLDER");
        connectService();
    }

    protected static void clearActivity() {
        activity = null;
    }

    /**
     * Reads the response code from a billing result bundle; a missing code means success.
     */
    public static int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0; // Success
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (!(code instanceof Long)) {
            // Any type other than Integer or Long is thrown as an error rather than returned as a
            // code.
            throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
        }
        // A Long code is narrowed to int; for example, 7L gives 7.
        return (int) (long) (Long) code;
    }

    /**
     * Reads the response code from the extras of a billing result intent; a missing code means success.
     */
    public static int getResponseCodeFromIntent(Intent i) {
        Object code = i.getExtras().get("RESPONSE_CODE");
        if (code == null) {
            return 0; // Success
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (!(code instanceof Long)) {
            // Same rules as getResponseCode, applied to the intent's extras.
            throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
        }
        return (int) (long) (Long) code;
    }

    /**
     * Reports connected only when the connection object exists and the binder has arrived; nothing
     * happens without an attached activity.
     */
    private static void notifyConnectionState() {
        if (activity != null)
            activity.setBillingConnected(serviceConnection != null && billingService != null);
    }

    /**
     * Attaches a newly shown activity and replays cached state: first the owned purchases, then
     * the details for each SKU that has already loaded. Details that load later are not pushed by
     * loadSkuDetails, so the activity only receives them on a later refresh.
     */
    protected static void refreshActivity(BillingActivity activity) {
        BillingManager.activity = activity;
        connectService();
        notifyOwnedPurchases();
        if (skuDetailsMap.containsKey(GuardianAngelService.FILTER_SKU)) {
            BillingManager.activity.onFilterDetails(skuDetailsMap.get(GuardianAngelService.FILTER_SKU));
        }
        if (skuDetailsMap.containsKey(GuardianAngelService.GPS_MAP_CENTERING_SKU)) {
            BillingManager.activity.onGpsCenteringDetails(skuDetailsMap.get(GuardianAngelService.GPS_MAP_CENTERING_SKU));
        }
    }

    /**
     * The purchase is stored first, so the listener hears of it before the activity. The purchase
     * must not be null, since getSku is called on it. An SKU other than the two known ones is
     * stored but gets no activity callback.
     */
    public static void handlePurchaseResult(BillingActivity activity, Purchase purchase) {
        storePurchase(purchase);
        if (purchase.getSku().equals(GuardianAngelService.FILTER_SKU)) {
            activity.onFilterPurchased(purchase);
        } else if (purchase.getSku().equals(GuardianAngelService.GPS_MAP_CENTERING_SKU)) {
            activity.onGpsCenteringPurchased(purchase);
        }
    }

    private static void storePurchase(Purchase purchase) {
        if (purchase != null) {
            purchaseMap.put(purchase.getSku(), purchase);
            // Purchase state 0 is reported as purchased, and any other state as not purchased.
            listener.onPurchaseUpdated(purchase.getSku(), purchase.getPurchaseState() == 0);
        }
    }

    /**
     * Called from refreshActivity and from PurchaseRefreshTask, and the activity callbacks run on
     * whichever thread calls it.
     */
    static void notifyOwnedPurchases() {
        if (activity == null) {
            return;
        }
        if (BillingManager.purchaseMap.containsKey(GuardianAngelService.FILTER_SKU)) {
            activity.onFilterPurchased(BillingManager.purchaseMap.get(GuardianAngelService.FILTER_SKU));
        }
        if (BillingManager.purchaseMap.containsKey(GuardianAngelService.GPS_MAP_CENTERING_SKU)) {
            activity.onGpsCenteringPurchased(purchaseMap.get(GuardianAngelService.GPS_MAP_CENTERING_SKU));
        }
    }

    /**
     * Creates the connection object once and then reuses it. It binds only while billingService is
     * null, through the activity if one is attached and otherwise through the service. If already
     * connected, it only reports the state again.
     */
    private static void connectService() {
        if (serviceConnection == null) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    billingService = c.a.b.a.a_2.a_3.j(service);
                    // The remote calls run on their own threads instead of the main thread, where
                    // this callback is delivered.
                    new Thread(new SkuDetailsLoader()).start();
                    new Thread(new PurchaseRestorer()).start();
                    BillingManager.notifyConnectionState();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    billingService = null;
                    BillingManager.notifyConnectionState();
                }
            };
        }
        if (billingService == null) {
            Intent i = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            // bindService needs an explicit intent, so the package is set.
            i.setPackage("com.android.vending");
            if (activity != null) {
                activity.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                service.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } else {
            BillingManager.notifyConnectionState();
        }
    }

    public static void disconnectService() {
        // Unbinds only when an activity is attached and the binder is present. serviceConnection
        // is cleared only if unbindService succeeds, and any exception is ignored.
        if (activity != null && billingService != null) {
            if (serviceConnection != null) {
                try {
                    activity.unbindService(serviceConnection);
                    serviceConnection = null;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * purchased is true only when the purchase state is 0.
     */
    public interface PurchaseListener {
        void onPurchaseUpdated(String sku, boolean purchased);
    }

}
