package dk.gartania.madplan.android.util;

import android.content.Context;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;

import java.util.HashMap;
import java.util.List;

/**
 * The app's one connection to in-app billing: set up at start, then asked for the owned products
 * and for the status text of a store item.
 */
public class BillingHelper {
	private static IabHelper helper;
	private static Inventory inventory;
	private static boolean ready = false;

	public static void init(Context context) {
		helper = new IabHelper();
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				ready = result.isSuccess();
			}
		});
	}

	public static boolean isReady() {
		return ready;
	}

	public static IabHelper getHelper() {
		return helper;
	}

	public static void loadInventory(List<String> skus) throws IabException {
		inventory = helper.queryInventory(true, skus);
	}

	public static Inventory getInventory() {
		return inventory;
	}

	/** "Free" for an item without sku, "Purchased" when owned, else "unknown". */
	public static String getStatus(long id, String sku, Inventory inventory) {
		if (sku == null || sku.length() == 0)
			return "Free";
		if (inventory != null && inventory.hasPurchase(sku))
			return "Purchased";
		return "unknown";
	}

	/** As getStatus, with the purchases as a map of sku to purchase token (Amazon). */
	public static String getStatusFromMap(long id, String sku, HashMap<String, String> purchases) {
		if (sku == null || sku.length() == 0)
			return "Free";
		if (purchases != null && purchases.containsKey(sku))
			return "Purchased";
		return "unknown";
	}
}
