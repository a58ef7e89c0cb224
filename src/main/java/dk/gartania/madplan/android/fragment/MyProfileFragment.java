/*
 * Shows the signed-in user's stored email and name with the last sync time, and offers three
 * actions: a forced sync, a password change and logout. Each action confirms in a dialog, runs its
 * network work on an AsyncTask, and reports the outcome in another dialog. Sync tasks treat the
 * result string "OK" as success and show anything else as the failure text. The prefs field, set
 * in onCreateView, must exist before any action runs, and the progressDialog field is shared by
 * the logout and password tasks, each creating its own before work starts. Logging out clears the
 * preferences and ends the process.
 */
package dk.gartania.madplan.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.gartania.madplan.android.BaseFragment;
import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import org.json.JSONObject;

public class MyProfileFragment extends BaseFragment {

    EditText nameEdit;

    EditText emailEdit;

    private Button forceSyncButton;
    private SharedPreferences prefs;
    private TextView lastSyncedView;
    private Button logoutButton;
    private Button changePasswordButton;
    /**
     * Shared by logout and ChangePasswordTask; each task's onPreExecute replaces it before the
     * same task's onPostExecute dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Set from "login_source" in onCreateView; only the value "account" keeps the change-password
     * button visible.
     */
    private String loginSource="";

    private void showChangePasswordDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        builder.setTitle(R.string.txt_changepassword);
        LinearLayout layout = new LinearLayout(getAppContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText oldPasswordEdit = new EditText(getAppContext());
        oldPasswordEdit.setHint(R.string.hint_oldpassword);
        oldPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        oldPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final EditText newPasswordEdit = new EditText(getAppContext());
        newPasswordEdit.setHint(R.string.hint_newpassword);
        newPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        final EditText confirmPasswordEdit = new EditText(getAppContext());
        confirmPasswordEdit.setHint(R.string.hint_cnfnewpassword);
        confirmPasswordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(oldPasswordEdit);
        layout.addView(newPasswordEdit);
        layout.addView(confirmPasswordEdit);
        builder.setView(layout);
        // The positive button gets its real listener only after show, because getButton returns
        // null before the dialog is shown and a builder listener would close the dialog even on
        // invalid input.
        builder.setPositiveButton(R.string.dialog_ok, null)
                .setNegativeButton(R.string.dialog_cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                final String oldPassword = oldPasswordEdit.getText().toString();
                final String newPassword = newPasswordEdit.getText().toString();
                final String confirmPassword = confirmPasswordEdit.getText().toString();

                // Checks run in order and stop at the first problem: empty old password, empty new
                // password, then a confirmation that differs. For example, old "a", new "b" and
                // confirm "c" marks only the confirmation field.
                if(oldPassword==null||oldPassword.equals("")){
                    oldPasswordEdit.setError(getText(R.string.err_oldpassword));
                    oldPasswordEdit.requestFocus();
                }else if(newPassword==null||newPassword.equals("")){
                    newPasswordEdit.setError(getText(R.string.err_newpassword));
                    newPasswordEdit.requestFocus();
                }else if (confirmPassword == null || !newPassword.equals(confirmPassword)) {
                    confirmPasswordEdit.setError(getText(R.string.err_confirmpassword));
                    confirmPasswordEdit.requestFocus();
                } else {
                        dialog.dismiss();
                        // The argument order (user, old, new) matches params[0], params[1] and
                        // params[2] in ChangePasswordTask; the user name comes from "sync_user".
                        new ChangePasswordTask().execute(prefs.getString("sync_user", ""), oldPassword, newPassword);
                }

            }
        });
    }

    private void confirmLogout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        // Not cancelable, so only Yes or No closes it; Yes starts the logout sync.
        builder.setTitle(R.string.txt_confirm)
                .setMessage(R.string.txt_logoutconfirm)
                .setCancelable(false);
        builder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                logout();
            }
        })
                .setNegativeButton(R.string.txt_no, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Asks first, then on OK runs a full sync labelled "Force sync".
     */
    private void forceSync(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());

        builder.setTitle(R.string.forcesync);

        builder.setMessage(R.string.forcesync_message);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new AsyncTask<Void, Void, String>() {

                    // Local to this task, so it does not collide with the shared progressDialog
                    // field.
                    private ProgressDialog dialog;

                    @Override
                    protected String doInBackground(Void... params) {
                        String result = "";
                        try {
                            result = SyncHelper.startSync(FoodPlannerApplication.getInstance(), "Force sync");
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A thrown exception becomes its toString text, which never equals
                            // "OK", so it is shown as the failure detail.
                            result = e.toString();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        try {
                            // Dismissing a dialog whose window is gone, for example after the
                            // screen was closed, throws IllegalArgumentException, which is ignored
                            // here.
                            dialog.hide();
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {

                        }

                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                            builder.setTitle(R.string.sync_title);
                            builder.setPositiveButton(getString(R.string.dialog_close), null);
                            // Success shows only the OK text; failure fills the setup_failed
                            // format with the result string.
                            if (result.equals("OK")) {
                                builder.setMessage(R.string.dialog_ok);
                            } else {
                                String msg = getResources().getString(R.string.setup_failed, result);
                                builder.setMessage(msg);
                            }
                            builder.show();
                        } catch (Exception ex) {
                            FoodPlannerUtils.logException(ex);
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        dialog = new ProgressDialog(getAppContext());
                        dialog.setTitle(R.string.sync_title);
                        dialog.setMessage(getString(R.string.sync_message));
                        dialog.show();
                    }
                }.execute();
            }
        });
        builder.show();
    }

    /**
     * Syncs first, labelled "Before Logout", and clears the preferences only once the sync result
     * is known.
     */
    private void logout(){
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String result = "";
                try {
                    result = SyncHelper.startSync(FoodPlannerApplication.getInstance(), "Before Logout");
                } catch (Exception e) {
                    e.printStackTrace();
                    result = e.toString();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // On failure the user can close the dialog and stay signed in, or choose logout
                // anyway, which resets the preferences and ends the process.
                if (!"OK".equals(result)) {
                    AlertDialog.Builder failBuilder = new AlertDialog.Builder(getAppContext());
                    failBuilder.setTitle(R.string.sync_title);
                    failBuilder.setPositiveButton(getString(R.string.dialog_close), null);
                    failBuilder.setMessage(getResources().getString(R.string.setup_failed, result));
                    failBuilder.setNegativeButton(R.string.txt_logout, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            FoodPlannerUtils.resetPreferences(getAppContext());
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    failBuilder.show();
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                builder.setTitle(R.string.txt_success);
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
                builder.setMessage(R.string.txt_logged_out);

                // Preferences are cleared before the dialog appears, so the sign-out stands even
                // if close is never pressed; the close button then ends the process.
                FoodPlannerUtils.resetPreferences(getAppContext());
                builder.show();
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getAppContext());
                // Not cancelable, so the user cannot dismiss it while the sync runs.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.sync_title);
                progressDialog.setMessage(getString(R.string.sync_message));
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Posts the user name and the old and new passwords as JSON, then shows the server's status
     * and message. On success it stores the response's "newpassword" value as "sync_pass".
     */
    private class ChangePasswordTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String returnValue = "";
            try {
                JSONObject o = new JSONObject();
                o.put("username", params[0]);
                final String oldPassword = params[1];
                final String newPassword = params[2];
                o.put("oldpassword", oldPassword);
                o.put("newpassword", newPassword);
                returnValue = FoodPlannerUtils.postJson(o, "https://www.sync-server.example/", "api/user/changepassword", "UTF-8");
            } catch (Exception e) {
                // On any failure returnValue stays "", which onPostExecute cannot parse as JSON,
                // so the generic error dialog is shown.
                Log.e("FoodPlanner", "Exception in Create User", e);
            }
            // The response carries the new password, so it is not logged.
            Log.e("Debugtag", "Change password response received");
            return returnValue;
        }


        @Override
        protected void onPostExecute(String result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
            try {
                progressDialog.dismiss();
                // An empty or non-JSON result throws here, after the progress dialog is already
                // gone, and lands in the catch below.
                JSONObject resultObject = new JSONObject(result);
                String status = resultObject.optString("status");
                builder.setTitle(status);
                builder.setPositiveButton(getString(R.string.dialog_close), null);
                builder.setMessage(resultObject.optString("message"));
                builder.show();
                // The status is matched ignoring case, and only "success" updates the stored
                // password, taking it from the response rather than from what the user typed.
                if (status.equalsIgnoreCase("success")) {
                    prefs.edit().putString("sync_pass", resultObject.optString("newpassword")).commit();
                }
            } catch (Exception e) {
                builder.setTitle("Error");
                builder.setPositiveButton(getString(R.string.dialog_close), null);
                builder.setMessage("Unable to process your request. Please try again.");
                builder.show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getAppContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.sync_message));
            progressDialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_myprofile, container, false);
        forceSyncButton = (Button)rootView.findViewById(R.id.btn_force_sync);
        emailEdit = (EditText)rootView.findViewById(R.id.editText_email);
        nameEdit = (EditText)rootView.findViewById(R.id.editText_name);
        lastSyncedView = (TextView)rootView.findViewById(R.id.tv_lastsynced);
        logoutButton = (Button)rootView.findViewById(R.id.btn_logout);
        changePasswordButton = (Button)rootView.findViewById(R.id.btn_change_password);

        // prefs is assigned here, so the dialog actions that read it work only after the view has
        // been created.
        prefs = PreferenceManager.getDefaultSharedPreferences(FoodPlannerApplication.getInstance());
        emailEdit.setText(prefs.getString("sync_user", ""));
        nameEdit.setText(prefs.getString("sync_user_name", ""));

        loginSource = prefs.getString("login_source","");
        if(!loginSource.equals("account")){
            changePasswordButton.setVisibility(View.GONE);
        }

        forceSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forceSync();
            }
        });

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmLogout();
            }
        });

        // 0 is both the default and the marker for never synced.
        long lastSync = prefs.getLong("sync_last", 0);
        if(lastSync!=0) {

            // Values this large are in milliseconds; convert to seconds.
            if(lastSync>2000000000l){
                lastSync=lastSync/1000l;
            }

            // formatDateTime expects milliseconds, so the seconds value is multiplied back. A
            // stored 1700000000000 becomes 1700000000 above and 1700000000000 here, while a stored
            // 1700000000 skips the division and ends the same.
            String readableTime = DateUtils.formatDateTime(FoodPlannerApplication.getInstance(),lastSync*1000l,DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_TIME);
            lastSyncedView.setText("Last Synced : " + readableTime);
        }else{
            lastSyncedView.setText("Last Synced : " + getString(R.string.not_syned_yet));
        }
        return rootView;
    }
}
