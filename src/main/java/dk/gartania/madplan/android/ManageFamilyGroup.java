/*
 * Activity screen for family groups on a remote sync service. On start it posts the stored sync
 * credentials to fetch the user's groups. It then shows the joined groups, or the group the user
 * administers with its members and admin actions, or a no-groups panel. Create, join, invite,
 * password change and delete each take input from a dialog, check it, and post JSON from an
 * AsyncTask whose onPreExecute locks orientation and shows the shared progress dialog and whose
 * onPostExecute undoes both and reads the reply's status and msg. Successful create and admin
 * actions relaunch the activity to reload groups, while a successful join resets sync state and
 * the local database before OK ends the process. Credentials and login source come from default
 * shared preferences, and views and dialogs live in fields shared by these steps.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.pojo.FamilyGroup;
import dk.gartania.madplan.android.pojo.FamilyMember;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.widget.FamilyGroupAdapter;
import dk.gartania.madplan.android.widget.FamilyMemberAdapter;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows various options for managing group.
 * it can also be used to join an existing group.
 */
public class ManageFamilyGroup extends MyActivity {
	Button createGroupButton;
	/**
	 * Default shared preferences, assigned in onCreate before loadGroups; every task reads
	 * login_source from it, so no task may start before onCreate has set it.
	 */
	SharedPreferences preferences;
	/**
	 * Credentials read once in onCreate; a null syncUser means no sync account is stored, which
	 * loadGroups and confirmDeleteGroup treat as not logged in. The password, delete and invite
	 * requests send these field values.
	 */
	String syncUser, syncPass;
	/**
	 * Shared by the change-password, delete, invite and result dialogs: each method reassigns it
	 * and its button listeners dismiss through this field, so it holds the most recently built of
	 * those dialogs.
	 */
	AlertDialog alertDialog;
	/**
	 * Panels for the outcomes of loading groups; LoadGroupsTask makes one of them visible
	 * depending on which branch its reply takes.
	 */
	LinearLayout createdGroupsLayout, joinedGroupLayout;
	LinearLayout noGroupsLayout;
	/**
	 * Inputs of the join dialog, replaced each time showJoinGroupDialog inflates a new layout and
	 * read by joinGroup.
	 */
	EditText joinNameInput, joinPasswordInput;
	Button joinButton;
	/**
	 * Last name and password entered in the create or join dialog; sendJoinRequest reads them, so
	 * a retried join resends the same values.
	 */
	String groupName, groupPassword;
	/**
	 * Inputs of the create dialog, replaced by showCreateGroupDialog and read by createGroup.
	 */
	EditText newGroupNameInput, newGroupPasswordInput,
			newGroupConfirmPasswordInput;
	Button createButton;
	/**
	 * One progress dialog shared by all four tasks: onPreExecute replaces it and onPostExecute
	 * dismisses whichever instance the field holds at that moment.
	 */
	ProgressDialog progressDialog;
	ListView groupMembersList, joinedGroupsList;
	TextView joinedGroupInfo;
	TextView currentGroupInfo;
	/**
	 * Group the user administers, built by showCurrentGroup; the delete and change-password
	 * actions read its id, and they are only wired up once it is non-null.
	 */
	FamilyGroup currentGroup;
	/**
	 * Joined groups parsed from the server; showJoinedGroups appends to it, and each relaunched
	 * activity instance starts with an empty list.
	 */
	ArrayList<FamilyGroup> joinedGroups = new ArrayList<FamilyGroup>();
	RelativeLayout deleteGroupLayout, inviteMemberLayout,
			changePasswordLayout;
	/**
	 * Members of the administered group, appended by showMembers and displayed through
	 * FamilyMemberAdapter.
	 */
	ArrayList<FamilyMember> groupMembers = new ArrayList<FamilyMember>();
	Button joinNewGroupButton;

	/**
	 * shows dialog to change group password.
	 */
	private void showChangePasswordDialog() {
		// Builds the dialog into the shared alertDialog field so both button listeners can dismiss
		// it through that field.
		alertDialog = new AlertDialog.Builder(ManageFamilyGroup.this).create();

		alertDialog.setTitle("Change Group Password");
		alertDialog.setMessage("Enter New Password.");
		// Plain EditText used as the dialog body; its text is read only when Change is pressed.
		final EditText input = new EditText(this);
		alertDialog.setView(input);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Change",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String newPassword = input.getText().toString();
						// Rejects anything shorter than five characters: "abcd" (4) shows the
						// toast and sends nothing, while "abcde" passes. The empty check is
						// already covered by the length test.
						if (newPassword.equalsIgnoreCase("")
								|| newPassword.length() < 5) {
							showMessage(ManageFamilyGroup.this,
									"Please enter at least 5 Characters.",
									Toast.LENGTH_LONG);
						} else {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
							// do a request
							try {
								// Request authenticates with the stored sync credentials and names
								// the group by the id of currentGroup, which showCurrentGroup has
								// set before this dialog can be opened.
								JSONObject passwordChangeRequest = new JSONObject();
								passwordChangeRequest.put("username", syncUser);
								passwordChangeRequest.put("password", syncPass);
								passwordChangeRequest.put("id", currentGroup
										.getId());
								passwordChangeRequest.put("newPassword",
										newPassword);
								passwordChangeRequest.put("login_source",
										preferences.getString("login_source",
												""));
								FamilyGroupActionTask task = new FamilyGroupActionTask();
								// FamilyGroupActionTask takes the serialized JSON first and the
								// endpoint path second; its reply is shown by showResultDialog.
								String[] params = new String[] {
										passwordChangeRequest.toString(),
										"familygroup/changepassword" };
								task.execute(params);
							} catch (JSONException e) {
								showMessage(ManageFamilyGroup.this,
										"An error has been occured. Please try Again",
										Toast.LENGTH_LONG);
							}
						}
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * Creates a new group by sending a request to the server.
	 */
	private void createGroup() {
		// Copies the create dialog fields into groupName and groupPassword, then validates them in
		// order; only the first failing input gets focus and an error message.
		groupName = newGroupNameInput.getText().toString();
		groupPassword = newGroupPasswordInput.getText().toString();
		String confirmGroupPassword = newGroupConfirmPasswordInput.getText()
				.toString();
		boolean valid = true;
		if (groupName == null || groupName.equalsIgnoreCase("")) {
			valid = false;
			newGroupNameInput.requestFocus();
			newGroupNameInput.setError(getResources().getString(
					R.string.err_newgroupname));
		} else if (groupPassword == null || groupPassword.equalsIgnoreCase("")) {
			valid = false;
			newGroupPasswordInput.requestFocus();
			newGroupPasswordInput.setError(getResources().getString(
					R.string.err_newgrouppassword));
		} else if (confirmGroupPassword == null
				|| confirmGroupPassword.equalsIgnoreCase("")
				|| !confirmGroupPassword.equals(groupPassword)) {
			// Confirmation must be non-empty and equal to the password by case-sensitive equals:
			// password "Garden1" with confirmation "garden1" fails here even though the empty
			// checks use equalsIgnoreCase.
			valid = false;
			newGroupConfirmPasswordInput.requestFocus();
			newGroupConfirmPasswordInput.setError(getResources().getString(
					R.string.err_newgroupcnfpassword));
		}
		if (valid) {
			// Moves focus off the inputs before the request is started.
			createButton.requestFocus();
			if (SyncHelper.isNetworkAvailable(this)) {
				// Credentials are re-read from preferences into locals here rather than taken from
				// the fields set in onCreate.
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				String syncUser = preferences.getString("sync_user", null);
				String syncPass = preferences.getString("sync_pass", null);
				// Without a stored sync user no request is made; only a toast appears and the
				// create dialog stays open.
				if (syncUser == null) {
					showMessage(
							this,
							"Please sync your Account by logging in from Preferences.",
							Toast.LENGTH_LONG);
				} else {
					CreateGroupTask task = new CreateGroupTask();
					// CreateGroupTask expects name, group password, sync user and sync password in
					// this order.
					String[] params = new String[] { groupName, groupPassword,
							syncUser, syncPass };
					task.execute(params);
				}
			} else {
				showMessage(this,
						getResources().getString(R.string.err_nointernet),
						Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * load groups for current user.
	 */
	private void loadGroups() {
		// Called from onCreate; when the network is down or no sync user is stored, the activity
		// finishes right after the toast, as there is no group list to show.
		if (SyncHelper.isNetworkAvailable(this)) {
			if (syncUser == null) {
				showMessage(
						this,
						"Please sync your Account by logging in from Preferences.",
						Toast.LENGTH_LONG);
				finish();
			} else {
				LoadGroupsTask task = new LoadGroupsTask();
				// LoadGroupsTask expects the sync user, then the sync password.
				String[] params = new String[] { syncUser, syncPass };
				task.execute(params);
			}
		} else {
			showMessage(this,
					getResources().getString(R.string.err_nointernet),
					Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * Background Asynchronous Task to Create new group
	 * */
	private class CreateGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// Stays null when posting or building the JSON throws, which onPostExecute reports as
			// a generic error.
			String content = null;
			String groupName = params[0];
			String gpassword = params[1];
			String syncName = params[2];
			String syncPass = params[3];
			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("username", syncName);
				jsonObj.put("password", syncPass);
				jsonObj.put("groupName", groupName);
				jsonObj.put("groupPassword", gpassword);
				jsonObj.put("login_source",
						preferences.getString("login_source", ""));
				// The payload goes to the familygroup/new path of the sync service base URL; the
				// returned string is parsed as JSON in onPostExecute.
				content = FoodPlannerUtils.postJson(jsonObj,
						"https://www.sync-service.example/api/sync/", "familygroup/new", "UTF-8");
			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}

			return content;
		}

		@Override
		protected void onPostExecute(String result) {

			// Dismisses the progress dialog and restores orientation before any outcome is
			// handled, so neither is left behind on the error paths.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			restoreOrientation();
			if (result == null) {
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject javaRootMapObject = new JSONObject(result);

				// optBoolean yields false when status is missing, so an absent flag is handled as
				// failure and the server's msg, empty if absent, is shown.
				boolean success = javaRootMapObject.optBoolean("status");

				if (success) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							ManageFamilyGroup.this).create();

					alertDialog.setTitle("Success");
					alertDialog
							.setMessage("Group was Created Successfully. You can Start Inviting Members ");
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
									// Relaunching with the same intent and finishing this instance
									// rebuilds the screen from a fresh group list.
									startActivity(getIntent());
									finish();

								}
							});
					alertDialog.show();
				} else {
					String msg = javaRootMapObject.optString("msg");
					showMessage(ManageFamilyGroup.this, msg, Toast.LENGTH_LONG);
				}

			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);

			}
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Orientation is locked while the request runs and unlocked by restoreOrientation in
			// onPostExecute. The progress dialog is not cancelable, so the user waits for the
			// reply.
			lockCurrentOrientation();
			progressDialog = new ProgressDialog(ManageFamilyGroup.this);
			progressDialog.setMessage(getResources().getString(
					R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	// number of join requests that ended with "retry"
	private int retryCount = 0;

	/**
	 * Background Asynchronous Task to Join new group
	 * */
	private class JoinGroupTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// The first parameter, the entered group name, is sent under adminEmail and the second
			// under groupPassword.
			String userEmail = params[0];
			String gjoinPassword = params[1];
			String syncName = params[2];
			String syncPass = params[3];
			// Attempt counter, sent to the server with every post as requestCount.
			int requestCount = 1;
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("username", syncName);
				jsonObj.put("upassword", syncPass);
				jsonObj.put("requestCount", requestCount);
				jsonObj.put("adminEmail", userEmail);
				jsonObj.put("groupPassword", gjoinPassword);
				jsonObj.put("login_source",
						preferences.getString("login_source", ""));
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				return null;
			}
			// Posts until a reply arrives. An IOException raises requestCount by one and tries
			// again. If the attempt with requestCount 6 also fails, the task returns the sentinel
			// "retry" instead of a body, so one task makes at most six posts.
			while (true) {
				try {
					// requestCount is rewritten before each post so the server sees which attempt
					// this is.
					jsonObj.put("requestCount", requestCount);
					return FoodPlannerUtils.postJson(jsonObj,
							"https://www.sync-service.example/api/sync/", "familygroup/join",
							"UTF-8");
				} catch (IOException e) {
					e.printStackTrace();
					if (requestCount > 5) {

						return "retry";
					}
					requestCount++;
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Each "retry" result increments retryCount. While the count is at most 2,
			// sendJoinRequest starts a fresh JoinGroupTask; the third "retry" shows the error
			// dialog instead. Starting from 0 that allows three tasks and eighteen posts, and the
			// counter is kept on the activity between join attempts.
			if ("retry".equals(result)) {
				retryCount++;
				if (retryCount <= 2) {
					sendJoinRequest();
				} else {
					showSimpleDialog(
							"Error",
							"There was an Error In Processing the Request.And Retries were Exceeded.\n Please try after some time");
				}
				// Orientation is restored before a resend; the new task's onPreExecute locks it
				// again.
				restoreOrientation();
				return;
			}

			restoreOrientation();
			if (result == null) {
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject javaRootMapObject = new JSONObject(result);

				boolean success = javaRootMapObject.optBoolean("status");
				if (success) {
					final AlertDialog alertDialog = new AlertDialog.Builder(
							ManageFamilyGroup.this).create();

					alertDialog.setTitle("Success");
					// The server's msg is shown when present, otherwise the built-in success text.
					String msg = javaRootMapObject.optString("msg",
							"You have Joined this Group Successfully. Your Data will be Synced Now.");
					alertDialog.setMessage(msg);
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (alertDialog.isShowing()) {
										alertDialog.dismiss();
									}
									// OK ends the whole process after the sync state below has
									// been reset.
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							});
					// Removing sync_last, setting sync_reset and resetting the local database
					// happen as soon as the success reply is parsed, before the dialog appears.
					preferences.edit().remove("sync_last")
							.putBoolean("sync_reset", true).commit();
					// Clears the local database through DataStore.
					String.valueOf(DataStore.resetDatabase(ManageFamilyGroup.this));
					alertDialog.show();
				} else {
					// On failure the msg appears twice: first as a toast, then as the body of an
					// Info dialog.
					String msg = javaRootMapObject.optString("msg");
					showMessage(ManageFamilyGroup.this, msg, Toast.LENGTH_LONG);
					AlertDialog.Builder informationDialogBuilder = new AlertDialog.Builder(
							ManageFamilyGroup.this);
					informationDialogBuilder.setTitle("Info");
					informationDialogBuilder.setMessage(javaRootMapObject
							.optString("msg"));
					informationDialogBuilder.setPositiveButton(
							R.string.dialog_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// The logout flag is read again inside the listener, so OK
									// ends the process only when the reply carried logout true.
									boolean logout = javaRootMapObject
											.optBoolean("logout", false);
									if (logout) {
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
									}
								}
							});
					boolean logout = javaRootMapObject
							.optBoolean("logout", false);
					// With logout true the stored preferences are reset at once, before the user
					// presses OK.
					if (logout) {
						FoodPlannerUtils
								.resetPreferences(ManageFamilyGroup.this);
					}

					informationDialogBuilder.show();
				}

			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockCurrentOrientation();
			progressDialog = new ProgressDialog(ManageFamilyGroup.this);
			progressDialog.setMessage(getResources().getString(
					R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * Background Asynchronous Task load groups. Loads groups and checks if user
	 * is admin of any group. if user is admin for a group then it will load
	 * group and members that are invited to special groups.
	 * */
	private class LoadGroupsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String content = null;
			String syncUser = params[0];
			String syncPass = params[1];

			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("username", syncUser);
				jsonObj.put("password", syncPass);
				jsonObj.put("login_source",
						preferences.getString("login_source", ""));

				// Posts only the credentials and login source to the familygroup path; the reply
				// lists the user's groups and members.
				content = FoodPlannerUtils.postJson(jsonObj,
						"https://www.sync-service.example/api/sync/", "familygroup", "UTF-8");

			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}
			Log.e("Response Family Group", "Resp " + content);
			return content;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				// The dismiss is wrapped so a failure there does not stop the result handling
				// below.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {

				}
			}
			restoreOrientation();
			if (result == null) {
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject javaRootMapObject = new JSONObject(result);

				// All three arrays must exist: getJSONArray throws when a key is missing, which
				// lands in the catch and shows the generic error.
				JSONArray joinedGroupsList = javaRootMapObject
						.getJSONArray("joined_groups_list");
				JSONArray groupsMembersList = javaRootMapObject
						.getJSONArray("groupsmembers_list");

				JSONArray groupsList = javaRootMapObject
						.getJSONArray("groups_list");

				// Joined groups take precedence: a reply with one joined and one administered
				// group shows only the joined list. Members are shown only in the admin case.
				if (joinedGroupsList.length() > 0) {
					// user has joined group
					showJoinedGroups(joinedGroupsList);
				} else if (groupsList.length() > 0) {
					// user is admin of the group. may invite/remove members
					showCurrentGroup(groupsList);
					showMembers(groupsMembersList);
				} else {
					showNoGroups();
				}
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockCurrentOrientation();
			progressDialog = new ProgressDialog(ManageFamilyGroup.this);
			progressDialog.setMessage(getResources().getString(
					R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * this method is called when loading groups finds that user has neither
	 * joined nor created a group.
	 */
	private void showNoGroups() {
		// Only the no-groups panel is changed here.
		noGroupsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * a dialog to confirm delete group is shown.
	 */
	private void confirmDeleteGroup() {
		// Rechecks network and sync user before asking; either failure finishes the activity, as
		// in loadGroups.
		if (SyncHelper.isNetworkAvailable(this)) {
			if (syncUser == null) {
				showMessage(
						this,
						"Please sync your Account by logging in from Preferences.",
						Toast.LENGTH_LONG);
				finish();
			} else {
				alertDialog = new AlertDialog.Builder(
						ManageFamilyGroup.this).create();

				alertDialog.setTitle("Confirm");
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setMessage("Are you sure."
						+ "you want to delete this group?");
				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
								try {
									// Delete request carries the id of currentGroup and goes
									// through FamilyGroupActionTask to familygroup/delete; the
									// result dialog relaunches the activity on success.
									JSONObject deleteGroupRequest = new JSONObject();
									deleteGroupRequest.put("username", syncUser);
									deleteGroupRequest.put("password", syncPass);
									deleteGroupRequest.put("id",
											currentGroup.getId());
									deleteGroupRequest.put("login_source",
											preferences.getString(
													"login_source", ""));

									FamilyGroupActionTask task = new FamilyGroupActionTask();
									String[] params = new String[] {
											deleteGroupRequest.toString(),
											"familygroup/delete" };
									task.execute(params);
								} catch (JSONException e) {
									showMessage(
											ManageFamilyGroup.this,
											"An error has been occured. Please try Again",
											Toast.LENGTH_LONG);
								}
							}
						});
				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
							}
						});
				alertDialog.show();
			}
		} else {
			showMessage(this,
					getResources().getString(R.string.err_nointernet),
					Toast.LENGTH_LONG);
			finish();
		}
	}

	/**
	 * show invite member layout and invite a new member.
	 */
	private void showInviteMemberDialog(final FamilyGroup currentGroup) {
		// The group comes in as a parameter, and the OK listener captures it to read the id.
		alertDialog = new AlertDialog.Builder(ManageFamilyGroup.this).create();

		alertDialog.setTitle("Invite Member");
		alertDialog.setMessage("Enter Member Email.");
		final EditText input = new EditText(this);
		alertDialog.setView(input);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String email = input.getText().toString();
						// Blank input or text not matching the platform email pattern gives a
						// toast and sends nothing.
						if (email.equalsIgnoreCase("")
								|| !Patterns.EMAIL_ADDRESS.matcher(email)
										.matches()) {
							showMessage(
									ManageFamilyGroup.this,
									"Please enter correct email Address of Member.",
									Toast.LENGTH_LONG);
						} else {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
							try {
								JSONObject inviteMemberRequest = new JSONObject();
								inviteMemberRequest.put("username", syncUser);
								inviteMemberRequest.put("password", syncPass);
								// This endpoint takes the id under groupId, while delete and
								// change password send it under id.
								inviteMemberRequest.put("groupId",
										currentGroup.getId());
								// Lowercased before sending, so mixed-case input reaches the
								// server in lower case.
								inviteMemberRequest.put("memberemail",
										email.toLowerCase());
								inviteMemberRequest.put("login_source",
										preferences.getString("login_source",
												""));
								FamilyGroupActionTask task = new FamilyGroupActionTask();
								String[] params = new String[] {
										inviteMemberRequest.toString(),
										"familygroup/invitemember" };
								task.execute(params);
							} catch (JSONException e) {
								showMessage(ManageFamilyGroup.this,
										"An error has been occured. Please try Again",
										Toast.LENGTH_LONG);
							}
						}
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * joingroup by sending a request to the server.
	 */
	private void joinGroup() {
		// Fills groupName and groupPassword from the join dialog; both must be non-empty, checked
		// in that order, before sendJoinRequest is called.
		groupName = joinNameInput.getText().toString();
		groupPassword = joinPasswordInput.getText().toString();

		boolean valid = true;
		if (groupName == null || groupName.equalsIgnoreCase("")) {
			valid = false;
			joinNameInput.requestFocus();
			joinNameInput.setError(getResources().getString(
					R.string.err_joingroupname));
		} else if (groupPassword == null || groupPassword.equalsIgnoreCase("")) {
			valid = false;
			joinPasswordInput.requestFocus();
			joinPasswordInput.setError(getResources().getString(
					R.string.err_joingrouppassword));
		}
		if (valid) {
			sendJoinRequest();
		}
	}

	/**
	 * Generic poster for admin actions: params[0] is a JSON request built on the UI thread and
	 * params[1] the endpoint path. The string is parsed back into a JSONObject here for postJson.
	 */
	private class FamilyGroupActionTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String content = null;
			String jsonRequest = params[0];
			String pathUrl = params[1];
			try {
				JSONObject jsonObj = new JSONObject(jsonRequest);
				content = FoodPlannerUtils.postJson(jsonObj,
						"https://www.sync-service.example/api/sync/", pathUrl, "UTF-8");
			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}

			return content;
		}

		@Override
		protected void onPostExecute(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			restoreOrientation();
			// A null reply from a failed post or JSON error gives the generic toast; otherwise
			// status and msg go to showResultDialog, with a missing status read as false.
			if (result == null) {
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
				return;
			}
			try {
				JSONObject resultJsonObject = new JSONObject(result);
				String msg = resultJsonObject.optString("msg");
				boolean status = resultJsonObject.optBoolean("status");
				showResultDialog(status, msg);
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showMessage(ManageFamilyGroup.this,
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockCurrentOrientation();
			progressDialog = new ProgressDialog(ManageFamilyGroup.this);
			progressDialog.setMessage(getResources().getString(
					R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

	}

	/**
	 * send a join request.
	 */
	private void sendJoinRequest() {
		// Also the re-entry point for join retries: it re-reads credentials from preferences and
		// reuses the groupName and groupPassword fields from the last joinGroup call.
		if (SyncHelper.isNetworkAvailable(this)) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			String syncUser = preferences.getString("sync_user", null);
			String syncPass = preferences.getString("sync_pass", null);
			// Without a sync user nothing is sent, and unlike loadGroups the activity stays open.
			if (syncUser == null) {
				showMessage(
						this,
						"Please sync your Account by logging in from Preferences.",
						Toast.LENGTH_LONG);
			} else {
				JoinGroupTask task = new JoinGroupTask();
				String[] params = new String[] { groupName, groupPassword,
						syncUser, syncPass };
				task.execute(params);
			}
		} else {
			showMessage(this,
					getResources().getString(R.string.err_nointernet),
					Toast.LENGTH_LONG);
		}

	}

	/**
	 * shows current group.
	 */
	private void showCurrentGroup(JSONArray groupsList) {
		// currentGroup is created only for a non-empty list. Each loop pass overwrites its id,
		// name and members, so with two groups the second group's values remain.
		try {
			if (groupsList.length() > 0) {
				currentGroup = new FamilyGroup();
			}
			for (int i = 0; i < groupsList.length(); i++) {
				JSONObject jsonGroup = groupsList.getJSONObject(i);
				// optLong gives 0 and optString an empty name when those keys are missing, while a
				// missing members array or memberEmail throws and ends parsing.
				currentGroup.setId(jsonGroup.optLong("groupId"));
				currentGroup.setName(jsonGroup.optString("groupName"));
				JSONArray jsonMembers = jsonGroup.getJSONArray("members");
				ArrayList<String> members = new ArrayList<String>();
				for (int j = 0; j < jsonMembers.length(); j++) {
					JSONObject objMember = jsonMembers.getJSONObject(j);
					members.add(objMember.getString("memberEmail"));
				}
				currentGroup.setMembers(members);
			}
		} catch (JSONException e) {

		}
		// If parsing throws partway, currentGroup stays non-null with whatever was set, and the
		// admin panel is still shown.
		if (currentGroup != null) {
			String currentGroupInfo2 = "You are group admin for '"
					+ currentGroup.getName()
					+ "' you can invite users and remove users from this group. you can also set the group password.";
			currentGroupInfo.setText(currentGroupInfo2);
			createdGroupsLayout.setVisibility(View.VISIBLE);
			// Admin actions are wired only here, so they respond only when a group was parsed; the
			// invite listener passes the field's current value.
			deleteGroupLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteGroup();
				}
			});
			changePasswordLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChangePasswordDialog();
				}
			});
			inviteMemberLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showInviteMemberDialog(currentGroup);
				}
			});
		} else {
			createdGroupsLayout.setVisibility(View.GONE);
			groupMembersList.setVisibility(View.GONE);
		}
	}

	/**
	 * shows joined groups. The user has joined some groups and it cannot admin
	 * any group.
	 */
	private void showJoinedGroups(JSONArray joinedGroupsList) {
		// Each entry becomes a FamilyGroup appended to joinedGroups. A JSON error stops the loop,
		// but the groups parsed before it are still shown. Unlike showCurrentGroup, a missing
		// groupName throws here.
		try {
			for (int i = 0; i < joinedGroupsList.length(); i++) {
				JSONObject jsonObject = joinedGroupsList.getJSONObject(i);
				FamilyGroup grp = new FamilyGroup();
				grp.setId(jsonObject.optLong("groupId"));
				grp.setName(jsonObject.getString("groupName"));
				JSONArray jsonMembers = jsonObject.getJSONArray("members");
				ArrayList<String> members = new ArrayList<String>();
				for (int j = 0; j < jsonMembers.length(); j++) {
					JSONObject objMember = jsonMembers.getJSONObject(j);
					members.add(objMember.getString("memberEmail"));
				}
				grp.setMembers(members);
				joinedGroups.add(grp);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Panel and adapter are set up even if parsing failed, so an empty or partial list can
		// appear.
		joinedGroupLayout.setVisibility(View.VISIBLE);
		FamilyGroupAdapter joinedGroupAdapter = new FamilyGroupAdapter(this,
				R.layout.item_group, joinedGroups);

		this.joinedGroupsList.setAdapter(joinedGroupAdapter);
	}

	/**
	 * show group members in a list.
	 */
	private void showMembers(JSONArray groupsMembersList) {
		// Fields other than memberEmail use opt getters with defaults of 0 or empty string; a
		// missing memberEmail throws and stops parsing at that entry.
		try {
			for (int i = 0; i < groupsMembersList.length(); i++) {
				JSONObject jsonObject = groupsMembersList.getJSONObject(i);
				FamilyMember member = new FamilyMember();
				member.setDeleted(jsonObject.optInt("deleted"));
				member.setDeletionDate(jsonObject.optString("deletiondate"));
				member.setMemberEmail(jsonObject.getString("memberEmail"));
				member.setGroupId(jsonObject.optLong("groupId"));
				member.setInvitationDate(jsonObject.optString("invitationdate"));
				member.setJoinDate(jsonObject.optString("joindate"));
				groupMembers.add(member);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The adapter receives the groupMembers list built up above.
		FamilyMemberAdapter memberAdapter = new FamilyMemberAdapter(this,
				R.layout.item_group_members, groupMembers);

		groupMembersList.setAdapter(memberAdapter);
	}

	/**
	 * show result of sending a request to server to perform an action on server.
	 */
	private void showResultDialog(boolean success, String messsage) {
		// Title and icon follow success, and the message is the server's msg, which may be empty.
		alertDialog = new AlertDialog.Builder(this).create();
		if (success) {
			alertDialog.setTitle("Success");
			alertDialog.setIcon(android.R.drawable.ic_dialog_info);
		} else {
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("failed");
		}
		alertDialog.setMessage(messsage);
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (alertDialog.isShowing()) {
							alertDialog.dismiss();
						}
						// Only on success does OK relaunch the activity to reload groups; on
						// failure the current screen stays as it is.
						if (success) {
							startActivity(getIntent());
							finish();
						}
					}
				});
		alertDialog.show();
	}

	/**
	 * On button click, this functions shows a dialog used to create a group.
	 */
	private void showCreateGroupDialog() {
		// Creating needs the pro unlock; otherwise showUpgradeDialog runs, and dismissing it
		// finishes this activity.
		if (FoodPlannerUtils.isProUnlocked(ManageFamilyGroup.this)) {
			LayoutInflater inflater = getLayoutInflater();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					ManageFamilyGroup.this);
			builder.setTitle("Create a group");
			View addView = inflater.inflate(
					R.layout.content_create_family_group_popup, null);
			// The inflated inputs are stored in fields because createGroup reads them from there.
			newGroupNameInput = (EditText) addView
					.findViewById(R.id.et_newgroupname);
			newGroupPasswordInput = (EditText) addView
					.findViewById(R.id.et_newgrouppassword);
			newGroupConfirmPasswordInput = (EditText) addView
					.findViewById(R.id.et_newgroupcnfpassword);

			// The layout's own button starts creation. The builder has no buttons of its own, so
			// the dialog stays open while validation errors are shown.
			createButton = (Button) addView.findViewById(R.id.btn_creategroup);
			createButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					createGroup();

				}
			});
			builder.setView(addView);
			builder.show();
		} else {
			showUpgradeDialog();
		}

	}

	/**
	 * show dialog to join a new group.
	 */
	private void showJoinGroupDialog() {
		// Open to every user with no pro check; each call inflates new inputs and replaces
		// joinNameInput, joinPasswordInput and joinButton.
		LayoutInflater inflater = getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ManageFamilyGroup.this);
		builder.setTitle("Join a group");
		View addView = inflater.inflate(R.layout.content_join_group_popup,
				null);
		joinNameInput = (EditText) addView.findViewById(R.id.et_joingroupname);
		joinPasswordInput = (EditText) addView
				.findViewById(R.id.et_joingrouppassword);

		joinButton = (Button) addView.findViewById(R.id.btn_joingroup);
		joinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				joinGroup();

			}
		});
		builder.setView(addView);
		builder.show();

	}

	/**
	 * shows upgrade dialog when user tries to create a group.
	 */
	private void showUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				ManageFamilyGroup.this);
		builder.setTitle("Upgrade to Pro");
		builder.setMessage("You are currently using FoodPlanner Free Edition."
				+ "You can only Join Any Group in Free Edition.\n"
				+ " To create a family group you must upgrade to FoodPlanner PRO.");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		AlertDialog upgradeDialog = builder.create();
		// The dismiss listener finishes the activity however the dialog closes, OK included.
		upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		upgradeDialog.show();
	}

	/**
	 * Undoes lockCurrentOrientation by handing orientation back to the sensor; each task's
	 * onPostExecute calls it.
	 */
	private void restoreOrientation() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_managegroupnew);
		setupToolbar();
		setToolbarTitle(getResources().getString(R.string.txt_managefamilyheading));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// All views are looked up before loadGroups runs, since the load result writes into these
		// panels, lists and text views.
		this.currentGroupInfo = (TextView) this
				.findViewById(R.id.tv_currentgroupinfo);
		this.joinedGroupInfo = (TextView) this
				.findViewById(R.id.tv_joinedgroupinfo);

		this.groupMembersList = (ListView) this
				.findViewById(R.id.groupMembersList);
		this.joinNewGroupButton = (Button) this
				.findViewById(R.id.btn_joinNewGroup);

		this.createGroupButton = (Button) this
				.findViewById(R.id.btn_createNewGroup);
		this.createdGroupsLayout = (LinearLayout) this
				.findViewById(R.id.createdgroupslayout);
		this.joinedGroupLayout = (LinearLayout) this
				.findViewById(R.id.joinedgroupLayout);
		this.noGroupsLayout = (LinearLayout) this
				.findViewById(R.id.nogroupslayout);
		this.joinedGroupsList = (ListView) this
				.findViewById(R.id.joinedGroupsList);

		this.deleteGroupLayout = (RelativeLayout) this
				.findViewById(R.id.layout_deleteCurrentGroup);
		this.changePasswordLayout = (RelativeLayout) this
				.findViewById(R.id.layout_changeGroupPassword);
		this.inviteMemberLayout = (RelativeLayout) this
				.findViewById(R.id.layout_invitemember);
		// preferences and the credentials must be set before loadGroups, which checks syncUser and
		// whose task reads login_source from preferences.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.syncUser = preferences.getString("sync_user", null);
		this.syncPass = preferences.getString("sync_pass", null);

		this.createGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showCreateGroupDialog();

			}
		});
		this.joinNewGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				showJoinGroupDialog();
			}
		});
		// Starts the initial group fetch; it runs on every creation, including the relaunches
		// after successful actions.
		loadGroups();
	}

	/**
	 * These lifecycle overrides only call the framework versions.
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
