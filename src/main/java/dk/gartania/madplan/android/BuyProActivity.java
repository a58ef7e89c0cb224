/*
 * Runs a single in-app purchase. onCreate sets a cancelled result up front, reads the stored sync
 * user and the purchase type passed in the launching intent. When the base class reports that
 * setup succeeded, the purchase is launched with those two values. Only a successful purchase
 * switches the result to OK.
 */
package dk.gartania.madplan.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Purchase;

public class BuyProActivity extends PurchaseActivity {

    /**
     * Falls back to an empty string when no sync user is stored.
     */
    private String sync_user = "";
    private String purchaseType = "";

    @Override
    protected void onSetupFailed() {
        showMessage(this, "Failure - could not set up in-app purchase.", Toast.LENGTH_LONG);
    }

    @Override
    protected void onSetupSucceeded() {
        launchPurchase(purchaseType, sync_user);
    }

    @Override
    protected void onPurchaseFailed(IabResult billingResult) {
        Log.e("Error In Purchase", billingResult.getMessage());
        showMessage(BuyProActivity.this, "Purchase failed.", Toast.LENGTH_LONG);
    }

    @Override
    protected void onPurchaseSucceeded(IabResult billingResult, Purchase info) {
        showMessage(BuyProActivity.this, "Purchase complete.", Toast.LENGTH_LONG);
        setResult(RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so closing the screen or any failure reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);

        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sync_user = prefs.getString("sync_user", "");

        // getStringExtra returns null if the intent has no "purchase_type" extra.
        purchaseType = getIntent().getStringExtra("purchase_type");
    }
}
