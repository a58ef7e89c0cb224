/*
 * Defines an activity whose creation only runs its parent's setup, adding nothing further.
 */
package dk.gartania.madplan.android;

import android.os.Bundle;

public class SendLogActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
