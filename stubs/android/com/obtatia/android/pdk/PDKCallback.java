// Stand-in for the pin SDK's PDKCallback (not served): receives the answer of a request.
package com.obtatia.android.pdk;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Map;

import org.json.JSONObject;

public class PDKCallback implements Response.Listener<JSONObject>, Response.ErrorListener {

    private Map<String, String> responseHeaders;
    private int statusCode;

    public void onSuccess(PDKResponse response) {
    }

    public void onFailure(PDKException exception) {
    }

    @Override
    public void onResponse(JSONObject response) {
        onSuccess(new PDKResponse(response));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onFailure(new PDKException(error.getMessage()));
    }

    public void setResponseHeaders(Map<String, String> headers) {
        responseHeaders = headers;
    }

    public void setStatusCode(int code) {
        statusCode = code;
    }
}
