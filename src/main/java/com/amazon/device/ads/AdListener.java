package com.amazon.device.ads;

/**
 * Interface used to to notify controlling applications about ad events.
 */
public interface AdListener {
	
	/**
	 * Notifies that an ad was loaded.
	 * 
	 * @param adView AdLayout associated with the ad loaded event
	 * @param properties AdProperties of the loaded ad
	 */
	void onAdLoaded(AdLayout adView, AdProperties properties);
	
	
	/**
	 * Notifies on an error during the ad loading procedure.
	 * 
	 * @param adView AdLayout associated with the ad failed event
	 * @param error Error describing the error that occurred
	 */
	void onAdFailedToLoad(AdLayout adView, AdError error);
	
	/**
	 * Notifies that an ad was expanded.
	 * 
	 * @param adView AdLayout associated with the ad expanded event
	 */
	void onAdExpanded(AdLayout adView);
	
	/**
	 * Notifies that an ad was collapsed.
	 * 
	 * @param adView AdLayout associated with the ad collapsed event
	 */
	void onAdCollapsed(AdLayout adView);
}
