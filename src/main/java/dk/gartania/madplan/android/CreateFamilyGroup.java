/*
 * Collects a group name and a password entered twice, then asks the sync server to create a family
 * group. createGroup validates the fields, checks for a network connection and a stored sync
 * login, and only then starts CreateGroupTask. The task shows a blocking progress dialog and
 * builds a JSON body with the user's credentials and the group details on a background thread.
 * Back on the UI thread, it parses the reply: "status" true shows a success dialog, and anything
 * else shows the server's "msg". The preferences and progressDialog fields are shared between the
 * activity and the task.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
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

import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFamilyGroup extends MyActivity {
	EditText groupNameField,groupPasswordField;
	EditText confirmPasswordField;
	Button createButton;
	
	String groupName,groupPassword;
	ProgressDialog progressDialog;
	/**
	 * Assigned in onCreate. doInBackground reads login_source from it.
	 */
	SharedPreferences preferences;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Locale defaultLocale = Locale.getDefault();
		String locale = "Locale: " + defaultLocale.toString();
		setContentView(R.layout.activity_familygroup);
		setupToolbar();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		groupNameField = (EditText) findViewById(R.id.et_newgroupname);
		groupPasswordField = (EditText) findViewById(R.id.et_newgrouppassword);
		confirmPasswordField = (EditText) findViewById(R.id.et_newgroupcnfpassword);
		createButton = (Button) findViewById(R.id.btn_creategroup);
		
		createButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				createGroup();
			}
		});
		
		
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		
	}
	
	
	private void createGroup(){
		boolean isValid = true;
		groupName = groupNameField.getText().toString();
		groupPassword = groupPasswordField.getText().toString();
		String confirmPassword = confirmPasswordField.getText().toString();

		// The checks form an if/else-if chain, so only the first failing field gets focus and an
		// error. For example, an empty name together with mismatched passwords shows only the name
		// error.
		if (groupName == null || groupName.equalsIgnoreCase("")) {
			isValid = false;
			groupNameField.requestFocus();
			groupNameField.setError(getResources().getString(R.string.err_newgroupname));
		}
		else if (groupPassword == null || groupPassword.equalsIgnoreCase("")) {
			isValid = false;
			groupPasswordField.requestFocus();
			groupPasswordField.setError(getResources().getString(R.string.err_newgrouppassword));
		}else if (confirmPassword == null || confirmPassword.equalsIgnoreCase("") ||  !confirmPassword.equals(groupPassword)) {
			isValid = false;
			confirmPasswordField.requestFocus();
			confirmPasswordField.setError(getResources().getString(R.string.err_newgroupcnfpassword));
		}
		
		if (isValid) {
		createButton.requestFocus();	
		if (!SyncHelper.isNetworkAvailable(this)) {
			showMessage(this, getResources().getString(R.string.err_nointernet), Toast.LENGTH_LONG);
		} else {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The null default marks "no stored login". sync_pass may still be null and is passed
			// on as it is.
			String sync_user = prefs.getString("sync_user", null);
			String sync_pass = prefs.getString("sync_pass", null);

			if (sync_user == null) {
				showMessage(this, "Please sync your Account by logging in from Preferences.", Toast.LENGTH_LONG);
			} else {
				// The argument order matters: doInBackground reads params[0] to params[3] as group
				// name, group password, user name and user password.
				new CreateGroupTask().execute(groupName,groupPassword, sync_user, sync_pass);
			}
		}}
	}
	
	private class CreateGroupTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
			progressDialog = new ProgressDialog(CreateFamilyGroup.this);
			progressDialog.setMessage(getResources().getString(R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			
			
			String groupname, grouppassword,userName;
			String password;
			final String url = "familygroup/new";
			// Stays null if an IOException or JSONException is thrown. onPostExecute treats null
			// as a generic error.
			String result = null;
			
			groupname = params[0];
			grouppassword = params[1];
			userName = params[2];
			password = params[3];
			try {
				final JSONObject json = new JSONObject();
						
				json.put("username", userName);
				json.put("password", password);
				json.put("groupName", groupname);
				json.put("groupPassword", grouppassword);
				// Sent as an empty string when login_source was never stored.
				json.put("login_source", preferences.getString("login_source", ""));
				

				result = FoodPlannerUtils.postJson(json,	"https://www.mealsync.example/api/sync/", url, "UTF-8");

			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// Dismissed before any branch so the dialog closes on the success, failure and error
			// paths alike.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Covers both thrown exceptions and a null reply from postJson.
			if (result == null) {
				showMessage(CreateFamilyGroup.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				// optBoolean yields false when "status" is missing or not a boolean, so such
				// replies go to the message branch.
				boolean status = jsonObject.optBoolean("status");
				if(status){
					
					final AlertDialog alertDialog = 
				            new AlertDialog.Builder(CreateFamilyGroup.this).create();
				        alertDialog.setTitle("Success");
				        alertDialog.setMessage("Group was Created Successfully. You can Start Inviting Members ");
				        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK" , new DialogInterface.OnClickListener() 
				        {
				            @Override
				            public void onClick(DialogInterface dialog, int id) 
				            {
				               // OK only closes the dialog. The activity stays open with the
				               // fields still filled in.
				               if(alertDialog.isShowing()){
				            	   alertDialog.dismiss();
				               }
				            }
				        });
				        alertDialog.show();
				}else
				{
					// optString yields an empty string when "msg" is missing, so the toast can be
					// blank.
					showMessage(CreateFamilyGroup.this,""+jsonObject.optString("msg"), Toast.LENGTH_LONG);
				}
			}catch(JSONException e)
			{
				// Reached when the reply body is not valid JSON.
				Log.e("Food Planner", "JSONException", e);
				showMessage(CreateFamilyGroup.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
					
			}
		}
	}
	
	
	
}
