// Stand-in for IabHelper of the Google Play in-app billing helper: no Play billing service here, so every purchase
// fails and nothing is owned; only a test's own call (ownForTest) adds an owned product.
package com.android.vending.billing.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private static final Map<String, Purchase> owned = new HashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Test hook: the user owns this purchase from now on. The app never calls it. */
    public static void ownForTest(Purchase purchase) {
        owned.put(purchase.getSku(), purchase);
    }

    /** Test hook: the user owns nothing again. */
    public static void clearForTest() {
        owned.clear();
    }

    /** Answers later on the main thread, as the billing service connection does. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful."));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.BILLING_UNAVAILABLE,
                        "Billing is not available on this device."), null);
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return new Inventory(owned);
    }
}
