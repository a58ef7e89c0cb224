/*
 * Builds a Volley JSON request that sends caller-supplied headers and, when built with a
 * PDKCallback, gives that callback the response headers and status code before the normal JSON
 * parsing runs.
 */
package com.obtatia.android.pdk;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PDKRequest extends JsonObjectRequest {

	private PDKCallback _callback;
	private Map<String, String> _headers = null;

	public PDKRequest(int i, String s, JSONObject jsonobject,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(i, s, jsonobject, listener, errorListener);
	}

	public PDKRequest(int i, String s, JSONObject jsonobject,
			PDKCallback callback, Map<String, String> headers) {
		// This compiles only because PDKCallback is both a Response.Listener<JSONObject> and a
		// Response.ErrorListener, so one object receives success and failure.
		super(i, s, jsonobject, callback, callback);
		_callback = callback;
		_headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Any empty map, including one the caller passed, is replaced by a new HashMap, so a later
		// put on the result does not fail on an immutable empty map.
		if (_headers == null || _headers.equals(Collections.emptyMap())) {
			_headers = new HashMap<String, String>();
		}
		return _headers;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		// Requests built with plain listeners have no callback to notify
		if (_callback != null) {
			_callback.setResponseHeaders(response.headers);
			_callback.setStatusCode(response.statusCode);
		}
		return super.parseNetworkResponse(response);
	}

}
