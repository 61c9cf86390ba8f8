// Stand-in for the store's in-app billing service interface (version 3 of the AIDL the store
// binds under "com.android.vending.billing.InAppBillingService.BIND"), under the name the app
// calls it by. Only the three calls BillingManager makes are here. The service itself is
// BillingStore in this package; a_3.j hands BillingManager the in-process object.
package c.a.b.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {

    /**
     * Product details: skusBundle carries the SKUs under "ITEM_ID_LIST"; the answer carries
     * "RESPONSE_CODE" and one JSON string per known SKU under "DETAILS_LIST".
     */
    Bundle P(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * Owned purchases: the answer carries "RESPONSE_CODE", the parallel lists
     * "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST", and
     * "INAPP_CONTINUATION_TOKEN" when another page follows.
     */
    Bundle S(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Buy request: the answer carries "RESPONSE_CODE" and, when the store will sell, a
     * PendingIntent under "BUY_INTENT".
     */
    Bundle C(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * Base of a service that lives in this process: it attaches itself as the binder's local
     * interface, so j() gets the object back without any transaction.
     */
    abstract class a_3 extends Binder implements a_2 {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the service behind a binder received in onServiceConnected, or null for a null
         * binder. There is no cross-process proxy here, so a binder that is not a billing service
         * of this process fails with ClassCastException.
         */
        public static a_2 j(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return (a_2) binder;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
