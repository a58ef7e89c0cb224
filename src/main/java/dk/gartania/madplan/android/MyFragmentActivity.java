/*
 * Base activity for the app's screens. On creation it applies the theme and fullscreen
 * preferences, registers crash reporting and analytics, requests a sync when launched from the
 * launcher, and stores the first-launch time once. While the activity is resumed, a Timer runs
 * SyncTask periodically and the activity is the application's sync listener. onPause cancels the
 * timer and unregisters the listener, so the two callbacks must stay paired. After creation, a
 * banner ad goes into the layout's adview container unless the subclass opts out or the app is
 * ad-free.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.apps.analytics.easytracking.EasyTracker;

import de.quist.app.errorreporter.ExceptionReporter;

import dk.gartania.madplan.android.util.AppUtils;

import java.util.HashMap;
import java.util.Timer;

public class MyFragmentActivity extends SherlockFragmentActivity implements
SyncListener {
	private FoodPlannerApplication app;
	private boolean adShown;

	private Timer syncTimer;

	HashMap extras = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so that views built during creation pick
		// it up.
		setTheme(getThemeResource());
		super.onCreate(savedInstanceState);

		ExceptionReporter.register(this);
		EasyTracker.getTracker().setContext(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		this.app = (FoodPlannerApplication) getApplication();

		// Only a launch from the launcher triggers an initial sync
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			this.app.requestSync(2000, "onCreate sync (" + getClass().getSimpleName()
					+ ")");
		}

		// A stored 0 is the default for a missing key and means no first-install time yet. The
		// current time is written once and kept on every later launch.
		if (prefs.getLong("FIRST_INSTALL", 0) == 0) {
			prefs.edit()
			.putLong("FIRST_INSTALL", System.currentTimeMillis())
			.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getTracker().trackActivityStart(this);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getTracker().trackActivityStop(this);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * This is called before super.onCreate. Subclasses may override it; by default the dark_theme
	 * preference picks ThemeDark, otherwise ThemeLight.
	 */
	protected int getThemeResource() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("dark_theme", false) ? R.style.ThemeDark
				: R.style.ThemeLight;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// HomeActivity gets no up arrow. Every other subclass shows it, and onOptionsItemSelected
		// finishes it when the arrow is tapped.
		if (getClass() != HomeActivity.class) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		addAdIfNeeded();
	}

	private void addAdIfNeeded() {
		if (!adShown && showsAds()) {
			// This needs a LinearLayout with id adview in the current content; without one, or
			// when ad-free, nothing is loaded. The container is set to GONE first, and nothing in
			// this method makes it visible again.
			LinearLayout adView = (LinearLayout) findViewById(R.id.adview);
			if ((adView != null) && (!AppUtils.isAdFree(this))) {
				adView.setGravity(Gravity.CENTER_HORIZONTAL);
				adView.setVisibility(View.GONE);
				loadAdInto(adView);
			}
		}
	}

	protected boolean showsAds() {
		return true;
	}

	private void loadAdInto(LinearLayout adLayout) {
		Log.d("FoodPlanner", "AdView: Admob");
		AdView adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		AdRequest adRequest = new AdRequest();
		adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
		adRequest.addKeyword("food");
		adRequest.addKeyword("recipes");
		adRequest.addKeyword("family");
		adView.setAdListener(new AdLoadListener(this, adLayout));
		adView.loadAd(adRequest);

		// Old children are removed before the new AdView is added, so a repeated load does not
		// stack banners.
		adLayout.removeAllViews();
		adLayout.addView(adView);
	}

	@Override
	protected void onResume() {
		// With the default 180 seconds, interval is 180000 ms. If the last sync was 170000 ms ago,
		// delay is 10000 ms. At 179500 ms, or past the interval (negative delay, which
		// Timer.schedule rejects), the delay is clamped to 0 and the first run is immediate.
		int interval = getSyncIntervalSeconds() * 1000;
		// Time left until the next sync is due
		int delay = interval - AppUtils.getTimeSinceLastSync(this);
		if (delay < 1000) {
			delay = 0;
		}

		this.app.registerSyncListener(this);

		Log.d("FoodPlanner", "Starting sync timer (" + interval / 1000
				+ " seconds interval), in " + delay / 1000 + " seconds");
		// A fresh Timer is needed on every resume because a cancelled Timer cannot be scheduled
		// again.
		this.syncTimer = new Timer();
		this.syncTimer.schedule(new SyncTask(this), delay, interval);
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("FoodPlanner", "Stopping sync timer");
		// This relies on onResume having created syncTimer; cancelling stops SyncTask from running
		// while the activity is paused.
		this.syncTimer.cancel();

		this.app.unregisterSyncListener();

		super.onPause();
	}

	protected int getSyncIntervalSeconds() {
		return 60 * 3;
	}

	@Override
	public void onSyncStarted() {
	}

	@Override
	public void onSyncFinished() {
	}

	/**
	 * Declared final so subclasses cannot change it. The toast appears only when the application
	 * allows this message.
	 */
	@Override
	public final void onSyncFailed(String message) {
		if (getApp().shouldShowSyncError(message))
			Toast.makeText(this, "Synchronization failed!\n" + message, 1)
			.show();
	}

	protected FoodPlannerApplication getApp() {
		return this.app;
	}

	protected void trackOptionItemClick(String name) {
		// The event category is the concrete subclass's simple name, with the value fixed at 0.
		EasyTracker.getTracker().trackEvent(getClass().getSimpleName(), "Click", name + " (OptionMenu)", 0);
	}

	protected void showGetProDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.getpro_title);
		dialog.setMessage(R.string.getpro_msg);
		dialog.setPositiveButton(R.string.dialog_ok,
				new GetProDialogListener(this));
		dialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// In HomeActivity, the home item returns false without calling super.
			if (getClass() != HomeActivity.class) {
				finish();
				handled = true;
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	protected void showLoading() {
		showLoadingView(R.string.loading);
	}

	/**
	 * This replaces the whole content view with the loading layout, so the previous views,
	 * including any adview container, are gone until setContentView is called again.
	 */
	protected void showLoadingView(int labelId) {
		View loadingView = getLayoutInflater().inflate(R.layout.loading, null);

		TextView labelView = (TextView) loadingView.findViewById(R.id.text);
		labelView.setText(labelId);

		setContentView(loadingView);
	}
}
