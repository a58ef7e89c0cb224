package com.amazon.device.ads;

import org.json.JSONArray;

/**
 * Task to handle regular checkins for a Device ID.
 * {@link #isCheckinDue(long)} can be used as a check for checkin due time.
 */
class CheckinTask extends RepeatableTask {

	private final Configuration adIdentity;
	private final Settings settings;
	private final AdIdentity adController;

	/**
	 * Zero means not yet read from the preference store.
	 */
	private long lastCheckinTime;

	public CheckinTask(Configuration adIdentity, Settings settings, AdIdentity adController) {
		this.adIdentity = adIdentity;
		this.settings = settings;
		this.adController = adController;
	}

	private void setLastCheckinTime(long lastCheckinTime) {
		this.lastCheckinTime = lastCheckinTime;
		// Persisted so the 24-hour window survives a process restart.
		PreferenceStore.getInstance().putLong("amzn-ad-sis-last-checkin", lastCheckinTime);
	}

	/**
	 * @param currentTime
	 *            Time to be compared to the checkin time.
	 * @return True if a checkin is due, false otherwise.
	 */
	protected boolean isCheckinDue(long currentTime) {
		// check to see if we are due for a checkin (once every 24 hours)
		return (currentTime - getLastCheckinTime()) > 86400000L;
	}

	protected long getLastCheckinTime() {
		// Zero doubles as "not loaded". A stored value of 0 is re-read on every call and makes a
		// checkin due, since any current time minus 0 exceeds a day.
		if (lastCheckinTime == 0L) {
			lastCheckinTime = PreferenceStore.getInstance().getLong("amzn-ad-sis-last-checkin", 0L);
		}

		return lastCheckinTime;
	}

	/**
	 * Performs a checkin, without sending a device info. This is responsible
	 * for the call that generates a device ID.
	 */
	protected void runCheckinWithoutAd() {
		GenerateDidRequest generateDidRequest = new GenerateDidRequest(adController, settings, adIdentity);
		Callback callback = new CheckinCallback(this);
		new RequestSequence(callback, generateDidRequest).execute();
	}

	/**
	 * Triggers a checkin run.
	 */
	public void checkinNow() {
		runTask();
	}

	/**
	 * Sends Device Info updates on a background thread.
	 */
	protected void sendDeviceInfo() {
		// Runs on its own thread so gathering device info and sending it stay off the caller's
		// thread.
		new Thread(new Runnable() {

			// get the device info
			@Override
			public void run() {
				JSONArray deviceInfo = Ingredient.getInstance().getJsonArray();
				if (deviceInfo != null) {
					DeviceInfoRequest r = new DeviceInfoRequest(adController, adController.getDebugAdId(), deviceInfo);
					new RequestSequence(r).execute();
				}
			}
		}).start();
	}

	/**
	 * Sends the ad checkin request, and chains associated callbacks.
	 */
	protected void sendAdCheckin() {
		AdCheckinRequest adCheckinRequest = new AdCheckinRequest(adController, settings, adIdentity, adController.getDebugAdId());
		Callback deviceInfoCallback = new CheckinCallback(this);
		AdIdRequest c = new AdIdRequest(adController, adController.getDebugAdId());
		new RequestSequence(deviceInfoCallback, adCheckinRequest, c).execute();
	}

	@Override
	protected synchronized void performTask() {
		long currentTime = System.currentTimeMillis();
		if (isCheckinDue(currentTime) || adController.isDirty()) {
			// The time and dirty flag are reset before the requests go out. A request that then
			// fails is not retried until the next day or until the identity is marked dirty again.
			setLastCheckinTime(currentTime);
			this.adController.setDirty(false);

			// With an ad id, the checkin and ad id requests run in one sequence; otherwise only
			// the device ID request is sent.
			if (adController.getDebugAdId() != null) {
				sendAdCheckin();
			} else {
				runCheckinWithoutAd();
			}
		}
	}

	@Override
	protected void cleanUp() {
	}

	/**
	 * Callback that sends device info after a checkin, if an ad id is present.
	 */
	protected static class CheckinCallback implements Callback {

		private final CheckinTask checkinTask;

		public CheckinCallback(CheckinTask checkinTask) {
			this.checkinTask = checkinTask;
		}

		@Override
		public void onResult() {
			// The id is read when the sequence finishes, not when the checkin started.
			if (checkinTask.adController.getDebugAdId() != null) {
				checkinTask.sendDeviceInfo();
			}
		}
	}
}
