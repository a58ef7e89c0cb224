/*
 * Asks the SIS service at path /generate_did for an ad ID and stores any non-empty ID it returns
 * through the shared AdIdentity, which persists it only when it changes.
 */
package com.amazon.device.ads;

import org.json.JSONObject;

import com.amazon.device.ads.MetricsReporter.MetricName;

class GenerateDidRequest extends SISDeviceRequest {

    private final static MetricName latencyMetric = MetricName.SIS_LATENCY_REGISTER;

    private final AdIdentity deviceIdentity;

    public GenerateDidRequest(AdIdentity deviceIdentity, Preferences preferences, Settings settings) {
        super("SISGenerateDIDRequest", latencyMetric, "/generate_did", deviceIdentity, preferences, settings);
        this.deviceIdentity = deviceIdentity;
    }

    @Override
    public void processResponse(JSONObject responseObj) {
        // A missing key yields the empty string, so the identity and its dirty flag are left
        // untouched.
        String adId = JsonHelper.getString(responseObj, "adId", "");
        if (adId.length() > 0) {
            deviceIdentity.setAdId(adId);
        }
    }


}
