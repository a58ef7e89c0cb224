// Stand-in for the listener of the Amazon in-app purchasing sample helper (appstore.iap.amazon): the answers a screen hears.
package appstore.iap.amazon;

import com.amazon.inapp.purchasing.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Callbacks a screen hears from the purchasing observer; in this stub, AppPurchasingObserver only
 * ever calls the three failure methods.
 */
public interface AppPurchasingObserverListener {
    void onGetUserIdResponseSuccessful(String userId, boolean userChanged);

    void onItemDataResponseSuccessful(Map<String, Item> itemData);

    void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus);

    void onItemDataResponseFailed(String requestId);

    void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken);

    void onPurchaseResponseAlreadyEntitled(String userId, String sku);

    void onPurchaseResponseInvalidSku(String userId, String sku);

    void onPurchaseResponseFailed(String requestId);

    void onPurchaseUpdatesResponseSuccess(String userId, HashMap<String, String> purchases);

    void onPurchaseUpdatesResponseSuccessRevokedSku(String userId, String sku);

    void onPurchaseUpdatesResponseFailed(String requestId);
}
