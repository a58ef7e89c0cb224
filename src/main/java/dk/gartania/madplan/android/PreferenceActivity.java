/*
 * Shows the preferences under a toolbar, adding PreferenceFragment through the platform fragment
 * manager in onCreate.
 */
package dk.gartania.madplan.android;

import android.os.Bundle;

import dk.gartania.madplan.android.fragment.PreferenceFragment;

/**
 * Hosts the preferences (a framework PreferenceFragment) under the toolbar.
 */
public class PreferenceActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preference);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setToolbarTitle(R.string.title_preferences);
		// Only on first creation; after recreation the manager restores the fragment, and adding
		// one would stack a second copy.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.fragment_container, new PreferenceFragment()).commit();
		}
	}
}
