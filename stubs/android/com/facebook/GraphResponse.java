// Stand-in for the Facebook SDK's GraphResponse (the SDK is not served beside AndroidX).
package com.facebook;

public class GraphResponse {

    private final String error;

    public GraphResponse(String error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "{GraphResponse: error: " + error + "}";
    }
}
