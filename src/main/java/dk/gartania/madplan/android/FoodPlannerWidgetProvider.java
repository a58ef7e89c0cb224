/*
 * Fills the home-screen widget with today's and tomorrow's meal plans. onUpdate starts a
 * background task that may sync first, then updateWidgets reads the plans for the two dates
 * through loadPlans, builds one HTML summary and pushes it to each widget id in the light or dark
 * layout chosen per widget. loadPlans turns each plan row's recipe spec string into planned
 * recipes, looking each recipe up with queryRecipe.
 */
package dk.gartania.madplan.android;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.widget.RemoteViews;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.PlannedRecipe;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.service.SyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class FoodPlannerWidgetProvider extends AppWidgetProvider {

	/**
	 * Redraws a single widget right away, without the background sync that onUpdate goes through.
	 */
	public static void updateWidget(Context context, int appWidgetId)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		updateWidgets(context, manager, new int[] {appWidgetId});
	}

	private static void updateWidgets(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		Calendar cal = Calendar.getInstance();
		
		// Both keys use the yyyyMMdd form passed as the date bounds to loadPlans; adding one day
		// to the calendar rolls over month and year ends.
		String today = DateFormat.format("yyyyMMdd", cal.getTime()).toString();
		cal.add(Calendar.DAY_OF_MONTH, 1);
		String tomorrow = DateFormat.format("yyyyMMdd",cal.getTime()).toString();
		
		// Only plans found under the two date strings are shown; a day with no entry gets the
		// menu-not-set text instead of a summary.
		HashMap<String, DayPlan> plans = loadPlans(context, today, tomorrow);
		DayPlan p = plans.get(today);
		
		String todayS = context.getResources().getString(R.string.widget_today);
		String tomS = context.getResources().getString(R.string.widget_tomorrow);
		
		// The HTML is built once and shared by all widget ids; only the layout differs per widget.
		String text = "<b>" + todayS + ": </b>";
		if (p == null)
		{
			text += context.getResources().getText(R.string.widget_menunotset);
			text += "<br/>";
		}
		else
			text += p.getSummaryHtml(context);
		
		p = plans.get(tomorrow);
		text += "<br/><b>" + tomS + ": </b>";
		if (p == null)
		{
			text += context.getResources().getText(R.string.widget_menunotset);
			text += "<br/><br/>";
		}
		else
			text += p.getSummaryHtml(context);

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The scheme is stored per widget under WIDGET_SCHEME_ followed by the id; any value
			// other than LIGHT, including the DARK default, picks the dark layout.
			String scheme = sp.getString("WIDGET_SCHEME" + "_" + appWidgetId, "DARK");
						
	    	RemoteViews views;
	    	if (scheme.equals("LIGHT"))
	    		views = new RemoteViews(context.getPackageName(), R.layout.appwidget_light);
	    	else
	    		views = new RemoteViews(context.getPackageName(), R.layout.appwidget_dark);
			
			views.setTextViewText(R.id.widgettext, Html.fromHtml(text));

			Intent intent = new Intent(context, PlanListOldActivity.class);
			// Tapping the widget background opens PlanListOldActivity.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
			views.setOnClickPendingIntent(R.id.widgetback, pendingIntent);
			
		    // Tell the AppWidgetManager to perform an update on the current app widget
		    manager.updateAppWidget(appWidgetId, views);	    
		 }
		
	}
	
	
	/**
	 * Returns the first recipe row with the given id, or null if there is none; the cursor is
	 * closed before returning.
	 */
	private static Recipe queryRecipe(SQLiteDatabase db, String id) {
		Cursor cursor = db.query("recipe", null, "id = ?", new String[]{id}, null, null, null);
		Recipe r = null;
		if (cursor.moveToNext())
		{
			r = new Recipe(cursor, true);
		}
		cursor.close();
		return r;
	}
	
	/**
	 * Returns the plans whose date lies between start and end inclusive, each with its recipes
	 * resolved from the recipe table.
	 */
	public static HashMap<String, DayPlan> loadPlans(Context context, String start, String end) {
		HashMap<String, DayPlan> plans = new HashMap<String, DayPlan>();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// The application's open database is reused when the application object exists;
			// otherwise, or if that yields null, a database is opened from the context.
			if (FoodPlannerApplication.getInstance() != null)
				db = DataStore.getDatabase();
			if (db == null)
				db = DataStore.openDatabase(context, false);
			cursor = db.rawQuery("SELECT id,date,recipeids,comment from plan p where date >= " + start + " and date <= " + end, null);
			while (cursor.moveToNext())
			{
				DayPlan p = new DayPlan(cursor);
				plans.put("" + cursor.getInt(0), p);
					
				List<PlannedRecipe> newrecipes = new ArrayList<PlannedRecipe>();
				if (p.getRecipeIds() != null)
				{
					// The recipe spec is comma-separated; for example "12:34*2" gives splitspec
					// ["12", "34*2"], so the id becomes "34*2", then the star split leaves id "34"
					// with 2.0 portions. A bare "34" keeps id "34" and 0 portions.
					String[] ids = p.getRecipeIds().split(",");
					for (String id : ids)
					{
						// With two colon-separated parts, the second part is the id of the recipe
						String[] splitspec = id.split(":");
						// An entry made only of colons splits to an empty array and is skipped.
						if (splitspec.length == 0)
							continue;
	
						id = splitspec[0];
						if (splitspec.length == 2)
							id = splitspec[1];
						
						// The id can be followed by * and the portions
						double portions = 0;
						splitspec = id.split("\\*");
						if (splitspec.length == 2)
						{
							id = splitspec[0];
							portions = Double.parseDouble(splitspec[1]);
						}
						
						
						Recipe r = queryRecipe(db, id);
						// Ids that match no recipe are dropped, so the plan only lists recipes
						// that still exist.
						if (r != null)
						{
							PlannedRecipe pr = new PlannedRecipe(r);
							pr.setAmount(portions);
							newrecipes.add(pr);
						}
					}
				}
				
				// Attach the planned recipes to the plan
				p.setPlannedRecipes(newrecipes.toArray(new PlannedRecipe[0]));
			}
		} finally {
			// The finally block closes the query cursor even when building a plan from a row
			// throws.
			if (cursor != null)
				cursor.close();
		}
		return plans;
	}


	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] allAppWidgetIds) { 
			
			// The work runs in an AsyncTask so the sync and the wait stay off the main thread; the
			// redraw happens in onPostExecute.
			new WidgetUpdateTask(appWidgetManager, allAppWidgetIds, context).execute();
	}

	/**
	 * Holds the widget manager, ids and context between the background step and the redraw on the
	 * main thread.
	 */
	private static final class WidgetUpdateTask extends AsyncTask<Void,Void,Void> {

		private final AppWidgetManager appWidgetManager;
		private final int[] appWidgetIds;
		private final Context context;

		@Override
		protected Void doInBackground(Void... res) {
			try {
				// When the context is PlanListOldActivity no sync is attempted and the redraw
				// follows at once; otherwise a sync runs if due and five seconds pass before
				// redrawing, and any exception from either step is ignored so the redraw still
				// happens.
				if (!(context instanceof PlanListOldActivity))
				{
					SyncHelper.syncIfDue(context, "Widget sync");
					Thread.sleep(5000);
				}
			} catch (Exception e) {}
	
			return null;
		}
		
		
		@Override
		protected void onPostExecute(Void res) {
			// Runs on the main thread once doInBackground returns, redrawing with whatever the
			// database holds by then.
			FoodPlannerWidgetProvider.updateWidgets(context, appWidgetManager, appWidgetIds);
		}

		private WidgetUpdateTask(AppWidgetManager appWidgetManager, int[] appWidgetIds, Context context) {
			this.appWidgetManager = appWidgetManager;
			this.appWidgetIds = appWidgetIds;
			this.context = context;
		}
	}

	
	
}
