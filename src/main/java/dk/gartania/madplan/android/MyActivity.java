/*
 * Base class of the app's screens. onCreate applies the theme and fullscreen preferences around
 * super.onCreate, asks for a sync on a launcher start and records the first install time. Between
 * onResume and onPause the screen is the application's sync listener, and a Timer asks for a sync
 * every three minutes by default. Sync outcomes arrive through the FetchCallback methods;
 * onStarted forwards to onDataChanged, which subclasses override to reload. Toolbar, toast,
 * dialog, orientation and analytics helpers round it off.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.analytics.HitBuilders;

import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.service.SyncService;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.ImageLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of every screen: theme, toolbar, messages, analytics, and the sync listener and timer while
 * the screen is in front.
 */
public class MyActivity extends AppCompatActivity implements FetchCallback {

	/** The EULA or first-run dialog was already shown in this session. */
	static boolean eulaDone = false;

	protected Toolbar toolbar;
	protected TextView titleView;
	/**
	 * Created anew in each onResume while sync is enabled and cancelled in onPause; stays null
	 * when sync is disabled.
	 */
	private Timer syncTimer;
	/**
	 * Set by hideGoProLayout and never cleared, so the Pro entry stays hidden for the life of this
	 * screen.
	 */
	private boolean goProHidden = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme must be set before super.onCreate so every view inflated afterwards uses it;
		// the base context gets it too, as the screens' adapters inflate their rows through it.
		int theme = prefs.getBoolean("dark_theme", false) ? R.style.ThemeDark : R.style.ThemeLight;
		setTheme(theme);
		getBaseContext().setTheme(theme);
		super.onCreate(savedInstanceState);

		if (prefs.getBoolean("fullscreen", false)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// Only a launch from the launcher triggers an initial sync. Scheduled syncs wait after a
		// family group join's reset: the sync that follows the reset starts here.
		if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
			// Waits 2000 ms; the text names the trigger and the screen class, such as "onCreate
			// sync (HomeActivity)".
			getApp().scheduleSync(2000, "onCreate sync (" + getClass().getSimpleName() + ")");
			// The sync after a reset is started directly through SyncService instead of being
			// scheduled.
			if (prefs.getBoolean("sync_reset", false)) SyncService.startSync(this, 0, "onCreate sync after reset");
		}
		if (prefs.getLong("FIRST_INSTALL", 0) == 0) {
			// Written only while the key is still 0, so later launches keep the first value;
			// commit writes it synchronously.
			prefs.edit().putLong("FIRST_INSTALL", System.currentTimeMillis()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getApp().setSyncListener(this);
		if (isSyncEnabled()) {
			// Subclasses set the period through getSyncIntervalSeconds; the default 180 seconds
			// gives 180000 ms.
			int interval = getSyncIntervalSeconds() * 1000;
			long sinceLastSync = System.currentTimeMillis()
					- PreferenceManager.getDefaultSharedPreferences(this).getLong("sync_last", 0) * 1000;
			// With a 180000 ms period and the last sync 60 s ago, the first timer sync waits
			// 120000 ms and then repeats every 180000 ms; a gap longer than the period gives 0.
			long delay = Math.max(0, interval - sinceLastSync);
			// A cancelled Timer cannot take new tasks, so each resume needs a fresh one.
			syncTimer = new Timer();
			syncTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's own thread, not the main thread, and only asks the
					// application to schedule a sync one second later.
					getApp().scheduleSync(1000, "Timer sync (" + MyActivity.this.getClass().getSimpleName() + ")");
				}
			}, delay, interval);
		}
	}

	@Override
	protected void onPause() {
		if (syncTimer != null) {
			// Stops further timer syncs while the screen is in the background.
			syncTimer.cancel();
		}
		// From here the screen gets no sync callbacks until the next onResume registers it again.
		getApp().clearSyncListener();
		super.onPause();
	}

	protected int getSyncIntervalSeconds() {
		return 60 * 3;
	}

	/**
	 * Subclasses return false to run no sync timer while they are shown.
	 */
	protected boolean isSyncEnabled() {
		return true;
	}

	protected boolean isAdEnabled() {
		return false;
	}

	protected boolean shouldShowInterstitial() {
		return false;
	}

	/** Called when the data changed, after a sync. */
	public void onDataChanged() {
	}

	/** A sync finished. */
	@Override
	public void onStarted() {
		// Also reached from runSync when its result is "OK", so a finished manual sync makes the
		// screen reload through onDataChanged.
		onDataChanged();
	}

	/** A sync started. */
	@Override
	public void onFinished() {
	}

	@Override
	public void onFailed(String message) {
		Log.w("FoodPlanner", "Sync failed: " + message);
		// The message follows a fixed English heading in a long toast.
		showMessage(this, "Synchronization failed!\n" + message, Toast.LENGTH_LONG);
	}

	@Override
	public void onLoaded(String progress) {
		Log.d("FoodPlanner", "Sync: " + progress);
	}

	public FoodPlannerApplication getApp() {
		// Throws ClassCastException if the application object is not a FoodPlannerApplication.
		return (FoodPlannerApplication) getApplication();
	}

	public void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Layouts without a toolbar view keep whatever action bar the theme gives; setToolbarTitle
		// then falls back to the window title when there is none.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
	}

	public void initToolbar() {
		setupToolbar();
	}

	public void setToolbarTitle(int resId) {
		setToolbarTitle(getString(resId));
	}

	public void setToolbarTitle(String title) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(title);
		} else {
			setTitle(title);
		}
	}

	public void setActivityTitle(String title) {
		setToolbarTitle(title);
	}

	public void setToolbarSubtitle(String subtitle) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(subtitle);
		}
	}

	/** Shows the "get Pro" entry of the options menu unless Pro is unlocked or this is the Pro screen. */
	public void refreshGoProButton() {
		// Makes the system call onPrepareOptionsMenu again, where the entry's visibility is
		// decided.
		invalidateOptionsMenu();
	}

	public void hideGoProLayout() {
		goProHidden = true;
		refreshGoProButton();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem goPro = menu.findItem(R.id.option_home_pro);
		if (goPro != null) {
			// Visible only when all three hold: not hidden on this screen, Pro not unlocked, and
			// no Pro subscription.
			goPro.setVisible(!goProHidden && !FoodPlannerUtils.isProUnlocked(this)
					&& !FoodPlannerUtils.hasProSubscription());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void showPurchaseOptions() {
		startActivity(new Intent(this, SubscriptionPlansActivity.class));
	}

	public MenuInflater getSupportMenuInflater() {
		return getMenuInflater();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow closes the screen and returns to the one below, except on HomeActivity,
		// where the base handling runs.
		if (item.getItemId() == android.R.id.home && getClass() != HomeActivity.class) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void openHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		// If a HomeActivity is already in the task, the screens above it close and it comes to the
		// front instead of a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	public static void showMessage(Context context, String message, int duration) {
		// showMessage and showToast, and their resource variants, all end in the same
		// FoodPlannerUtils calls.
		FoodPlannerUtils.showToast(context, message, duration);
	}

	public static void showMessageRes(Context context, int resId, int duration) {
		FoodPlannerUtils.showToastResource(context, resId, duration);
	}

	public static void showToast(Context context, String message, int duration) {
		showMessage(context, message, duration);
	}

	public static void showToastRes(Context context, int resId, int duration) {
		showMessageRes(context, resId, duration);
	}

	public void showSimpleDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.dialog_ok, null).show();
	}

	public static void showInfoDialog(Activity activity, int titleRes, int messageRes) {
		new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
				.setPositiveButton(R.string.dialog_ok, null).show();
	}

	/**
	 * Explains a denied permission; asks again while Android allows a rationale, else points to
	 * the app's settings.
	 */
	public static void showPermissionDialog(final Activity activity, int titleRes, int messageRes,
			final int requestCode, final String permission, final boolean showRationale) {
		new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (showRationale) {
							// While a rationale is allowed, the system prompt is shown again and
							// its answer reaches the activity's onRequestPermissionsResult under
							// requestCode.
							ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
						} else {
							// Otherwise the app's settings page opens, where the user can grant
							// the permission by hand.
							activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
									Uri.fromParts("package", activity.getPackageName(), null)));
						}
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	public void showForceSyncDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.forcesync).setMessage(R.string.forcesync_message)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						runSync("Force sync");
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	/** Writes what is still queued, then syncs. */
	public void flushOfflineQueue() {
		getApp().prepareExternalActivity();
		runSync("Force sync");
	}

	private void runSync(final String trigger) {
		// The indeterminate dialog covers the screen until onPostExecute dismisses it.
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.sync_title),
				getString(R.string.sync_message), true);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Runs on a background thread; the text returned is "OK" on success, otherwise a
				// message for the user.
				return SyncHelper.startSync(getApp(), trigger);
			}

			@Override
			protected void onPostExecute(String result) {
				progress.dismiss();
				// Any other result, null included, goes to onFailed and shows as a toast.
				if ("OK".equals(result)) {
					onStarted();
				} else {
					onFailed(result);
				}
			}
		}.execute();
	}

	protected void showLoading() {
		showLoadingView(R.string.loading);
	}

	protected void showLoadingView(int labelId) {
		View loadingView = getLayoutInflater().inflate(R.layout.loading, null);
		((TextView) loadingView.findViewById(R.id.text)).setText(labelId);
		// Replaces the whole content view; the real layout must be set again afterwards.
		setContentView(loadingView);
	}

	protected void setupThumbnail(ImageView img, String entity, long id, String filename) {
		// The display width goes along as the size for the loaded image.
		ImageLoader.loadImage(img, entity, id, filename, getWindowManager().getDefaultDisplay().getWidth());
	}

	public int getBackgroundColor() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("dark_theme", false)
				? Color.LTGRAY : Color.DKGRAY;
	}

	public void lockCurrentOrientation() {
		// Any orientation other than landscape, such as undefined, locks to portrait.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void setScreenOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}

	private void track(String category, String action) {
		// Without a tracker, nothing is sent.
		if (getApp().getTracker() != null) {
			getApp().getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
		}
	}

	public void trackOptionClick(String action) {
		track("OptionClick", action);
	}

	public void trackContextClick(String action) {
		track("ContextClick", action);
	}

	public void trackEvent(String action) {
		// The category is the runtime subclass name, such as "PantryListActivity".
		track(getClass().getSimpleName(), action);
	}
}
