/*
 * Turns one metrics source plus an optional extra event log into a URL made of the source's
 * metrics URL followed by the URL-encoded body of a flat JSON object. createWebRequest drives the
 * chain buildQueryString, buildJsonPayload and addMetrics, and building the query string also
 * resets the source's metrics. canSubmit decides beforehand whether sending is allowed.
 */
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.amazon.device.ads.MetricsReporter.MetricName;

/**
 * Converts the metrics to a query string and builds the web request for them.
 */
class MetricsRequest {
	private MetricsSource source;
	private EventLog metrics;
	public MetricsRequest(MetricsSource source) {
		this.source = source;
	}
	
	/**
	 * Folds events into JSON by type: a timed event marks a start, an interval event writes its
	 * time minus the last start of the same type, long and string events are written as they are,
	 * and int events are summed per type and written after the loop. For example, a start at 100
	 * and an end at 350 write 250, and int events of 2 and 3 write 5.
	 */
	protected static void addMetrics(JSONObject jsonObject, EventLog log) {
		if (log == null) {
			return;
		}
		
		Map<MetricName, Long> lastStart = new HashMap<MetricName, Long>();
		Map<MetricName, Integer> intCounters = new HashMap<MetricName, Integer>();
		
		EventLog.Event[] events = log.getEvents().toArray(new EventLog.Event[log.getEvents().size()]);
		for (EventLog.Event event : events) {
			
			if (event instanceof EventLog.TimedEvent) {
				EventLog.TimedEvent eventClass = (EventLog.TimedEvent) event;
				lastStart.put(event.type, eventClass.value);
			} else if (event instanceof EventLog.IntervalEvent) {
				EventLog.IntervalEvent eventClass = (EventLog.IntervalEvent) event;
				Long startTime = lastStart.get(event.type);
				// An interval event with no earlier start of the same type writes nothing.
				if (startTime != null) {
					long duration = eventClass.value - startTime;
					JsonHelper.putLong(jsonObject, event.type.getCode(), duration);
				}
			} else if (event instanceof EventLog.LongEvent) {
				EventLog.LongEvent eventClass = (EventLog.LongEvent) event;
				JsonHelper.putLong(jsonObject, event.type.getCode(), eventClass.value);
			} else if (event instanceof EventLog.IntEvent) {
				EventLog.IntEvent eventClass = (EventLog.IntEvent) event;
				Integer count = intCounters.get(event.type);
				if (count == null) {
					count = eventClass.value;
				} else {
					count += eventClass.value;
				}
				intCounters.put(event.type, count);
			} else if (event instanceof EventLog.StringEvent) {
				EventLog.StringEvent eventClass = (EventLog.StringEvent) event;
				JsonHelper.putString(jsonObject, event.type.getCode(), (eventClass.value));
			}
		}
		
		for (Map.Entry<MetricName, Integer> entry : intCounters.entrySet()) {
			JsonHelper.putInt(jsonObject, entry.getKey().getCode(), entry.getValue());
		}
	}
	
	private String buildQueryString() {
		final String payload = WebUtils.getURLEncodedString(buildJsonPayload());
		final String queryString = source.getMetricsUrl() + payload;
		source.resetMetrics();
		return queryString;
	}
	
	/**
	 * Sets the metrics values to generate query string data.
	 * @param metrics
	 */
	public void setMetrics(EventLog metrics) {
		this.metrics = metrics;
	}
	
	/**
	 * @return true if the source has a non-empty URL and the app ID is set and not "123", false otherwise.
	 */
	public boolean canSubmit() {
	    final MetricsSource csource = this.source;
	    if (csource == null) {
	        return false;
	    }
		final String url = csource.getMetricsUrl();
		if (url != null && !url.equals("")) {
			final String appId = AdsRuntime.getInstance().getIdentity().getDebugAppId();
			return appId != null && !appId.equals("123");
		}
		return false;
	}
	
	protected String buildJsonPayload() {
		JSONObject metricsData = new JSONObject();
		JsonHelper.putString(metricsData, "c", "msdk");
		JsonHelper.putString(metricsData, "v", MobileAdsInfoStore.getSdkVersion());
		
		addMetrics(metricsData, source.getMetrics());
		// Keys written here replace the same keys from the source's log, since JSONObject.put
		// overwrites; int counts are not added across the two logs.
		addMetrics(metricsData, metrics);
		
		String metricsStringUnclipped = metricsData.toString();
		// Strips the outer braces, so {"c":"msdk","v":...} becomes "c":"msdk","v":... before it is
		// URL-encoded.
		final String metricsString = metricsStringUnclipped.substring(1, metricsStringUnclipped.length() - 1);
		return metricsString;
	}
	
	public WebRequest createWebRequest() {
		WebRequest metricsRequest = WebRequest.createNewWebRequest();
		metricsRequest.setUrlString(buildQueryString());
		return metricsRequest;
	}
}
