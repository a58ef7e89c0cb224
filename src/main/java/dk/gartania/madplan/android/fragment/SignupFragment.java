/*
 * Signup screen. attemptSignup checks the name, the email format, the password and a matching
 * confirmation, and requires the EULA box to be checked. It then runs SignupTask, which posts the
 * details as JSON. On a success status the credentials are committed to default preferences and a
 * second task runs the initial sync. After a sync that returns "OK" the app's launch activity is
 * restarted. After a failed sync the preferences are cleared. Skip leads to HomeActivity instead.
 * Checking the EULA box opens the agreement, and rejecting it unchecks the box.
 */
package dk.gartania.madplan.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import dk.gartania.madplan.android.BaseFragment;
import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.HomeActivity;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Deprecated")
public class SignupFragment extends BaseFragment {

	private EditText passwordField;
	private EditText confirmPasswordField;
	private EditText emailField;
	/**
	 * Filled in by attemptSignup and read again in onPostExecute when the credentials are stored.
	 */
	private String email;
	private String password;

	private EditText nameField;

	private String name;
	/**
	 * Shared by the signup task and the sync task. Each replaces it with its own dialog.
	 */
	private ProgressDialog progressDialog;

	private Button btnSignup;
	/**
	 * Set in onCreateView. It must be set before a successful signup writes to it.
	 */
	private SharedPreferences prefs;

	private CheckBox eulaCheckBox;
	private Button btnSkip;

	private class SignupTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Not cancelable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			progressDialog = new ProgressDialog(getAppContext());
			progressDialog.setMessage("Please Wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... data) {

			// Parameter order is name, email, password, matching the array built in attemptSignup.
			String user_name = data[0];
			String mail = data[1];

			String pass = data[2];

			try {
				// The email is sent under "username" and the display name under "user_name".
				JSONObject object = new JSONObject();
				object.put("user_name", user_name);
				object.put("password", pass);
				object.put("username", mail);
				object.put("login_source", "account");
				String response = FoodPlannerUtils.postJson(object, "https://www.menuservice.example/", "api/user/signup", "UTF-8");

				return response;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// On an IO or JSON failure an empty string is returned. new JSONObject("") then throws
			// JSONException, which leads to the generic error dialog.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				JSONObject response = new JSONObject(result);
				// optString gives "" when the field is missing, so a reply without a status counts
				// as failure.
				String status = response.optString("status");
				if (status.equalsIgnoreCase("success")) {
					showToast(getAppContext(), response.optString("message"), Toast.LENGTH_LONG);
					// Stores the trimmed credentials, the login source and a sync_last of 0.
					// commit writes before the sync task starts.
					prefs.edit().putLong("sync_last", 0).putString("sync_user", email.trim()).putString("sync_pass", password.trim())
							.putString("login_source", "account").putString("sync_user_name", name.trim()).commit();

					new AsyncTask<Void, Void, String>() {

						@Override
						protected void onPreExecute() {
							progressDialog = new ProgressDialog(getAppContext());
							progressDialog.setCancelable(false);
							progressDialog.setTitle(R.string.sync_title);
							progressDialog.setMessage(getString(R.string.sync_message));
							progressDialog.show();
						}

						@Override
						protected String doInBackground(Void... params) {
							try {
								// Any exception becomes its toString text, which is shown in the
								// failure message.
								return SyncHelper.startSync(FoodPlannerApplication.getInstance(), "Initial setup");
							} catch (Exception e) {
								e.printStackTrace();
								return e.toString();
							}
						}

						@Override
						protected void onPostExecute(final String result) {
							try {

								progressDialog.dismiss();
								AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
								builder.setTitle(R.string.sync_title);

								// Only an exact "OK" counts as success. Closing the dialog
								// relaunches the package's launch intent with CLEAR_TOP and
								// finishes the current activity.
								if ("OK".equals(result)) {
									builder.setMessage(R.string.setup_success);
									builder.setCancelable(false);
									builder.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Intent mStartActivity = getAppContext().getPackageManager().getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
											mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(mStartActivity);
											getActivity().finish();
										}
									});
								} else {
									builder.setPositiveButton(getString(R.string.dialog_close), null);
									// Clears every entry in the default preferences, including the
									// credentials just stored, so a failed setup leaves none of
									// them behind.
									prefs.edit().clear().commit();
									builder.setMessage(getResources().getString(R.string.setup_failed, result));
								}
								builder.show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}.execute();

				} else {
					// A non-success status shows the server's own message.
					showDialog("Error", response.optString("message"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showDialog("Error", "An error Occured. Please try again.");
			}
		}

		private void showDialog(String title, String content) {

			android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(getAppContext());
			alert.setTitle(title);
			alert.setMessage(content);
			alert.setIcon(android.R.drawable.ic_dialog_info);
			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.create().show();
		}
	}

	/**
	 * Checks run in order and stop at the first failure. That field gets an error and focus, and
	 * nothing is sent.
	 */
	private void attemptSignup() {

		name = nameField.getText().toString();

		email = emailField.getText().toString();
		password = passwordField.getText().toString();

		String cnf_password = confirmPasswordField.getText().toString();

		if (name == null || name.length() < 1) {
			nameField.setError(getText(R.string.err_username));
			nameField.requestFocus();
			return;
		}

		// The trimmed email must match the platform email pattern. An address with spaces around
		// it passes and is stored trimmed.
		if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches() || email.length() < 1) {
			emailField.setError(getText(R.string.setup_emailrequired));
			emailField.requestFocus();
			return;
		}

		if (password == null || password.length() < 1) {
			passwordField.setError(getText(R.string.setup_passwordrequired));
			passwordField.requestFocus();
			return;
		}

		// The confirmation must equal the untrimmed password exactly, while the password sent is
		// trimmed.
		if (cnf_password == null || cnf_password.length() < 1 || !cnf_password.equals(password)) {
			confirmPasswordField.setError(getText(R.string.setup_cnfpasserror));
			confirmPasswordField.requestFocus();
			return;
		}

		boolean check = eulaCheckBox.isChecked();

		// With the box unchecked, only a toast is shown and no request is made.
		if (check) {
			SignupTask task = new SignupTask();
			task.execute(new String[] { name, email, password.trim() });
		} else {
			showToast(getAppContext(), R.string.err_eula, Toast.LENGTH_LONG);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_signup, container, false);
		btnSignup = (Button) view.findViewById(R.id.btn_signup);
		prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		eulaCheckBox = (CheckBox) view.findViewById(R.id.checkBox_eula);
		btnSkip = (Button) view.findViewById(R.id.btn_skip);

		emailField = (EditText) view.findViewById(R.id.editText_email);
		passwordField = (EditText) view.findViewById(R.id.editText_password);
		nameField = (EditText) view.findViewById(R.id.editText_name);
		confirmPasswordField = ((EditText) view.findViewById(R.id.editText_cnf_password));

		// Only checking the box opens the EULA. The uncheck made by Reject does not reopen it.
		eulaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					showEula();
				}
			}
		});

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skipLogin();
			}
		});
		btnSignup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptSignup();
			}
		});
		return view;
	}

	private void skipLogin() {

		// No negative button is set. OK opens HomeActivity and finishes this activity without
		// signing up.
		AlertDialog.Builder alert = new AlertDialog.Builder(getAppContext());
		alert.setTitle(R.string.txt_info);
		alert.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(getAppContext(), HomeActivity.class));
				getActivity().finish();
			}
		});
		alert.setMessage(R.string.txt_skiploginnotify);
		alert.show();
	}

	private void showEula() {

		// Each line of the raw eula resource is followed by <br/>, so line breaks survive
		// Html.fromHtml. A read failure is rethrown unchecked.
		StringBuilder text = new StringBuilder();
		try {
			InputStream stream = getResources().openRawResource(R.raw.eula);
			BufferedReader br = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append("<br/>");
			}
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
		// Not cancelable, so the dialog closes only through one of its three buttons.
		builder.setCancelable(false);
		builder.setTitle("End user license agreement");

		builder.setMessage(Html.fromHtml(text.toString()));
		builder.setNeutralButton("Privacy", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The button press closes the dialog, so showEula is called again to bring the
				// agreement back after the privacy page opens.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.menuservice.example/?page_id=280"));
				startActivity(i);
				showEula();
			}
		});

		builder.setPositiveButton("Accept", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Records acceptance under ACCEPTED_EULA. The checkbox stays checked.
				PreferenceManager.getDefaultSharedPreferences(getAppContext()).edit().putLong("ACCEPTED_EULA", 2).commit();
			}

		});

		builder.setNegativeButton("Reject", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				showToast(getAppContext(), "You must accept the EULA to use this app.", Toast.LENGTH_LONG);
				// Unchecking means attemptSignup refuses to send until the box is checked and the
				// agreement is shown again.
				eulaCheckBox.setChecked(false);
			}

		});

		builder.show();
	}

}
