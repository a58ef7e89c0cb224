// Stand-in for AppPurchasingObserver of the Amazon in-app purchasing sample helper (iap.amazon.observer): records each
// answer of the SDK stand-in (all failures) in the request tracker and passes it on to the screen.
package iap.amazon.observer;

import android.app.Activity;

import com.amazon.inapp.purchasing.PurchasingManager;

import iap.amazon.observer.tracking.RequestState;
import iap.amazon.observer.tracking.RequestTracker;

public class AppPurchasingObserver implements PurchasingManager.Observer {
    private final RequestTracker tracker;
    private PurchasingObserver listener;

    public AppPurchasingObserver(Activity activity, RequestTracker tracker) {
        this.tracker = tracker;
    }

    public void setListener(PurchasingObserver listener) {
        this.listener = listener;
    }

    @Override
    public void onGetUserIdResponseFailed(String requestId) {
        tracker.getRequestState(requestId).setState(RequestState.FAILED);
        listener.onGetUserIdResponseFailed(requestId);
    }

    @Override
    public void onItemDataResponseFailed(String requestId) {
        tracker.getRequestState(requestId).setState(RequestState.FAILED);
        listener.onItemDataResponseFailed(requestId);
    }

    @Override
    public void onPurchaseResponseFailed(String requestId, String sku) {
        tracker.getRequestState(requestId).setState(RequestState.FAILED);
        listener.onPurchaseResponseFailed(requestId, sku);
    }
}
