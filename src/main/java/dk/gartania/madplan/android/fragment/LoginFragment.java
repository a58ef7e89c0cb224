/*
 * Runs the login screen: email and password sign-in, Facebook and Google sign-in, a two-step
 * password reset, and a skip option. Email login goes straight to performInitialSync. Both social
 * paths post the user's email to a sign-up endpoint, and the server reply goes to
 * handleSignUpResponse, which stores the returned credentials and starts the sync when the user
 * taps its button. performInitialSync writes the credentials to the default shared preferences,
 * flags all local rows dirty, runs SyncHelper.startSync off the UI thread, and on "OK" relaunches
 * the app. The background tasks share the prefs field, assigned in onCreateView, and one
 * progressDialog field.
 */
package dk.gartania.madplan.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import dk.gartania.madplan.android.BaseFragment;
import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.HomeActivity;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * showToast and getAppContext are not declared here and there are no static imports, so they come
 * from BaseFragment or its ancestors.
 */
public class LoginFragment extends BaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private Button skipButton;
    private ImageView facebookLoginIcon;
    private ImageView googleLoginIcon;
    private TextView forgotPasswordText;
    private Button loginButton;
    /**
     * Every background flow writes this single field, so the dismiss in any onPostExecute acts on
     * whichever dialog was assigned most recently.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned in onCreateView, so code that reads it, such as performInitialSync and
     * handleSignUpResponse, must run after the view has been created.
     */
    private SharedPreferences prefs;
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreate before onCreateView registers the Facebook callback with it;
     * onActivityResult forwards results here so the SDK can deliver the login outcome.
     */
    private CallbackManager callbackManager;
    ArrayList<String> permissions = new ArrayList<>();
    private GoogleSignInClient googleSignInClient;
    private CheckBox rememberMeBox;

    /**
     * Request code for the Google sign-in intent; onActivityResult does not compare against it.
     */
    private static final int RC_SIGN_IN = 0;

    /**
     * Background call to the forgot-password endpoint. The arguments are either ("request", email)
     * or ("reset", key, newPassword, email). The result is the raw response body, or "" if
     * building or posting the request threw.
     */
    private class PasswordResetTask extends AsyncTask<String,Void,String>{
        /**
         * Kept as fields so onPostExecute knows which kind of request ran and, after a "request",
         * which email to prefill in the reset form.
         */
        private String requestType = "";
        private String username = "";
        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            try {
                requestType = strings[0];
                JSONObject params = new JSONObject();
                params.put("type",requestType);
                // The type string picks the argument layout; any type other than "request" or
                // "reset" posts only the type.
                if(requestType.equals("request")){
                    username = strings[1];
                    params.put("username",username);
                } else if(requestType.equals("reset")){
                    String resetKey = strings[1];
                    String password = strings[2];
                    // This local shadows the field, so after a "reset" the username field keeps
                    // its initial "".
                    String username = strings[3];
                    params.put("resetkey",resetKey);
                    params.put("password",password);
                    params.put("username",username);
                }
                // Any exception from building the JSON or from postJson is caught below, leaving
                // result as "", which onPostExecute then fails to parse.
                result = FoodPlannerUtils.postJson(params, "https://www.api-host.example/", "api/user/forgotpassword", "UTF-8");
                Log.e("Tavin","Response reset password "+result);
            }catch (Exception e){
                Log.e("FoodPlanner", "Exception in Create User", e);
            }
            Log.e("Tavin",result);
            return result;
        }
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the request is in flight;
            // onPostExecute dismisses it.
            progressDialog = new ProgressDialog(getAppContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.sync_message));
            progressDialog.show();
        }
        @Override
        protected void onPostExecute(String result){

            final AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
            try {
                progressDialog.dismiss();
                // The dialog is dismissed before parsing, so it is already gone when an empty or
                // non-JSON result throws and the generic error dialog is shown.
                JSONObject jsonObject = new JSONObject(result);
                builder.setTitle(jsonObject.optString("status"));
                builder.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After a code request, closing the result dialog always opens the reset
                        // form prefilled with the same email, whatever status the server returned.
                        if(requestType != null && requestType.equalsIgnoreCase("request")){
                            showResetPasswordDialog(username);
                        }
                    }
                });
                builder.setMessage(jsonObject.optString("message"));
                builder.show();
            } catch (Exception e) {
                builder.setTitle("Error");
                builder.setPositiveButton(getString(R.string.dialog_close), null);
                builder.setMessage("Unable to process your request. Please try again.");
                builder.show();
            }
        }
    }

    /**
     * Posts the email (userAddress) as "username" together with loginType as "login_source". The
     * display name is not sent; it is only forwarded to handleSignUpResponse.
     */
    private void signUpUser(final String username, final String userAddress, final String loginType){
        new AsyncTask<String, Void, String>(){
            @Override
            protected String doInBackground(String... strings) {
                String result = "";
                try {
                    JSONObject params = new JSONObject();
                    params.put("username", userAddress);
                    params.put("login_source", loginType);
                    result = FoodPlannerUtils.postJson(params, "https://www.api-host.example/", "api/user/signup", "UTF-8");
                }catch (Exception e){
                    Log.e("FoodPlanner", "Exception in Create User", e);
                }
                // The response carries the account password, so only its size is logged
                Log.e("Tavin","Signup response length "+result.length());
                return result;
            }
            @Override
            protected void onPostExecute(String result) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                try {
                    progressDialog.dismiss();
                    JSONObject jsonObject = new JSONObject(result);
                    // The email goes into handleSignUpResponse's third parameter, named password
                    // there, so in that method "password" holds the email address.
                    handleSignUpResponse(jsonObject,username,userAddress,loginType);
                } catch (Exception e) {
                    builder.setTitle("Error");
                    builder.setPositiveButton(getString(R.string.dialog_close), null);
                    builder.setMessage("Unable to create your account. Please try again.");
                    builder.show();
                }
            }
            @Override
            protected void onPreExecute(){
                // Runs on the UI thread before doInBackground, so the blocking dialog is visible
                // for the whole network call.
                progressDialog = new ProgressDialog(getAppContext());
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.sync_message));
                progressDialog.show();
            }}.execute();
    }

    /**
     * Does nothing when the token is null. Otherwise it asks the Graph API for the user's name and
     * email and starts sign-up with them.
     */
    private void fetchFacebookProfile(final AccessToken accessToken){
        if (accessToken != null) {
            // Reuses an existing dialog object instead of always creating one; it is not set
            // non-cancelable here, so a new one keeps ProgressDialog's default cancelable
            // behaviour.
            if(progressDialog == null){
                progressDialog = new ProgressDialog(getAppContext());
            }
            progressDialog.setMessage(getString(R.string.sync_message));
            progressDialog.show();
            GraphRequest request = GraphRequest.newMeRequest(
                    accessToken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(
                                JSONObject object,
                                GraphResponse response) {
                            try {
                                 if(progressDialog != null){
                                    progressDialog.dismiss();
                                }
                                String jsonObj = "fb json object: " + object;
                                String graphResponse = "fb graph response: " + response;
                                // getString throws JSONException when the field is absent, for
                                // example if the email permission was not granted, and that lands
                                // in the catch below with a toast.
                                String username = object.getString("name");
                                String email =  object.getString("email");
                                if(email != null){
                                    signUpUser(username, email, "facebook");
                                } else {
                                    showToast(getAppContext(),"Unable to login through Facebook.Please try Again",1);
                                }
                            }catch (JSONException jEx){
                                Log.e("Tavin","Error ",jEx);
                                showToast(getAppContext(),"Unable to login through Facebook.Please try Again.",1);
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the Graph "me" response to the two fields read in onCompleted.
            parameters.putString("fields", "name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    /**
     * getResult(ApiException.class) rethrows a failed sign-in as ApiException, which is caught to
     * show the Google error toast. A successful account with a non-null email goes to signUpUser
     * with the same "facebook" login source string used by the Facebook path. A null email ends
     * the flow with no message.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {

        try{
            GoogleSignInAccount account;
         if(completedTask != null)
         {
             account = completedTask.getResult(ApiException.class);
             if(account != null)
             {
                     String userName = account.getDisplayName();
                     String emailId = account.getEmail();
                     if(emailId != null){
                         signUpUser(userName, emailId, "facebook");
                     }
             }
             else {
                 Log.e("Tavin", "Account "+account);
             }
         }
         else {
             Log.e("Tavin", "Task "+completedTask);
             showToast(getAppContext(), R.string.google_signin_error,1);
         }

        } catch (ApiException e){
            Log.e("TAVIN", "signInResult:failed code=" + e.getStatusCode());
           showToast(getAppContext(),R.string.google_signin_error,1);
        }
    }

    /**
     * Logs out a still-valid Facebook session first, so the SDK login flow runs again, then
     * triggers the SDK LoginButton so its callback registered in onCreateView receives the result.
     */
    private void startFacebookLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
        if(isLoggedIn){
            LoginManager.getInstance().logOut();
        }
        facebookLoginButton.callOnClick();
    }

    /**
     * The positive choice opens the reset form with an empty email; the negative choice first asks
     * for the email to send a reset code to.
     */
    private void showForgotPasswordOptions(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        builder.setTitle(R.string.txt_forgotpassword);
        builder.setMessage(R.string.txt_forgotpassword_option);
        builder.setPositiveButton(R.string.txt_alreadyhave_reset_code, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showResetPasswordDialog(null);
            }
        }).setNegativeButton(R.string.txt_request_resetcode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                showRequestResetCodeDialog();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Started from the fragment so the result comes back through this fragment's onActivityResult.
     */
    private void startGoogleSignIn(){
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent,RC_SIGN_IN);
    }

    private void attemptEmailLogin(){
        if(emailField.getText().toString().trim().indexOf(" ") != -1){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getAppContext());
            alertDialog.setTitle("Email");
            alertDialog.setMessage("Your email address contains a space, this could be a mistake.");
            alertDialog.setNegativeButton("Correct", null);
            alertDialog.show();
        } else {
            String username = emailField.getText().toString();
            String password = passwordField.getText().toString();
            if(username == null || !Patterns.EMAIL_ADDRESS.matcher(username.trim()).matches() || username.length() < 1) {
                emailField.setError(getText(R.string.setup_emailrequired));
                emailField.requestFocus();
            } else if(password == null || password.length() < 1){
                passwordField.setError(getText(R.string.setup_passwordrequired));
                passwordField.requestFocus();
            } else {
                performInitialSync(username,password, "account");
            }
        }
    }

    /**
     * Sets the dirty flag on every row of the listed tables just before the initial sync starts.
     * Image rows have separate local and remote flags, and both are set. Runs on the calling
     * thread, which is the UI thread in performInitialSync.
     */
    private void markAllTablesDirty(){
        SQLiteDatabase db = DataStore.getDatabase();
        db.execSQL("update barcode set dirty = 1");
        db.execSQL("update grocery set dirty = 1");
        db.execSQL("update grocerycat set dirty = 1");
        db.execSQL("update grocerylist set dirty = 1");
        db.execSQL("update grocerylistrel set dirty = 1");
        db.execSQL("update mealtype set dirty = 1");
        db.execSQL("update pantryitem set dirty = 1");
        db.execSQL("update pantrylist set dirty = 1");
        db.execSQL("update plan set dirty = 1");
        db.execSQL("update recipe set dirty = 1");
        db.execSQL("update image set dirtylocal = 1, dirtyremote = 1");
    }

    /**
     * Asks for the email that the reset code should go to, prefilled from the login email field.
     */
    private void showRequestResetCodeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        builder.setTitle(R.string.setup_username);

        final EditText input = new EditText(getAppContext());
        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        String currentEmailAddress = "";
        if(emailField.getText() != null){
            currentEmailAddress = emailField.getText().toString();
        }
        input.setText(currentEmailAddress);
        builder.setView(input);

        // A null listener is passed here and the OK button's listener is replaced after show().
        // That stops the dialog closing on invalid input; getButton returns null before the dialog
        // is shown.
        builder.setPositiveButton(R.string.dialog_ok, null);
        builder.setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rawInput = input.getText().toString();
                if(rawInput == null || !Patterns.EMAIL_ADDRESS.matcher(rawInput.trim()).matches()){
                    input.setError(getText(R.string.err_useremail));
                    input.requestFocus();
                } else {
                    dialog.dismiss();
                    // Passes the untrimmed text, in the argument order that PasswordResetTask's
                    // "request" branch expects.
                    new PasswordResetTask().execute("request", rawInput);
                }
            }
        });
    }

    /**
     * Builds a four-field reset form in a vertical layout: email, numeric reset key, new password
     * and confirmation. A null emailAddress leaves the email field empty.
     */
    private void showResetPasswordDialog(final String emailAddress){
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        builder.setTitle(R.string.txt_resetpassword);

        LinearLayout dlgLayout = new LinearLayout(getAppContext());
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dlgLayout.setOrientation(LinearLayout.VERTICAL);


        final EditText input = new EditText(getAppContext());
        input.setHint(R.string.hint_passwordresetemail);
        if(emailAddress != null){
            input.setText(emailAddress);
        }

        final EditText textResetKey = new EditText(getAppContext());
        textResetKey.setHint(R.string.hint_passwordresetkey);
        textResetKey.setInputType(InputType.TYPE_CLASS_NUMBER);

        final EditText newPassword = new EditText(getAppContext());
        newPassword.setHint(R.string.hint_newpassword);
        newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        final EditText cnfNewPassword = new EditText(getAppContext());
        cnfNewPassword.setHint(R.string.hint_cnfnewpassword);
        cnfNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        cnfNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        dlgLayout.addView(input);
        dlgLayout.addView(textResetKey);
        dlgLayout.addView(newPassword);
        dlgLayout.addView(cnfNewPassword);
        builder.setView(dlgLayout);

        builder.setPositiveButton(R.string.dialog_ok, null)
               .setNegativeButton(R.string.dialog_cancel, null);

        final AlertDialog dialog = builder.create();
        dialog.show();
        Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // As in the request dialog, OK is rewired after show() so failed validation leaves the
        // form open with the error shown.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String resetKey = textResetKey.getText().toString();
                String username = input.getText().toString();
                String password = newPassword.getText().toString();
                String cnfPassword = cnfNewPassword.getText().toString();

                // The first failing check sets the error and focus, and later fields are not
                // checked. Example: a valid email, key "1234", password "abc" and confirmation
                // "abd" reach the last check and flag the confirmation field. The email is matched
                // untrimmed here.
                if(username == null || !Patterns.EMAIL_ADDRESS.matcher(username).matches()){
                    input.setError(getText(R.string.err_useremail));
                    input.requestFocus();
                }else if(resetKey == null || resetKey.equals("")){
                    textResetKey.setError(getText(R.string.err_passresetkey));
                    textResetKey.requestFocus();
                } else if(password == null || password.equals("")){
                    newPassword.setError(getText(R.string.err_newpassword));
                    newPassword.requestFocus();
                } else if(cnfPassword == null || !password.equals(cnfPassword)){
                    cnfNewPassword.setError(getText(R.string.err_confirmpassword));
                    cnfNewPassword.requestFocus();
                } else {
                    dialog.dismiss();
                    // The argument order matches the "reset" branch of PasswordResetTask: key at
                    // index 1, password at 2, email at 3.
                    new PasswordResetTask().execute("reset", resetKey, password, username);
                }
            }
        });
    }

    /**
     * Stores the trimmed credentials and the login source with commit(), which writes
     * synchronously, so they are saved before the rows are marked and the sync task starts.
     */
    private void performInitialSync(final String username, final String password, final String loginSource){
        SharedPreferences.Editor e = prefs.edit();
        e.putLong("sync_last", 0);
        e.putString("sync_user", username.trim());
        e.putString("sync_pass", password.trim());
        e.putString("login_source",loginSource);
        e.commit();
        Log.e("Tavin",loginSource);
        markAllTablesDirty();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    FoodPlannerApplication app = FoodPlannerApplication.getInstance();
                    // Returns the sync result string; onPostExecute treats only "OK" as success.
                    // An exception is turned into its toString so it appears in the failure
                    // message.
                    return SyncHelper.startSync(app, "Initial setup");
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return ex.toString();
                }
            }

            // Overrides AsyncTask.onPreExecute even without the annotation.
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getAppContext());
                progressDialog.setCancelable(false);
                progressDialog.setTitle(R.string.sync_title);
                progressDialog.setMessage(getString(R.string.sync_message));
                progressDialog.show();
            }

            @Override
            protected void onPostExecute(String result) {
                // Any exception in this block is swallowed, so a failure here, for example
                // getResources on a detached fragment, ends with no dialog at all.
                try {
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
                    builder.setTitle(R.string.sync_title);
                    if (result.equals("OK")) {

                        // Remember-me credentials are stored only for email and password logins,
                        // never for social logins.
                        if(rememberMeBox.isChecked() && loginSource.equals("account")){
                            SharedPreferences.Editor e = prefs.edit();
                            e.putString("remember_user", username.trim());
                            e.putString("remember_password", password.trim());
                            e.commit();
                        }
                         builder.setPositiveButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Relaunches the app's launcher activity with
                                                    // CLEAR_TOP and finishes the current activity, so
                                                    // the app restarts from its entry point with the new
                                                    // account.
                                                    Context context = getActivity().getBaseContext();
                                                    Intent i = context.getPackageManager()
                                                            .getLaunchIntentForPackage( context.getPackageName() );
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                    getActivity().finish();
                                                }
                                            });
                        builder.setMessage(R.string.setup_success);
                    } else {
                        builder.setPositiveButton(getString(R.string.dialog_close), null);
                        // clear() wipes the whole default preferences file, not just the keys
                        // written above, so remember-me credentials and any pending "newMessage"
                        // are removed as well.
                        prefs.edit().clear().commit();
                        builder.setMessage(getResources().getString(R.string.setup_failed, result));
                    }
                    builder.show();
                } catch (Exception e) {
                    //Nothing to do
                }
            }

            ;
        }.execute();
    }

    /**
     * Called from onCreate, before onCreateView assigns prefs, so it looks up the default
     * preferences itself. A missing or empty "newMessage" shows nothing. The dialog cannot be
     * cancelled, and the key is removed only when OK is tapped.
     */
    private void showPendingMessage(){
        SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        String message = defSharedPrefs.getString("newMessage", "");
        if(!message.equalsIgnoreCase("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
            builder.setTitle("Info");
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences defSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                    defSharedPrefs.edit().remove("newMessage").commit();
                }
            });
            builder.setMessage(message);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * A status other than exactly "SUCCESS" shows the server message as an error and stores
     * nothing. On success it saves the display name (or "" if null) as sync_user_name, the email
     * as sync_user and the server-issued password as sync_pass. The sync starts only when the user
     * taps the synchronize button.
     */
    private void handleSignUpResponse(JSONObject jsonResponse,final String username, final String password, final String loginSource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getAppContext());
        if(!jsonResponse.optString("status").equals("SUCCESS")){
            builder.setTitle("Error");
            builder.setPositiveButton(getString(R.string.dialog_close), null);
            builder.setMessage(jsonResponse.optString("message"));
            builder.show();
        } else {
            SharedPreferences.Editor e = prefs.edit();
                            if(username != null){
                                e.putString("sync_user_name", username);
                            } else {
                                e.putString("sync_user_name", "");
                            }
                           e.putString("sync_user", password);
                            e.putString("sync_pass", jsonResponse.optString("password"));
                            e.putString("login_source",loginSource);
                            e.commit();
                            builder.setTitle("Success");
                            // optString returns "" when the key is absent, so a reply without a
                            // password field stores and syncs with an empty password.
                            final String strPassword = jsonResponse.optString("password");
                            builder.setPositiveButton(getString(R.string.txt_synchronize), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Called as (email, server password, source), so
                                    // performInitialSync writes the same sync_user and sync_pass
                                    // again, trimmed.
                                    performInitialSync(password, strPassword, loginSource);
                                }
                            });
                            builder.setMessage(jsonResponse.optString("message"));
                            builder.show();
        }
    }

    /**
     * Goes straight to HomeActivity without storing any credentials, and finishes the current
     * activity so Back does not return to the login screen.
     */
    private void showSkipLoginNotice(){
        AlertDialog.Builder loginNoticeDlg = new AlertDialog.Builder(getAppContext());
        loginNoticeDlg.setTitle(R.string.txt_info);
        loginNoticeDlg.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(getAppContext(), HomeActivity.class));
                getActivity().finish();
            }
        });
        loginNoticeDlg.setMessage(R.string.txt_skiploginnotify);
        loginNoticeDlg.show();
    }



    /* Lifecycle */
    /*************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Must exist before onCreateView, which registers the Facebook callback on this manager.
        callbackManager = CallbackManager.Factory.create();
        permissions.add("email");
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // The options request the email because handleGoogleSignInResult needs it to sign up.
        googleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        showPendingMessage();
    }

    /**
     * The request code is not checked: every activity result is passed to both the Facebook
     * callback manager and the Google result handler.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.e("TAVIN","Result Fragment "+requestCode+resultCode+data);
        super.onActivityResult(requestCode,resultCode,data);
        callbackManager.onActivityResult(requestCode,resultCode,data);
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleGoogleSignInResult(task);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        // Assigned here rather than in onCreate, so the prefs field is non-null only once the view
        // exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        loginButton = rootView.findViewById(R.id.btn_login);
        emailField = rootView.findViewById(R.id.editText_email);
        passwordField = rootView.findViewById(R.id.editText_password);
        skipButton = rootView.findViewById(R.id.btn_skip);
        forgotPasswordText = rootView.findViewById(R.id.txtview_forget_pass);
        googleLoginIcon = rootView.findViewById(R.id.iv_google_plus);
        facebookLoginIcon = rootView.findViewById(R.id.iv_fb_login);
        rememberMeBox = rootView.findViewById(R.id.cb_rememberMe);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showForgotPasswordOptions();
            }
        });
        facebookLoginIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFacebookLogin();
            }
        });
        googleLoginIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleSignIn();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSkipLoginNotice();
            }
        });
            // Prefills the remember-me credentials; when none are stored, both fields get "".
            emailField.setText(prefs.getString("remember_user", ""));
            passwordField.setText(prefs.getString("remember_password", ""));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptEmailLogin();
            }
        });

        // Keeps the host activity's screen on; this fragment does not clear the flag.
        this.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        facebookLoginButton = (LoginButton)rootView.findViewById(R.id.fb_login_button);
        // The email permission is required because fetchFacebookProfile reads the email field. The
        // "rerequest" auth type makes Facebook ask again for a permission the user declined
        // before.
        facebookLoginButton.setReadPermissions(Arrays.asList("email"));

        facebookLoginButton.setAuthType("rerequest");
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("Tavin","Nunnaaa");
                // The access token from a successful login goes to the Graph profile request,
                // which then leads into sign-up.
                fetchFacebookProfile(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                showToast(getAppContext(), "Cancelled", Toast.LENGTH_LONG);
            }

            @Override
            public void onError(FacebookException exception) {
                showToast(getAppContext(), exception.getMessage(), Toast.LENGTH_LONG);

            }

        });
        return rootView;
    }

    /**
     * This and the following lifecycle overrides only delegate to the superclass and add no
     * behaviour of their own.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * No fragment state, such as an open dialog or a running task, is saved to the bundle here.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
