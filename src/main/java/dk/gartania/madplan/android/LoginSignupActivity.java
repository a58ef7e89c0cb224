/*
 * Routes the user at launch and otherwise hosts the login and signup forms. Without a "source"
 * extra, a stored sync_user or a true skip_login in the default shared preferences sends the user
 * to HomeActivity. A "source" of "preference" with a stored user sends them to ProfileActivity.
 * Otherwise the two buttons swap LoginFragment or SignupFragment into one container under fixed
 * tags, and onActivityResult uses the login tag to find that fragment again.
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.FragmentTransaction;

import dk.gartania.madplan.android.fragment.LoginFragment;
import dk.gartania.madplan.android.fragment.SignupFragment;

/**
 * Activity that shows options of login and signup
 */

public class LoginSignupActivity extends MyActivity{

	public static String loginTag = "login";
	public static String signupTag = "signup";	
	Button loginButton, signupButton;
	SharedPreferences prefs;
	
	private void showLoginFragment(){
		LoginFragment loginFragment = new LoginFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace drops whatever form is in the container, and addToBackStack lets Back return to
        // the previous state instead of closing the activity.
        transaction.replace(R.id.fragment_loginsignup_container, loginFragment, loginTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();
	}
	
	private void showSignupFragment(){
    	SignupFragment signupFragment = new SignupFragment();
    	FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_loginsignup_container, signupFragment, signupTag);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(null);
        transaction.commit();		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.e("LoginSignup","Result "+requestCode+"-"+resultCode+"-"+data);
	    super.onActivityResult(requestCode, resultCode, data);	    
		// When the login fragment is attached it also receives each result, found by its tag; the
		// signup fragment gets none here.
		LoginFragment loginFragment =(LoginFragment) getSupportFragmentManager().findFragmentByTag(loginTag);
		if (loginFragment != null) { loginFragment.onActivityResult(requestCode, resultCode, data); }
	}	
	 		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_signup);
		prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		loginButton = (Button) findViewById(R.id.btn_layout_login);
		signupButton = (Button) findViewById(R.id.btn_layout_signup);
		
		// Check if user is already logged in
		if((prefs.contains("sync_user") && !prefs.getString("sync_user", "").equals("") && (!getIntent().hasExtra("source")))
				|| (!getIntent().hasExtra("source") && prefs.getBoolean("skip_login", false))){
		    // finish() does not end onCreate, so the setup below still runs before the activity
		    // closes.
		    startActivity(new Intent(LoginSignupActivity.this,HomeActivity.class));
		    finish();
		}
		
		loginButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				showLoginFragment();	
			}
		});
		
		signupButton.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				showSignupFragment();	
			}
		});
		
		// keep the screen on while this activity is shown
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// From the settings screen with a stored user, the profile screen replaces this one.
		if(getIntent().hasExtra("source") && getIntent().getStringExtra("source").equals("preference") && 
				!prefs.getString("sync_user", "").equals("")){
			startActivity(new Intent(this, ProfileActivity.class));
			finish();
		}
		else if(!prefs.contains("sync_user") || (prefs.getString("sync_user", "").equals("") && !prefs.getBoolean("skip_login", false))){
			// With no sync_user key, or an empty one while skip_login is false, the login form
			// opens without a button press.
			showLoginFragment();
		}
		 
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch(item.getItemId()){
		case android.R.id.home:
			//up button will finish the activity only when invoked from settings
			if(getIntent().hasExtra("source") && getIntent().getStringExtra("source").equalsIgnoreCase("preference")){
			    finish();
			}
			// Other launches keep the activity open, though returning true still marks Up as
			// handled; the match here ignores case, unlike the one in onCreate.
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
