/*
 * Lists the members of a family group. Each row shows the member's email and either the join date
 * or a removed status. An expand button toggles a panel holding a remove button. Pressing remove
 * checks the network and stored login, asks for confirmation, and posts a JSON removal request for
 * that member through RemoveMemberTask in the background. The reply's status and msg fields choose
 * a success or failed dialog, and confirming a success opens ManageFamilyGroup. confirmDialog and
 * progressDialog are fields shared by the confirmation, progress and result dialogs of one
 * request.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.ManageFamilyGroup;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.pojo.FamilyMember;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberAdapter extends ArrayAdapter<FamilyMember> {

	/**
	 * Used for dialogs, toasts and inflation, so it must be a context that can show windows, such
	 * as an Activity.
	 */
	Context context;
	/**
	 * Filled in confirmRemoveMember and read again in the Yes handler for login_source.
	 */
	SharedPreferences prefs;
	AlertDialog confirmDialog;
	ProgressDialog progressDialog;
	boolean pendingRemoval;

	public FamilyMemberAdapter(Context c, int resource, ArrayList<FamilyMember> objects) {
		super(c, resource, objects);
		context = c;
	}

	/**
	 * Passes three gates in order. Without a network an error toast is shown; without a stored
	 * sync_user the user is asked to log in; only then is the confirmation dialog built.
	 */
	private void confirmRemoveMember(final FamilyMember member) {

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
				confirmDialog.setMessage("Are you sure you want to remove this member?");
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
							// The request names the group by the member's group id and the member
							// by email. No separate member id is sent.
							jo.put("id", member.getGroupId());
							jo.put("email", member.getMemberEmail());
							// login_source defaults to an empty string when it was never stored.
							jo.put("login_source", prefs.getString("login_source", ""));

							// The arguments are the request body and the path appended to the sync
							// API base. doInBackground reads them in that order.
							new RemoveMemberTask().execute(jo.toString(), "familygroup/removeMember");

						} catch (JSONException je) {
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
						pendingRemoval = false;
					}
				});
				confirmDialog.show();
			}
		} else {
			FoodPlannerUtils.showToast(context, context.getResources().getString(R.string.err_nointernet), Toast.LENGTH_LONG);
		}
	}

	private class RemoveMemberTask extends AsyncTask<String, Void, String> {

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
				String msg = jobject.optString("msg");
				showResultDialog(status, msg);

			} catch (JSONException je) {
				Log.e("Food Planner", "JSONException", je);
				FoodPlannerUtils.showToast(context, "An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Stored in the shared field so that onPostExecute can dismiss it. It is not
			// cancelable, so it stays until the reply arrives.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getResources().getString(R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void showResultDialog(final boolean success, String message) {

		// Replaces the confirmation dialog in the shared field, so the OK handler below dismisses
		// this result dialog.
		confirmDialog = new AlertDialog.Builder(context).create();
		if (success) {
			confirmDialog.setTitle("Success");
		} else {
			confirmDialog.setTitle("failed");
		}
		confirmDialog.setMessage(message);
		confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				// On success the handler only navigates to ManageFamilyGroup. Unlike leaving a
				// group, the local database is left as it is.
				if (success) {

					Intent i = new Intent(context, ManageFamilyGroup.class);
					context.startActivity(i);
				}
			}
		});
		confirmDialog.show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a fresh row on every call. Each row carries its own expand state and remove
		// panel.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.item_group_members, parent, false);

		v.toString();
		final FamilyMember member = getItem(position);

		TextView name = (TextView) v.findViewById(R.id.tv_groupMemberName);
		final TextView status = (TextView) v.findViewById(R.id.tv_memberstatus);
		final ImageButton expand = (ImageButton) v.findViewById(R.id.btn_memberexpand);
		final RelativeLayout removeLayout = (RelativeLayout) v.findViewById(R.id.layout_member_remove);
		final Button removeMember = (Button) v.findViewById(R.id.btn_removemember);

		name.setText(member.getMemberEmail());

		// A member whose deleted flag is 1 shows removed and loses both the remove and expand
		// buttons, so no removal can be started for it. Any other value shows the join date.
		if (member.getDeleted() == 1) {
			status.setText("removed");
			removeMember.setVisibility(View.GONE);
			expand.setVisibility(View.GONE);
		} else {
			status.setText(member.getJoinDate());
		}

		removeMember.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Captures this row's member, so each button removes the member it was shown with.
				confirmRemoveMember(member);
			}
		});

		expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click flips the panel between GONE and VISIBLE. An INVISIBLE panel counts
				// as shown and is switched to GONE.
				if (removeLayout.getVisibility() == View.GONE) {
					removeLayout.setVisibility(View.VISIBLE);
				} else {
					removeLayout.setVisibility(View.GONE);
				}

			}
		});
		return v;
	}
}
