/*
 * Holds one process-wide log of pending metric events and sends it, together with a source's own
 * metrics, as a single web request on a new thread. flushMetrics builds a MetricsRequest for the
 * source; if it may submit, the pending log is handed over and replaced by an empty one before the
 * thread starts, otherwise only the source's metrics are reset. Failures of the call are logged
 * and dropped, with no retry.
 */
package com.amazon.device.ads;

/**
 * MetricsReporter collects and sends metrics from the runtime execution of the
 * ads SDK.
 */
final class MetricsReporter implements MetricsCollector {
	/**
	 * Metric names and their short codes.
	 */
	enum MetricName {
		AD_LATENCY_TOTAL("tl"),
		AD_LATENCY_TOTAL_SUCCESS("tsl"),
		AD_LATENCY_TOTAL_FAILURE("tfl"),
		AD_LOAD_LATENCY_LOADAD_TO_FETCH_THREAD_REQUEST_START("llfsl"),
		AD_LOAD_LATENCY_FETCH_THREAD_SPIN_UP("lfsul"),
		AD_LOAD_LATENCY_FETCH_THREAD_START_TO_AAX_GET_AD_START("lfsasl"),
		AD_LOAD_LATENCY_AAX_GET_AD_END_TO_FETCH_THREAD_END("laefel"),
		AD_LOAD_LATENCY_FINALIZE_FETCH_SPIN_UP("lffsul"),
		AD_LOAD_LATENCY_FINALIZE_FETCH_START_TO_RENDER_START("lffsrsl"),
		AD_LOAD_LATENCY_FINALIZE_FETCH_START_TO_FAILURE("lffsfl"),
		AD_LOAD_LATENCY_CREATE_AAX_GET_AD_URL("lcaul"),
		MRAID_ASSETS_CREATED_LATENCY("lacl"),
		MRAID_ASSETS_ENSURED_LATENCY("lael"),
        AAX_LATENCY_GET_AD("al"),
		AD_LOAD_FAILED("lf"),
		AD_COUNTER_IDENTIFIED_DEVICE("id"),
		AD_COUNTER_RENDERING_FATAL("rf"),
		AD_LATENCY_RENDER("rl"),
		AD_LATENCY_RENDER_FAILED("rlf"),
		AD_COUNTER_FAILED_DUE_TO_NO_RETRY("nrtf"),
		AD_NO_RETRY_TTL_RECEIVED("nrtr"),
        AD_COUNTER_AUTO_AD_SIZE("aas"),
        AD_COUNTER_PARENT_VIEW_MISSING("pvm"),
        ADLAYOUT_HEIGHT_ZERO("ahz"),
        VIEWPORT_SCALE("vs"),
        AD_FAILED_UNKNOWN_WEBVIEW_ISSUE("fuwi"),
        AD_FAILED_NULL_LAYOUT_PARAMS("fnlp"),
        AD_FAILED_LAYOUT_NOT_RUN("flnr"),
        AD_FAILED_INVALID_AUTO_AD_SIZE("faas"),
		SIS_COUNTER_IDENTIFIED_DEVICE_CHANGED("sid"),
		SIS_LATENCY_PING("spl"),
		SIS_LATENCY_REGISTER("srl"),
		SIS_LATENCY_UPDATE_DEVICE_INFO("sul"),
		SIS_LATENCY_REGISTER_EVENT("srel"),
		CONFIG_DOWNLOAD_ERROR("cde"),
		CONFIG_DOWNLOAD_LATENCY("cdt"),
		CONFIG_PARSE_ERROR("cpe"),
		AAX_CONFIG_DOWNLOAD_LATENCY("acl"),
		AAX_CONFIG_DOWNLOAD_FAILED("acf"),
		CUSTOM_RENDER_HANDLED("crh"),
		TLS_ENABLED("tls"),
		WIFI_PRESENT("wifi"),
		CARRIER_NAME("car"),
		CONNECTION_TYPE("ct");

		/**
		 * Short key under which MetricsRequest.addMetrics writes this metric into the JSON
		 * payload.
		 */
		private final String code;

		MetricName(String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}
	private static final String TAG = "h0";

	// Singleton instance.
	private static MetricsCollector INSTANCE = new MetricsReporter();

	/**
	 * Gets the singleton instance of the metrics reporter
	 * @return The metrics reporter.
	 */
	public static MetricsCollector getInstance() {
		return INSTANCE;
	}

	private EventLog pendingMetrics = new EventLog();

	/**
	 * Prevent external instantiation of MetricsReporter singleton.
	 */
	private MetricsReporter() {
	}

	/**
	 * Submits metrics in a background thread.
	 *
	 * @param metricsRequest
	 */
	private void submitInBackground(final MetricsRequest metricsRequest) {
		// The web request is built inside the thread, so building the query string, which also
		// resets the source's metrics, runs off the caller's thread.
		Thread backgroundSubmit = new Thread(new Runnable() {
			public void run() {
				final WebRequest metricsWebRequest = metricsRequest.createWebRequest();
				try {
					metricsWebRequest.makeCall();
				} catch (WebRequest.WebRequestException e) {
					// Each failure status is only logged, and only when AmazonLogger has logging
					// enabled; any other status falls to default and is dropped without a message.
					switch (e.getStatus()) {
					case INVALID_CLIENT_PROTOCOL:
						AmazonLogger.errorFormat(
								TAG,
								"Unable to submit metrics for ad due to an Invalid Client Protocol, msg: %s",
								e.getMessage());
						break;
					case MALFORMED_URL:
						AmazonLogger.errorFormat(
								TAG,
								"Unable to submit metrics for ad due to a Malformed Pixel URL, msg: %s",
								e.getMessage());
						break;
					case NETWORK_FAILURE:
						AmazonLogger.errorFormat(TAG,
								"Unable to submit metrics for ad due to Network Failure, msg: %s",
								e.getMessage());
						break;
					case UNSUPPORTED_ENCODING:
						AmazonLogger.errorFormat(
								TAG,
								"Unable to submit metrics for ad because of unsupported character encoding, msg: %s",
								e.getMessage());
						break;
					default:
						break;
					}
				}
			}
		});
		backgroundSubmit.start();
	}

	@Override
	public EventLog getPendingMetrics() {
		return pendingMetrics;
	}

	@Override
	public void flushMetrics(MetricsSource source) {
		MetricsRequest submit = new MetricsRequest(source);
		// canSubmit is false for a null source, a null or empty metrics URL, or an app ID that is
		// null or equal to "123"; in that case pendingMetrics is kept for a later flush.
		if (submit.canSubmit()) {
			// Hand the current metrics to the request and start a fresh log.
			final EventLog metrics = pendingMetrics;
			// Swapping before the thread starts means events logged from here on go to the new log
			// and are not part of this submission.
			pendingMetrics = new EventLog();

			submit.setMetrics(metrics);
			// Returns at once; the caller is not told whether the call succeeded.
			submitInBackground(submit);
		} else {
			// Discard the source's metrics.
			source.resetMetrics();
		}
	}
}
