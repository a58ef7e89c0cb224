/*
 * Runs a Play in-app purchase for the SKU passed by the caller and reports the outcome as the
 * activity result. The PurchaseActivity base calls onSetupSucceeded or onSetupFailed, and success
 * launches the purchase with the sync user attached. The purchase callbacks then finish with
 * RESULT_OK and the order id, or with an error message.
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

import java.security.SecureRandom;

public class StorePurchaseActivity extends PurchaseActivity {
    private String sku;
    private String syncUser;

    public StorePurchaseActivity() {
        new SecureRandom();
    }

    @Override
    protected void onSetupFailed() {
        showMessage(this, "Failure - could not set up in-app purchase.", Toast.LENGTH_LONG);
        finish();
    }

    @Override
    protected void onSetupSucceeded() {
        launchPurchase(sku, syncUser);
    }

    @Override
    protected void onPurchaseFailed(IabResult billingResult) {
        showMessage(this, "Purchase failed: " + billingResult.getMessage(), Toast.LENGTH_LONG);
        finish();
    }

    @Override
    protected void onPurchaseSucceeded(IabResult result, Purchase purchase) {
        Intent i = new Intent();
        i.putExtra("orderid", purchase.getOrderId());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result defaults to cancelled, so leaving before a purchase completes reports nothing
        // bought.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        sku = extras.getString("sku");
        // Empty string when no sync user is stored.
        syncUser = PreferenceManager.getDefaultSharedPreferences(this).getString("sync_user", "");
        // On the Amazon build the purchase is launched at once instead of waiting for the setup
        // callback.
        if(getApp().isAmazonStore()){
            onSetupSucceeded();
        }


    }
}
