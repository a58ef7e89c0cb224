/*
 * Configuration screen shown when a home-screen widget is placed: it asks for a light or dark
 * background, stores the choice under a per-widget preference key, refreshes the widget and
 * returns its id. The result is set to cancelled first, so leaving before a choice is made removes
 * the widget.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;

public class FoodPlannerWidgetConfigure extends MyActivity {

	private int appWidgetId;

	private void finishWithResult() {
		
		Intent resultValue = new Intent();
		// The scheme is committed before this runs, so updateWidget reads the new choice.
		FoodPlannerWidgetProvider.updateWidget(this, appWidgetId);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set before anything else, so that finishing early or pressing back tells the launcher to
		// discard the widget.
		setResult(RESULT_CANCELED);
		Intent configureIntent = getIntent();
		Bundle extras = configureIntent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// INVALID_APPWIDGET_ID is 0, the field's default, so a missing extras Bundle also ends
		// here.
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select background");
		String[] choices = new String[] { "Light theme", "Dark theme" };
		ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, choices);

		builder.setAdapter(arrayadapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				
				// which is the list position: 0 stores LIGHT and 1 stores DARK under
				// "WIDGET_SCHEME_" plus the widget id, giving each widget its own setting.
				switch (which) {
				case 0: {
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("WIDGET_SCHEME_" + appWidgetId, "LIGHT").commit();
					finishWithResult();
					break;
				}
				case 1: {
					PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("WIDGET_SCHEME_" + appWidgetId, "DARK").commit();
					finishWithResult();
					break;
				}
				}
			}

		});
		builder.show();

	}
}
