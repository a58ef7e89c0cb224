/*
 * Lists the user's family groups, one row per group, each with a Leave button. Pressing Leave
 * checks the network and the stored login, asks for confirmation, then sends a JSON removal
 * request through LeaveGroupTask on a background thread while a progress dialog is shown. The
 * server's JSON reply drives a result dialog. Confirming a successful result resets the local
 * database and opens ManageFamilyGroup. confirmDialog and progressDialog are fields shared by the
 * confirmation, progress and result dialogs of the latest request.
 */
package dk.gartania.madplan.android.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.ManageFamilyGroup;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.pojo.FamilyGroup;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyGroupAdapter extends ArrayAdapter<FamilyGroup> {

	/**
	 * Used for dialogs, toasts and inflation, so it must be a context that can show windows, such
	 * as an Activity.
	 */
	Context context;
	/**
	 * Filled in confirmLeaveGroup and read again in the Yes handler for login_source.
	 */
	SharedPreferences prefs;
	AlertDialog confirmDialog;
	ProgressDialog progressDialog;

	public FamilyGroupAdapter(Context c, int resource, ArrayList<FamilyGroup> objects) {
		super(c, resource, objects);
		context = c;
	}

	/**
	 * Passes three gates in order. Without a network an error toast is shown; without a stored
	 * sync_user the user is asked to log in; only then is the confirmation dialog built.
	 */
	private void confirmLeaveGroup(final FamilyGroup group) {

		if (SyncHelper.isNetworkAvailable(context)) {

			prefs = PreferenceManager.getDefaultSharedPreferences(context);

			final String username = prefs.getString("sync_user", null);
			final String password = prefs.getString("sync_pass", null);

			if (username == null) {
				FoodPlannerUtils.showToast(context, "Please sync your Account by logging in from Preferences.", Toast.LENGTH_LONG);
			} else {

				confirmDialog = new AlertDialog.Builder(context).create();
				confirmDialog.setTitle("Confirm");
				confirmDialog.setIcon(android.R.drawable.ic_dialog_alert);
				confirmDialog.setMessage("Are you sure you want to leave this Group?");
				confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Dismissed before the request starts, so the progress dialog from
						// onPreExecute is the only dialog on screen.
						if (confirmDialog.isShowing()) {
							confirmDialog.dismiss();
						}
						try {
							JSONObject jo = new JSONObject();
							jo.put("username", username);
							jo.put("password", password);
							jo.put("id",group.getId());
							// login_source defaults to an empty string when it was never stored.
							jo.put("login_source", prefs.getString("login_source", ""));

							// The arguments are the request body and the path appended to the sync
							// API base. doInBackground reads them in that order.
							new LeaveGroupTask().execute(jo.toString(), "familygroup/removeMe");

						} catch(JSONException je) {
							FoodPlannerUtils.showToast(context, "An error Occured. Please try Again.", Toast.LENGTH_LONG);
						}
					}
				});

				confirmDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (confirmDialog.isShowing()) {
							confirmDialog.dismiss();
						}
					}
				});
				confirmDialog.show();
			}
		} else {
			FoodPlannerUtils.showToast(context, context.getResources().getString(R.string.err_nointernet), Toast.LENGTH_LONG);
		}
	}
	private class LeaveGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			String json = params[0];
			String url = params[1];

			try {
				String result = FoodPlannerUtils.postJson(new JSONObject(json),"https://www.mealsync.example/api/sync/", url, "UTF-8");
				return result;

			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);

			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);

			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// request failed, nothing to parse
			if (result == null) {
				FoodPlannerUtils.showToast(context, "An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {

				JSONObject jobject = new JSONObject(result);
				// optBoolean yields false when status is missing or not boolean, so such replies
				// get the failed dialog. A missing msg gives an empty message.
				boolean status = jobject.optBoolean("status");
				String msg=jobject.optString("msg");
				showResultDialog(status,msg);

			} catch (JSONException je) {
				Log.e("Food Planner", "JSONException", je);
				FoodPlannerUtils.showToast(context, "An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void showResultDialog(final boolean success,String message){

		// Replaces the confirmation dialog in the shared field, so the OK handler below dismisses
		// this result dialog.
		confirmDialog = new AlertDialog.Builder(context).create();
		if(success){
			confirmDialog.setTitle("Success");
		}else{
			confirmDialog.setTitle("failed");
		}
		confirmDialog.setMessage(message);
		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				if(success){
					// Only a successful leave clears the local data and starts ManageFamilyGroup.
					// On failure the dialog simply closes.
					DataStore.resetDatabase(context);
					Intent i= new Intent(context,ManageFamilyGroup.class);
					context.startActivity(i);
				}
			}
		});
		confirmDialog.show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call and binds the group's name and a Leave button to it.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.item_group, parent, false);

		v.toString();
		final FamilyGroup group = getItem(position);

		TextView name = (TextView) v.findViewById(R.id.tv_groupName);
		Button btnRemoveMe = (Button) v.findViewById(R.id.btn_removeme);

		btnRemoveMe.setText("Leave");
		name.setText(group.getName());

		btnRemoveMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures this row's group, so each button leaves the group it was shown with.
				confirmLeaveGroup(group);
			}
		});
		return v;
	}
}
