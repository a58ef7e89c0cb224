/*
 * Lets a signed-in user join a group by entering a group field and a password. submitJoin checks
 * that both are filled, that the network is up and that a sync_user is stored, then starts
 * JoinGroupTask. The task shows a non-cancellable progress dialog, posts the join request as JSON
 * off the UI thread and parses the reply back on the UI thread. A true status leads to a success
 * dialog whose OK resets the local database through DataStore; otherwise the server's msg or a
 * generic error is shown.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JoinGroupActivity extends MyActivity {

	EditText nameField;
	EditText passwordField;
	Button joinButton;
	String groupName;
	String groupPassword;
	ProgressDialog progressDialog;
	SharedPreferences preferences;

	private class JoinGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A null result means doInBackground caught an IOException or JSONException, so only
			// the generic error can be shown.
			if (result == null) {
				showMessage(JoinGroupActivity.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {
				final JSONObject jsonObject = new JSONObject(result);
				// optBoolean gives false for a missing status, which falls to the message branch;
				// optString likewise gives an empty string for a missing msg.
				boolean status = jsonObject.optBoolean("status");
				if (status) {
					final AlertDialog alert = new AlertDialog.Builder(JoinGroupActivity.this).create();
					alert.setTitle("Success");
					alert.setMessage("You have Joined this Group Successfully. Your Data will be Synced Now.");
					alert.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							if (alert.isShowing()) {
								alert.dismiss();
							}
							// Joining is completed locally by resetting the database once OK is
							// pressed; the returned value is turned into a string that is not
							// kept.
							String.valueOf(DataStore.resetDatabase(JoinGroupActivity.this));
						}
					});
					alert.show();
				} else {
					showMessage(JoinGroupActivity.this, jsonObject.optString("msg"), Toast.LENGTH_LONG);
					return;
				}

			} catch (JSONException e1) {
				Log.e("Food Planner", "JSONException", e1);
				showMessage(JoinGroupActivity.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String resultString = null;
			try {
				// Parameters arrive in the order submitJoin passes them: group field text, group
				// password, stored sync user, stored sync password; the group field is sent as
				// adminEmail.
				String email = params[0];
				String gpassword = params[1];
				String username = params[2];
				String password = params[3];
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("username", username);
				jsonObj.put("upassword", password);
				jsonObj.put("adminEmail", email);
				jsonObj.put("groupPassword", gpassword);
				// login_source falls back to an empty string when it was never stored.
				jsonObj.put("login_source", preferences.getString("login_source", ""));
				resultString = FoodPlannerUtils.postJson(jsonObj, "https://www.mealapp.example/api/sync/", "familygroup/join", "UTF-8");
			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}
			return resultString;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Kept in a field so onPostExecute can close it; being non-cancellable, it blocks the
			// screen until the request returns.
			progressDialog = new ProgressDialog(JoinGroupActivity.this);
			progressDialog.setMessage(getResources().getString(R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_joingroup);
		setupToolbar();

		nameField = (EditText) findViewById(R.id.et_joingroupname);
		passwordField = (EditText) findViewById(R.id.et_joingrouppassword);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		joinButton = (Button) findViewById(R.id.btn_joingroup);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				submitJoin();
			}
		});
	}

	private void submitJoin() {
		boolean isValid = true;
		groupName = nameField.getText().toString();
		groupPassword = passwordField.getText().toString();
		// Only the first empty field, name before password, gets focus and an error message.
		if (groupName == null || groupName.equalsIgnoreCase("")) {
			isValid = false;
			nameField.requestFocus();
			nameField.setError(getResources().getString(R.string.err_joingroupname));
		} else if (groupPassword == null || groupPassword.equalsIgnoreCase("")) {
			isValid = false;
			passwordField.requestFocus();
			passwordField.setError(getResources().getString(R.string.err_joingrouppassword));
		}
		if (isValid) {
			if (SyncHelper.isNetworkAvailable(this)) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				String syncUser = settings.getString("sync_user", null);
				String syncPass = settings.getString("sync_pass", null);
				// Without a stored sync_user no request is sent and the user is told to log in
				// first.
				if (syncUser == null) {
					showMessage(this, "Please sync your Account by logging in from Preferences.", Toast.LENGTH_LONG);
				} else {
					new JoinGroupTask().execute(groupName, groupPassword, syncUser, syncPass);
				}
			} else {
				showMessage(this, getResources().getString(R.string.err_nointernet), Toast.LENGTH_LONG);
			}
		}
	}
}
