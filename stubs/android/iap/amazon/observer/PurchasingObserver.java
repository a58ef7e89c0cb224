// Stand-in for the listener of the Amazon in-app purchasing sample helper (iap.amazon.observer): the answers a screen hears.
package iap.amazon.observer;

import com.amazon.inapp.purchasing.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface PurchasingObserver {
    void onGetUserIdResponseSuccessful(String userId, boolean switchedFromPrevious);

    void onGetUserIdResponseFailed(String requestId);

    void onItemDataResponseSuccessful(Map<String, Item> itemData);

    void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

    void onItemDataResponseFailed(String requestId);

    void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

    void onPurchaseResponseAlreadyEntitled(String userId, String sku);

    void onPurchaseResponseInvalidSKU(String userId, String sku);

    void onPurchaseResponseFailed(String requestId, String sku);

    void onPurchaseUpdatesResponseSuccessful(String userId, HashMap<String, String> skusToReceipts);

    void onPurchaseUpdatesResponseFailed(String requestId);
}
