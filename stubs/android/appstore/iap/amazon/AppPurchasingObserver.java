// Stand-in for AppPurchasingObserver of the Amazon in-app purchasing sample helper (appstore.iap.amazon): passes the
// SDK stand-in's answers (all failures) on to the screen's listener.
package appstore.iap.amazon;

import android.app.Activity;
import android.content.Context;

import com.amazon.inapp.purchasing.PurchasingManager;

public class AppPurchasingObserver implements PurchasingManager.Observer {

    /** Keeps the user's Amazon purchases; with no Amazon account there are none to keep. */
    public static class PurchaseDataStorage {
        public PurchaseDataStorage(Context context) {
        }
    }

    private AppPurchasingObserverListener listener;

    public AppPurchasingObserver(Activity activity, PurchaseDataStorage storage) {
    }

    public void setListener(AppPurchasingObserverListener listener) {
        this.listener = listener;
    }

    /** Without a user the purchase updates cannot be fetched either. */
    @Override
    public void onGetUserIdResponseFailed(String requestId) {
        listener.onPurchaseUpdatesResponseFailed(requestId);
    }

    @Override
    public void onItemDataResponseFailed(String requestId) {
        listener.onItemDataResponseFailed(requestId);
    }

    @Override
    public void onPurchaseResponseFailed(String requestId, String sku) {
        listener.onPurchaseResponseFailed(requestId);
    }
}
