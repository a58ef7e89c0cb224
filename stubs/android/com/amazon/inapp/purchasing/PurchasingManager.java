// Stand-in for PurchasingManager of the Amazon in-app purchasing SDK (v1): no Amazon account or catalogue here,
// so every request is answered later with a failure (no user, no prices, no purchase).
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * Hands out increasing request ids and, unlike the Amazon SDK, never succeeds: each request gets a
 * failure posted on the main looper to the registered observer, and a request made with no
 * observer registered gets no answer.
 */
public final class PurchasingManager {
    /** What the registered observer hears back. */
    public interface Observer {
        void onGetUserIdResponseFailed(String requestId);

        void onItemDataResponseFailed(String requestId);

        void onPurchaseResponseFailed(String requestId, String sku);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Observer observer;
    private static int lastRequestId = 0;

    private PurchasingManager() {
    }

    public static void registerObserver(Observer newObserver) {
        observer = newObserver;
    }

    public static String initiateGetUserIdRequest() {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onGetUserIdResponseFailed(requestId);
            }
        });
        return requestId;
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onItemDataResponseFailed(requestId);
            }
        });
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = nextRequestId();
        answer(new Runnable() {
            @Override
            public void run() {
                observer.onPurchaseResponseFailed(requestId, sku);
            }
        });
        return requestId;
    }

    private static synchronized String nextRequestId() {
        return String.valueOf(++lastRequestId);
    }

    private static void answer(Runnable response) {
        if (observer != null) {
            handler.post(response);
        }
    }
}
