/*
 * Shows the setup_activity layout inside the shared activity base and does nothing else.
 */
package dk.gartania.madplan.android;

import android.os.Bundle;

public class SetupActivity extends MyActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_activity);


	}


}
