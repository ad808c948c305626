// Plain stand-in for Play billing's in-app billing service (the store app's side), not the store.
// It answers unpaid: billing is supported, nothing is owned, and a purchase is never made
// (getBuyIntent answers response 1, user canceled, with no intent). Only a test's own call to
// addOwnedPurchase gives it an owned purchase, which consumePurchase then removes.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService extends Service {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_NOT_OWNED = 8;
    /** Owned purchases by token: {sku, purchase data, signature}. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

    /** For tests only: the store now holds this purchase (purchase data JSON with purchaseToken). */
    public static synchronized void addOwnedPurchase(String purchaseData, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseData);
        owned.put(o.getString("purchaseToken"), new String[] {o.optString("productId"), purchaseData, signature});
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Any type other than inapp, subs included, answers billing unavailable here, while
            // the Play store service also supports subscriptions.
            return "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            synchronized (BillingService.class) {
                for (String[] p : owned.values()) {
                    if (skus != null && skus.contains(p[0])) {
                        // Details are built only for owned SKUs and carry no price, whereas the
                        // Play store service describes each requested product it sells, price
                        // included.
                        details.add("{\"productId\":" + JSONObject.quote(p[0]) + ",\"type\":\"inapp\",\"title\":"
                                + JSONObject.quote(p[0]) + "}");
                    }
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("DETAILS_LIST", details);
            return b;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", USER_CANCELED);
            return b;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
            synchronized (BillingService.class) {
                for (String[] p : owned.values()) {
                    skus.add(p[0]);
                    data.add(p[1]);
                    sigs.add(p[2]);
                }
            }
            Bundle b = new Bundle();
            b.putInt("RESPONSE_CODE", OK);
            b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
            return b;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingService.class) {
                return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
