// Stand-in for the pin SDK's PDKException (not served).
package com.obtatia.android.pdk;

public class PDKException extends Exception {

    public PDKException(String message) {
        super(message);
    }

    public String getDetailMessage() {
        return getMessage();
    }
}
