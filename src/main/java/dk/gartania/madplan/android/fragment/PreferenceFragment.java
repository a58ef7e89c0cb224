/*
 * Builds the settings screen from the preferences XML and keeps parts of it current. The setup
 * entry reflects the stored sync user and last sync time, the week-start list shows its readable
 * label, and the version entry shows version name, code and status tags. onCreate wires the click
 * listeners and registers the fragment as a shared-preference listener, which onDestroy removes.
 * Each shared-preference change re-runs updateSetupPreference, so the setup entry follows the
 * login state. The language and skip-login dialogs write their results back to the default shared
 * preferences.
 */
package dk.gartania.madplan.android.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.HomeActivity;
import dk.gartania.madplan.android.LoginSignupActivity;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.pojo.LanguageModel;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.LocaleHelper;

import java.util.List;

public class PreferenceFragment extends android.preference.PreferenceFragment implements OnPreferenceChangeListener,
		OnSharedPreferenceChangeListener {

	/**
	 * Language tapped in the language dialog's list. It is applied only when OK is pressed, and it
	 * stays null until an item is tapped.
	 */
	private LanguageModel selectedLanguage = null;

	/**
	 * Sets a list preference's summary to the display entry matching its stored value, pairing the
	 * two string arrays by index. For example, a stored "1" found at values[1] shows entries[1].
	 * If no value matches, the summary is left unchanged.
	 */
	private void setListSummary(String prefKey, String defaultValue, int entriesRes, int valuesRes) {

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String key = prefKey;
		String def = defaultValue;

		String curValue = sharedPref.getString(key, def);
		String[] listEntries = getResources().getStringArray(entriesRes);
		String[] listValues = getResources().getStringArray(valuesRes);

		for (int i = 0; i != listValues.length; i++) {

			if (listValues[i].equals(curValue)) {

				Preference connectionPref = getPreferenceManager().findPreference(key);
				connectionPref.setSummary(listEntries[i]);

				break;

			}
		}
	}

	/**
	 * Shows a dialog that can only be closed with a button. Cancel writes skip_login false and
	 * Disable writes true, overriding what the checkbox stored. Because these commits change
	 * shared preferences, the registered listener fires and the setup entry is refreshed.
	 */
	private void showSkipLoginWarning() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
		
		alert.setCancelable(false);
		alert.setTitle("Warning");
		alert.setMessage(R.string.warn_skipLogin);
		alert.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				sharedPref.edit().putBoolean("skip_login", false).commit();
			}
		});
		
		alert.setPositiveButton("Disable", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(getActivity());
				sharedPref.edit().putBoolean("skip_login", true).commit();
				
			}
		});
		
		alert.show();
	}

	/**
	 * Shows a single-choice list of the application's languages with the current one pre-checked.
	 * The current one is found with indexOf on a LanguageModel that holds only the current code,
	 * so a match depends on LanguageModel's equals. An index of -1 leaves nothing checked.
	 */
	private void showLanguageDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());

		alert.setTitle(R.string.select_language);
		final List<LanguageModel> languages = FoodPlannerApplication
				.getInstance().getLanguages();

		LanguageModel current = new LanguageModel();
		current.setLang_code(LocaleHelper.getLanguage(this.getActivity()));

		int index = languages.indexOf(current);

		// With no languages, the dialog shows a message instead of a list.
		if (languages == null || languages.isEmpty())
			alert.setMessage(R.string.empty_languages);
		else
			alert.setSingleChoiceItems(
					new ArrayAdapter<LanguageModel>(this.getActivity(),
							R.layout.single_select_list_item,
							R.id.text1, languages), index,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedLanguage = languages.get(which);
						}
					});

		alert.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();

						// The chosen code is lower-cased before LocaleHelper stores it, and a
						// toast confirms the change.
						if (selectedLanguage != null
								&& selectedLanguage.getLang_code() != null) {
							LocaleHelper.setLanguage(getActivity(),
									selectedLanguage.getLang_code()
											.toLowerCase());
							FoodPlannerUtils.showToastResource(getActivity(),
									R.string.lang_changed, Toast.LENGTH_LONG);
						}
					}
				});

		alert.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		alert.show();
	}

	/**
	 * Refreshes the setup entry's title and summary from the stored sync user and re-binds its
	 * listeners. It returns early when the fragment has no activity, because every later step
	 * needs that activity as context.
	 */
	private void updateSetupPreference() {

		if (getActivity() == null) {
			return;
		}

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		CheckBoxPreference skipLogin = (CheckBoxPreference) this.findPreference("skip_login");
	
		// Returning true lets the checkbox store its new value. The warning dialog's buttons later
		// overwrite that value.
		skipLogin.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
		
				showSkipLoginWarning();
				return true;
			}
		});

		if (sharedPref.getString("sync_user", null) != null) {

			String syncUser = sharedPref.getString("sync_user", null);
			long lastSync = sharedPref.getLong("sync_last", 0);
			if (lastSync != 0) {
				// Timestamps above 2,000,000,000 are treated as milliseconds. For example,
				// 1,500,000,000,000 becomes 1,500,000,000 seconds and is then multiplied back by
				// 1000, because formatDateTime takes milliseconds.
				if (lastSync > 2000000000) {
					// Values this large are milliseconds, convert to seconds
					lastSync /= 1000;
				}
				syncUser += ", synced "
						+ DateUtils.formatDateTime(getActivity(),
								lastSync * 1000, DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_SHOW_TIME);
			}
			// With a stored user, the summary is the user name followed by ", synced" and the date
			// and time. Without a user, the entry is titled Login and keeps its XML summary.
			findPreference("setup").setTitle("My Profile");
			findPreference("setup").setSummary(syncUser);
		} else {
			findPreference("setup").setTitle("Login");
		}

		findPreference("setup")
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						
						Intent intent = new Intent(PreferenceFragment.this.getActivity(), LoginSignupActivity.class);
						// Marks this launch of the login screen as coming from the preference
						// screen.
						intent.putExtra("source", "preference");
						
						startActivity(intent);
						
						return true;
					}
				});
	}

	/**
	 * Preferences must be inflated from XML before any findPreference call. The shared-preference
	 * listener is registered only after the first updateSetupPreference.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle aSavedInstance) {

		super.onCreate(aSavedInstance);

		// load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		this.updateSetupPreference();
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// The week-start summary falls back to the "1" value when nothing is stored.
		this.setListSummary("list_weekstart", "1",
				R.array.pref_list_weekstarts, R.array.pref_list_weekstarts_values);

		try {
			
			Preference version = this.getPreferenceManager().findPreference("version");
			// The summary starts as "versionName / versionCode", then gets a tester tag, a review
			// hint for pro users and a website line.
			String versionString = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName +
					" / " + getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			
			if (FoodPlannerUtils.isProUnlocked(getActivity())) {
				
				version.setTitle(version.getTitle() + " Pro");
				
			}
			
			// checkSignatures compares the signing certificates of the two packages, and a match
			// adds the Tester tag.
			if (getActivity().getPackageManager().
					checkSignatures("dk.gartania.madplan.android", "dk.gartania.madplan.android.tester") ==
					PackageManager.SIGNATURE_MATCH) {
				
				versionString += " (Tester)";
				
			}
			
			if (FoodPlannerUtils.isProUnlocked(getActivity())) {
				
				
				versionString += " - Click to review";
			}
			
			versionString += "\nhttp://foodplanner.example";

			this.getPreferenceManager().findPreference("version")
					.setSummary(versionString);
		} catch (NameNotFoundException e) {
			
			// If the package lookup throws, the version entry keeps its XML title and summary.
			e.printStackTrace();
		}

		
		// For pro users, tapping the version entry opens a review prompt. Otherwise the listener
		// consumes the click and does nothing.
		if (FoodPlannerUtils.isProUnlocked(getActivity())) {
			this.getPreferenceManager().findPreference("version")
				.setOnPreferenceClickListener(new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						AlertDialog.Builder alert = new AlertDialog.Builder(
								getActivity());

						alert.setTitle(R.string.main_option_market);
						alert.setMessage(R.string.main_dialog_prereview);

						alert.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										String marketUri = "market://details?id=dk.gartania.madplan.android";
										
										// The default store link is replaced with the alternate
										// store's web link when the application reports that store
										// build.
										if (FoodPlannerApplication.getInstance().isAmazonStore()) {
											marketUri = "http://www.amazon.com/gp/mas/dl/android?p=dk.gartania.madplan.android";
										}
										
										Intent search = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse(marketUri));
										startActivity(search);
									}
								});

						// The negative button sends a support email instead of opening the store.
						alert.setNegativeButton(R.string.dialog_sendemail,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										FoodPlannerUtils.sendSupportEmail(getActivity());

									}
								});

						alert.show();

						return true;
		
					}
				});
		}
		else {
			this.getPreferenceManager().findPreference("version")
			.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {

					return true;
				}
			});
		}
		
		this.getPreferenceManager().findPreference("change_language")
		.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				showLanguageDialog();
				return true;
	
			}
		});
	}

	/**
	 * Removes the listener added in onCreate, so preference changes after destruction no longer
	 * reach this fragment.
	 */
	@Override
	public void onDestroy() {
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Handles Up navigation. CLEAR_TOP returns to an existing HomeActivity and removes the
			// activities above it, then this activity is finished.
			Intent intent = new Intent(getActivity(), HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			getActivity().finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// The theme key only adds a restart notice. Every key change, dark_theme included, then
		// refreshes the setup entry.
		if ("dark_theme".equals(key)) {
			FoodPlannerUtils
					.showToast(getActivity(),
							"Please restart the app for this change to take effect.",
							Toast.LENGTH_LONG);
		}
		this.updateSetupPreference();
	}

	/**
	 * Does the same work as the shared-preference callback for preferences that use this fragment
	 * as their change listener. Returning true accepts the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		String edited = "Edit pref: " + preference.getKey();
		if ("dark_theme".equals(preference.getKey())) {
			FoodPlannerUtils.showToast(getActivity(), "Please restart the app",
					Toast.LENGTH_LONG);
		}

		this.updateSetupPreference();
		return true;
	}

}
