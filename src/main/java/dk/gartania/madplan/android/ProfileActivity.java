/*
 * Shows MyProfileFragment under a toolbar whose Up arrow closes the screen.
 */
package dk.gartania.madplan.android;

import android.os.Bundle;

import dk.gartania.madplan.android.fragment.MyProfileFragment;

/**
 * Hosts the profile of the signed-in user under the toolbar.
 */
public class ProfileActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setToolbarTitle(R.string.title_profile);
		// Only on first creation; after recreation the restored fragment is kept rather than a
		// second one added.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new MyProfileFragment()).commit();
		}
	}
}
