// Stand-in for IabResult of the Google Play in-app billing helper (IAB v3 sample "util" code): the outcome of a billing call.
package com.android.vending.billing.util;

public class IabResult {
    public static final int OK = 0;
    public static final int BILLING_UNAVAILABLE = 3;

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
