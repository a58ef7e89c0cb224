// Stand-in for IabException of the Google Play in-app billing helper: a failed billing call.
package com.android.vending.billing.util;

public class IabException extends Exception {
    public IabException(IabResult result) {
        super(result.getMessage());
    }
}
