/*
 * Describes the SIS ping call at path /ping, timed under SIS_LATENCY_PING, whose only parameter is
 * the ad ID; the response is ignored and no extra headers are sent.
 */
package com.amazon.device.ads;

import java.util.HashMap;

import org.json.JSONObject;

import com.amazon.device.ads.MetricsReporter.MetricName;

class PingRequest implements SISRequest {

    private final static String NAME = "SISPingRequest";
    private final static String PATH = "/ping";
    private final static MetricName latencyMetric = MetricName.SIS_LATENCY_PING;

    private final String fallbackAdId;
    private final AdIdentity deviceIdentity;

    public PingRequest(AdIdentity deviceIdentity, String fallbackAdId) {
        this.fallbackAdId = fallbackAdId;
        this.deviceIdentity = deviceIdentity;
    }

    @Override
    public MetricName getLatencyMetric() {
        return latencyMetric;
    }

    @Override
    public AdIdentity getDeviceIdentity() {
        return deviceIdentity;
    }

    @Override
    public HashMap<String, String> buildParameters() {
        // The debug.adid property, when set, takes precedence over the ad ID given to the
        // constructor.
        String deviceId = DebugProperties.getDebugString("debug.adid", fallbackAdId);
        // When neither value is present, the error is logged and null is returned in place of a
        // parameter map.
        if (deviceId == null) {
            AmazonLogger.error(NAME, "AmazonDeviceId is null");
            return null;
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("adId", deviceId);
            return params;
        }
    }

    @Override
    public void processResponse(JSONObject responseObj) {
    }

    @Override
    public HashMap<String, String> getHeaders() {
        return null;
    }

    @Override
    public String getRequestName() {
        return NAME;
    }

    @Override
    public String getPath() {
        return PATH;
    }
}
