/*
 * Drives the home screen: it keeps a grocery count on a button and a reminder count badge current,
 * rotates through stored tips, shows a one-time info message from preferences, and routes
 * navigation drawer and options menu picks to other screens, dialogs and share intents. Backup
 * export and import write and read a JSON text file at the external storage root, and both first
 * pass through ensurePermissions. When that call has to ask for permissions it returns false, and
 * onRequestPermissionsResult calls the same method again under its request code once the first
 * result is granted. onCreate counts launches in preferences to set the flag that
 * shouldShowInterstitial reports, and onPostCreate wires the drawer before showing the tip and the
 * startup permission prompt.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.fragment.FragmentDrawer;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.TipRecord;
import dk.gartania.madplan.android.service.SyncHelper;

import external.tracking.app.base.Tracker;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class HomeActivity extends MyActivity implements FragmentDrawer.OnItemClickListener {

	/**
	 * Confirm handler for the restore dialog: it reads the whole file into a char buffer sized by
	 * file.length(), parses it as JSON and hands it to SyncHelper.applyRemoteRows, whose boolean
	 * picks the success or error toast; any exception, a JSON parse failure included, shows its
	 * own message instead.
	 */
	private class RestoreListener implements DialogInterface.OnClickListener {
		private final File file;

		public RestoreListener(File file) {
			this.file = file;
		}

		public void onClick(DialogInterface dialog, int which) {
			try {
				FileReader fr = new FileReader(file);
				char[] buffer = new char[(int) file.length()];
				try {
					fr.read(buffer);
				} finally {
					fr.close();
				}
				JSONObject jsonData = new JSONObject(new String(buffer));
				if (SyncHelper.applyRemoteRows(jsonData)) {
					showMessageRes(HomeActivity.this, R.string.backup_restored, Toast.LENGTH_LONG);
				} else {
					showMessageRes(HomeActivity.this, R.string.backup_restore_error, Toast.LENGTH_LONG);
				}
				
			} catch (Exception e) {
				showMessage(HomeActivity.this, e.getMessage(), Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * Position of the next tip in the sorted tip list; it is saved and restored through the
	 * instance state so the rotation survives recreation.
	 */
	private int tipIndex = 0;
	/**
	 * Set in onCreate when the launch counter reaches its limit and read only by
	 * shouldShowInterstitial.
	 */
	private boolean rateReminderDue = false;

	private SharedPreferences preferences;
	/**
	 * Badge inside the reminders action view; it stays null until onCreateOptionsMenu finds it,
	 * and until then updateReminderBadge returns early.
	 */
	private TextView notifyCountView;
	private FragmentDrawer drawer;
	private Tracker tracker;

	/** Returns true only when all needed permissions are already granted; otherwise requests them. */
	private boolean ensurePermissions(int requestCode) {
		// Below API 23 permissions are granted at install, so the method falls through to true;
		// from 23 on, only the entries of AppConstants.storagePermissions still missing are
		// collected and requested.
		if (Build.VERSION.SDK_INT >= 23) {
			ArrayList<String> needed = new ArrayList<String>();
			boolean allGranted = true;
			for (String s : AppConstants.storagePermissions) {
				if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED ) {
					allGranted = false;
					needed.add(s);
				}
			}
			if (!allGranted) {
				// The answer arrives later in onRequestPermissionsResult under this request code,
				// so callers return now and are run again from there.
				ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), requestCode);
				return false;
			} else {
				return true;
			}
		}
		return true;
	}
	
	private void exportBackup() {
		// Request code 223 makes onRequestPermissionsResult call exportBackup again once the
		// permission is granted.
		if (!ensurePermissions(223)) return;
		
		try {
			JSONObject jsonData = SyncHelper.buildSyncPayload();

			File myBackup = new File(Environment.getExternalStorageDirectory(),
					"foodplanner.backup.txt");
			File myBackupOld = new File(Environment.getExternalStorageDirectory(),
					"foodplanner.backup.old.txt");
			
			// An existing backup is first renamed to the .old name, so one earlier copy stays
			// beside the newly written one.
			if (myBackup.exists()) {
				myBackup.renameTo(myBackupOld);
			}
			
			myBackup.createNewFile();
			FileWriter myBackupWriter = new FileWriter(myBackup);
			try {
				// The whole sync payload is written as one JSON string; closing in finally
				// releases the file even when the write throws, and that IOException is then shown
				// as a toast.
				myBackupWriter.write(jsonData.toString());
			} finally {
				myBackupWriter.close();
			}
			
			showMessageRes(this, R.string.backup_done, Toast.LENGTH_SHORT);

		} catch (IOException e) {
			showMessage(this, e.getMessage(), Toast.LENGTH_LONG);
			e.printStackTrace();
		}
		return;
	}

	private void importBackup() {
		// Request code 224 routes the permission result back into importBackup.
		if (!ensurePermissions(224)) return;

		File myBackup = new File(Environment.getExternalStorageDirectory(),
				"foodplanner.backup.txt");
		// Restoring needs explicit confirmation: OK runs RestoreListener on this file, while a
		// missing file only shows a not-found toast.
		if (myBackup.exists()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.backup_restore_title);
			builder.setMessage(R.string.backup_restore_recipes);
			builder.setPositiveButton(R.string.dialog_ok, new RestoreListener(myBackup));
			builder.setNegativeButton(R.string.dialog_cancel, null);
			builder.show();
		} else {
			showMessageRes(this, R.string.backup_notfound, Toast.LENGTH_LONG);
		}
	}

	private void openNotifications() {
		Intent intent = new Intent(this, NotificationsActivity.class);
		startActivity(intent);
	}

	private void showTip() {

		// With no tips the method returns before touching any view, so the tip frame keeps its
		// current state.
		int numtips = DataStore.getAppTips().size();
		if (numtips == 0)
			return;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The show_tip preference, true by default, switches tips off; onResume then hides the
		// frame.
		boolean showToast = settings.getBoolean("show_tip", true);
		if (!showToast) return;

		List<TipRecord> tips = DataStore.getAppTips();

		// Sorts newest first by getUpdated: the comparator compares mp2 against mp1, so for
		// updated values 5 and 9 the tip with 9 comes first. Below API level 14 the list keeps the
		// order the data store returns.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Collections.sort(tips, new Comparator<TipRecord>() {
				@Override
				public int compare(TipRecord mp1, TipRecord mp2) {
					long a = mp2.getUpdated();
					long b = mp1.getUpdated();
					return a < b ? -1 : a == b ? 0 : 1;
				}
			});
		}

		// Guards an index restored from instance state or left over from a longer list before it
		// is used.
		if (tipIndex >= tips.size()) {
			tipIndex = 0;
		}
		final TipRecord tip = tips.get(tipIndex);
		// Advances the index and wraps to 0 after the last tip, so with 3 tips the order shown is
		// 0, 1, 2, 0.
		if (++tipIndex > numtips - 1) {
			tipIndex = 0;
		}
		TextView textview = (TextView) findViewById(R.id.text);
		textview.setText(tip.getTip());
		findViewById(R.id.textframe).setVisibility(View.VISIBLE);
		// Only tips with body text get a click handler; otherwise the listener is cleared so a
		// handler left from an earlier tip cannot open a dialog with its text.
		if (tip.getText() != null && tip.getText().length() > 0) {
			findViewById(R.id.textframe).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
					builder.setTitle("Tip");
					builder.setMessage(tip.getText());
					builder.setNeutralButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing the dialog shows the next tip at once, since tipIndex has
							// already moved on.
							showTip();
						}
					});

					if (tip.getUrl() != null && tip.getUrl().length() > 0) {
						builder.setPositiveButton("More", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String url = tip.getUrl();
								if (url.startsWith("http://") || url.startsWith("https://")) {
									Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
									startActivity(i);
								} else if (url.startsWith("store://")) {
									String urlPart = url.substring("store://".length());
									try {
										long planId = Long.parseLong(urlPart);
										Intent intent = new Intent(getBaseContext(), StoreDetailActivity.class);
										intent.putExtra("planid", planId);
										startActivity(intent);
									} catch (Exception nfe) {
										Intent intent = new Intent(getBaseContext(), StoreActivity.class);
										intent.putExtra("category", urlPart);
										startActivity(intent);
									}
								} else if (url.startsWith("activity://")) {
									String urlPart = url.substring("activity://".length());
									try {
										// The rest of the URL must be a fully qualified class
										// name; a name that does not resolve is caught and
										// reported by toast.
										Class<?> targetClass = Class.forName(urlPart);
										Intent intent = new Intent(HomeActivity.this, targetClass);
										startActivity(intent);
									} catch (ClassNotFoundException cnfe) {
										showMessage(HomeActivity.this, "Unable to show more.", Toast.LENGTH_LONG);
										cnfe.printStackTrace();
									}
								} else {
									showMessage(HomeActivity.this, "Unable to show more.", Toast.LENGTH_LONG);
								}
							}
						});
					}
					builder.show();
				}
			});
		} else {
			findViewById(R.id.textframe).setOnClickListener(null);
		}
	}

	private void showNewMessage() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String newMessage = settings.getString("newMessage", "");
		// A non-empty newMessage preference is shown in a dialog that cannot be cancelled, so only
		// OK closes it, and OK removes the key so the message appears just once.
		if (!newMessage.equalsIgnoreCase("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Info");
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setCancelable(false);
			DialogInterface.OnClickListener OkThresshold = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().remove("newMessage").commit();
				}
			};
			builder.setPositiveButton("OK", OkThresshold);
			builder.setMessage(newMessage);
			builder.create().show();
		}
	}

	private void updateGroceryCount() {
		// Counts the items of a copied grocery list whose hasAmount(false) is true and appends the
		// count to the button label, so three such items give the groceries label followed by (3).
		List<GroceryItem> tmpList = new ArrayList<GroceryItem>();
		tmpList.addAll(DataStore.getGroceries());
		int count = 0;
		for (GroceryItem groceryItem : tmpList) {
			if (groceryItem.hasAmount(false)) {
				count++;
			}
		}
		Button groceryBtn = (Button) findViewById(R.id.home_btn_shopping);
		String btnText = getResources().getString(R.string.dashboard_groceries) + " (" + count + ")";
		groceryBtn.setText(btnText);
	}

	public void updateReminderBadge() {
		// The count is read on the calling thread while the badge is changed through
		// runOnUiThread, so this public method can be called from other threads; zero hides the
		// badge but keeps its space, and any other count is shown as text.
		final int count = DataStore.getToDos().size();

		if (notifyCountView == null) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (count == 0) {
					notifyCountView.setVisibility(View.INVISIBLE);
				} else {
					notifyCountView.setVisibility(View.VISIBLE);
					notifyCountView.setText(Integer.toString(count));
				}
			}
		});
	}

	@Override
	public void onItemClick(View view, int position) {

		// Drawer positions map to actions out of numeric order: 0 preferences (request code 103),
		// 1 web dialog, 2 recommend share, 3 import, 4 export, 5 login, 6 a bare permission
		// request; any other position does nothing.
		switch (position) {
		case 0: {
			trackOptionClick("Open preferences");
			Intent intent = new Intent(getBaseContext(), PreferenceActivity.class);
			startActivityForResult(intent, 103);
		}
			break;
		case 5: {
			Intent intent = new Intent(this, LoginSignupActivity.class);
			intent.putExtra("source", "preference");
			startActivity(intent);
		}
			break;
		case 3:
			importBackup();
			break;
		case 4:
			exportBackup();
			break;
		case 1: {
			trackOptionClick("Food Planner Online");
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle(R.string.foodplanner_online);
			builder.setMessage(R.string.foodplanner_online_desc);
			builder.setPositiveButton("Visit now", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://mealapp.example"));
					startActivity(i);
				}
			});

			builder.setNeutralButton("Send link", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Send link shares the same description string used as the dialog body.
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							getResources().getString(R.string.foodplanner_online_subject));
					intent.setType("text/plain");
					intent.putExtra(android.content.Intent.EXTRA_TEXT,
							getResources().getString(R.string.foodplanner_online_desc));
					startActivity(Intent.createChooser(intent, "Send using:"));
				}
			});
			builder.show();
		}
			break;
		case 2: {
			trackOptionClick("Recommend app");
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"You should try Food Planner for android.");
			intent.setType("text/plain");
			// The store link in the share text depends on which store getApp() reports.
			if (getApp().isAmazonStore()) {
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"You should try out Food Planner for android.\n\nIt has built in recipe collection, planning, groceries list, inventory manager, and everything can be shared among multiple phones and tablets.\n\nTry it out for free at http://www.amazon.com/gp/mas/dl/android?p=dk.gartania.madplan.android");
			} else {
				intent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"You should try out Food Planner for android.\n\nIt has built in recipe collection, planning, groceries list, inventory manager, and everything can be shared among multiple phones and tablets.\n\nTry it out for free at https://market.android.com/details?id=dk.gartania.madplan.android");
			}
			startActivity(Intent.createChooser(intent, "Recommend using:"));
		}
			break;
		case 6:
			// Request code 225 takes the startup path, so a refusal brings up the rationale dialog
			// in onRequestPermissionsResult.
			ensurePermissions(225);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// With writes still pending the activity is not closed: the dialog offers scheduleSync
		// with 1000 or flushOfflineQueue at once, and both buttons only dismiss, leaving the
		// screen open. Back closes normally only when nothing is pending.
		if (DataStore.hasPendingWrites()) {
			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.app_name)
					.setMessage(getResources().getString(R.string.pending_save_items, DataStore.pendingWrites.size()))
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							FoodPlannerApplication.getInstance().scheduleSync(1000, "On Exit Sync");
						}
					})
					.setNegativeButton(R.string.forcesync, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							flushOfflineQueue();
						}
					})
					.show();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String classOrigin = "Locale: " + Locale.getDefault().toString();
		setContentView(R.layout.activity_home);

		tracker = new Tracker() {
		};
		tracker.attach(this);

		setupToolbar();
		refreshGoProButton();

		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// The stored key keeps this exact spelling, so counts saved under it are read back.
		int launchCount = preferences.getInt("APP_LUANCH_COUNT", 0);

		// After enough launches the reminder becomes due and the counter starts over
		if (launchCount >= 6) {
			rateReminderDue = true;
			launchCount = 0;
		} else {
			launchCount++;
		}

		SharedPreferences.Editor prefsEditor = preferences.edit();
		// The updated count is saved on every launch; from 0, the seventh launch reads 6, sets the
		// flag and stores 0, so the reminder falls due on every seventh launch.
		prefsEditor.putInt("APP_LUANCH_COUNT", launchCount).commit();

		placeholder();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_home, menu);

		super.onCreateOptionsMenu(menu);

		// From API 11 the reminders item has an action view: its badge is cached in
		// notifyCountView and filled at once, and a click listener on the view opens notifications
		// directly, since clicks on a custom action view do not reach onOptionsItemSelected.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			View notificationView = menu.findItem(R.id.option_home_reminders).getActionView();
			this.notifyCountView = (TextView) notificationView.findViewById(R.id.tv_notify_count);
			updateReminderBadge();

			notificationView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openNotifications();
				}
			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.option_home_sync:
			showForceSyncDialog();
			return true;
		case R.id.option_home_reminders:
			trackOptionClick("Reminders");
			openNotifications();
			return true;
		case R.id.option_home_help:
			Intent intent = new Intent(this, FAQSActivity.class);
			startActivity(intent);
			return true;
		case R.id.option_home_pro:
			trackOptionClick("Get pro");
			showPurchaseOptions();
			return true;
		// Item id 1 is matched as a literal beside the resource ids; any item not handled here
		// goes to the superclass.
		case 1: {
			Intent intent2 = new Intent(this, RecipeListActivity2.class);
			startActivity(intent2);
		}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void placeholder() {

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		updateGroceryCount();
		super.onPostCreate(savedInstanceState);

		// The drawer fragment is set up here with the inherited toolbar, and this activity then
		// receives drawer clicks through onItemClick.
		drawer = (FragmentDrawer) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
		drawer.setupDrawerToggle(R.id.fragment_navigation_drawer,
				(DrawerLayout) findViewById(R.id.drawer_layout), toolbar);
		drawer.setDrawerItemListener(this);

		showTip();
		showNewMessage();
		updateReminderBadge();

		// The startup permission prompt repeats on each start until the user cancels the rationale
		// dialog, which stores false under this key.
		if (preferences.getBoolean("pref_ask_permissions_startup", true)) {
			ensurePermissions(225);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked; 223 and 224 retry export or import on a grant,
		// and a refusal of either shows the same write-permission toast.
		switch(requestCode) {
		case 223:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				exportBackup();
			} else {
				showMessageRes(this, R.string.write_permission_error, Toast.LENGTH_LONG);
			}
			break;
		case 224:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				importBackup();
			} else {
				showMessageRes(this, R.string.write_permission_error, Toast.LENGTH_LONG);
			}
			break;
		case 225:
			// A refused startup request shows a dialog whose first button asks again under 225,
			// coming back here, and whose cancel button turns the startup prompt off for later
			// starts.
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.permission_rejected);
				builder.setPositiveButton(R.string.give_permissions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ensurePermissions(225);
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						preferences.edit().putBoolean("pref_ask_permissions_startup", false).commit();
					}
				});
				android.app.AlertDialog alert = builder.create();
				alert.show();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads back the tip position written by onSaveInstanceState; a missing key gives 0.
		tipIndex = savedInstanceState.getInt("tipindex");
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateGroceryCount();
		updateReminderBadge();

		// Runs on every return to the screen, so counts and tip refresh; turning tips off in
		// preferences clears the text and hides the frame. On first start onPostCreate has already
		// called showTip, so this call moves on to the next tip.
		if (!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("show_tip", true)) {
			TextView textview = (TextView) findViewById(R.id.text);
			textview.setText("");
			findViewById(R.id.textframe).setVisibility(View.INVISIBLE);
		} else {
			showTip();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("tipindex", tipIndex);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected boolean shouldShowInterstitial() {
		// The interstitial is decided only by the launch-count flag from onCreate.
		return rateReminderDue;
	}
}
