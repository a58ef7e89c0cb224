/*
 * Assembles an ad server request. The constructor stores the ad data, listener, parameters and
 * context, and takes settings, preferences and identity from the AdsRuntime singleton.
 * buildRequest then configures a secure POST WebRequest to the ad server host at a fixed path and
 * reads the parameters.
 */
package com.amazon.device.ads;

import android.content.Context;

class AdRequestBuilder {
    private static final String TAG = "i";

    private final AdData adProperties;
    private final AdListener listener;
    private final AdParameters headers;
    private final Context context;
    private final Configuration configuration;
    /**
     * Holds the runtime preferences, not the identity object; the identity lands in storage.
     */
    private final Settings identity;
    private final AdIdentity storage;

    private String sessionId = null;

    public AdRequestBuilder(AdData adProperties, AdListener listener, AdParameters headers, Context context) {
        this.adProperties = adProperties;
        this.listener = listener;
        this.headers = headers;
        this.context = context;
        // The runtime collaborators are fetched once here, so a builder keeps the instances
        // present at construction.
        configuration = AdsRuntime.getInstance().getSettings();
        identity = AdsRuntime.getInstance().getPreferences();
        storage = AdsRuntime.getInstance().getIdentity();
    }

    public AdData getAdProperties() {
        return adProperties;
    }

    public AdListener getListener() {
        return listener;
    }

    public WebRequest buildRequest() {
        WebRequest request = WebRequest.create();
        request.setLogTag(TAG);
        request.setHttpMethod(WebRequest.HttpMethod.POST);
        // The host is looked up from Endpoints on each build, not at construction.
        request.setHost(Endpoints.getInstance().getString(Endpoints.Key.AD_SERVER));
        request.setPath("/x/msdk");
        request.setSecure(true);

        headers.getParameters();

        throw null;
    }
}
