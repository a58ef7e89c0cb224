package com.amazon.device.ads;

import android.content.Context;
import android.webkit.WebView;

/**
 * ControllerFactory instantiates the specific controller required for the type
 * of ad markup requested.
 */
class ControllerFactory {

	public ControllerFactory() {
	}

	/**
	 * Checks if the controller instance is outdated for this request. This
	 * occurs when there is no controller, when it is not to be reused, or
	 * when the active controller is not the one for the specified type.
	 * 
	 * @param defaultType The specified ad type.
	 * @param adController The current AdController instance.
	 * @return True if the controller instance is outdated, false otherwise.
	 */
	public boolean isControllerOutdated(AdData.Type defaultType, AdController adController) {
		// Null is tested first so the pool check never runs on a null controller. The class match
		// is exact, so a subclass counts as outdated. A type with no mapped class yields null, so
		// any controller is outdated for it.
		return (adController == null) || !adController.useControllerPool() || (adController.getClass() != getControllerClass(defaultType));
	}

	/**
	 * Creates an AdController, setting its type based on the defaultAdType.
	 * 
	 * @param defaultAdType The type of controller to create.
	 * @param adProperties AdData for the ad.
	 * @param adConfig Settings used by the {@link AdController}.
	 * @param adWebView The WebView to contain the ad.
	 * @param context Context to be used
	 * @return The new AdController.
	 */
	public AdController createController(AdData.Type defaultAdType, AdData adProperties, AdConfig adConfig,
			WebView adWebView, Context context) {
		AdController controller;
		switch (defaultAdType) {
			case HTML:
				controller = createHtmlController(adProperties, adConfig, adWebView, context);
				break;
			case MRAID1:
				controller = createMraidController(adProperties, adConfig, adWebView, context);
				break;
			default:
				controller = null;
				break;
		}

		if (controller != null) {
			controller.initialize();
		}
		return controller;
	}

	/**
	 * Protected so a subclass can supply its own controller. createController calls initialize()
	 * on whatever is returned.
	 */
	protected AdController createHtmlController(AdData adProperties, AdConfig adConfig, WebView adWebView, Context context) {
		return new HtmlController(adProperties, adConfig, adWebView, context);
	}

	protected AdController createMraidController(AdData adProperties, AdConfig adConfig, WebView adWebView, Context context) {
		return new MraidController(adProperties, adConfig, adWebView, context);
	}

	/**
	 * Get the class associated with an ad type.
	 * 
	 * @param adType AdType to check.
	 * @return class associated with the AdType
	 */
	protected Class<?> getControllerClass(AdData.Type adType) {
		Class<?> controllerClass;

		// Must stay in step with the switch in createController, because isControllerOutdated
		// compares the exact class returned here.
		switch (adType) {
			case MRAID1:
				controllerClass = MraidController.class;
				break;
			case HTML:
				controllerClass = HtmlController.class;
				break;
			default:
				controllerClass = null;
				break;
		}

		return controllerClass;
	}
}
