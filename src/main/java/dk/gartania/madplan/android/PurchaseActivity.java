package dk.gartania.madplan.android;

import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

/**
 * Base of the screens that buy one product: sets up in-app billing when created; the subclass
 * hears the outcome of the setup and, after launchPurchase, of the purchase.
 */
public abstract class PurchaseActivity extends MyActivity {
	private static final int PURCHASE_REQUEST = 10001;

	private IabHelper billingHelper;

	protected abstract void onSetupFailed();

	protected abstract void onSetupSucceeded();

	protected abstract void onPurchaseFailed(IabResult result);

	protected abstract void onPurchaseSucceeded(IabResult result, Purchase purchase);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		billingHelper = new IabHelper();
		// The answer comes later on the main thread, after the subclass's onCreate has read its extras.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					onSetupSucceeded();
				} else {
					onSetupFailed();
				}
			}
		});
	}

	/** Buys sku for the given sync user, who is passed as the purchase's payload. */
	protected void launchPurchase(String sku, String user) {
		billingHelper.launchPurchaseFlow(this, sku, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				if (result.isFailure()) {
					onPurchaseFailed(result);
				} else {
					onPurchaseSucceeded(result, purchase);
				}
			}
		}, user);
	}
}
