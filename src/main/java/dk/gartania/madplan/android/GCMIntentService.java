/*
 * Handles Google Cloud Messaging callbacks for the app. onMessage reads the push's "type" extra
 * and picks one branch: "grocerace" shows a toast and rebroadcasts the details, "newdata" starts a
 * sync and may show a notification with shortcuts, "recipePublish" stores a news item and
 * notifies, and anything else with both title and message just notifies. onRegistered keeps the
 * registration id in the default shared preferences. Those preferences are also the source of the
 * user, collection and notification settings that onMessage checks.
 */
package dk.gartania.madplan.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.NewsMessage;
import dk.gartania.madplan.android.notify.NotificationHelper;

import java.util.HashMap;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("1070812041215");
	}
	
	@Override
	protected void onError(Context context, String error) {
		Log.i("FoodPlanner","GCM Error: " + error);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.e("FoodPlanner","GCM Message: " + intent);
		Log.e("FoodPlanner",""+intent.getExtras().toString());
		// A missing "type" yields "" rather than null, so such messages skip the typed branches
		// and reach the generic title/message branch at the end.
		if ("grocerace".equals(intent.getExtras().getString("type",""))) {
			Toast.makeText(this, intent.getStringExtra("name") + " has found " + intent.getStringExtra("grocery"), Toast.LENGTH_SHORT).show();
			
			Intent i = new Intent();
			i.setAction("dk.gartania.madplan.android.GROCERACE");
			// If the push lacks groceryid or score, the broadcast carries 0 for them.
			i.putExtra("groceryid", intent.getLongExtra("groceryid", 0));
			i.putExtra("grocery", intent.getStringExtra("grocery"));
			i.putExtra("name", intent.getStringExtra("name"));
			i.putExtra("score", intent.getLongExtra("score", 0));
			sendBroadcast(i);
		} else if ("newdata".equals(intent.getExtras().getString("type",""))) {
			// The check keeps a push from starting a second sync while one is already running. The
			// sync still starts when the notification below is suppressed.
			if (!FoodPlannerApplication.getInstance().isSyncing()) {
				FoodPlannerApplication.getInstance().startSync(1000, "GCM");
			}
			
			String senderEmail = intent.getExtras().getString("sender");
			String sendTo = intent.getExtras().getString("sendTo");
			String message = intent.getExtras().getString("message");
			String title = intent.getExtras().getString("title");
			String colId = intent.getExtras().getString("colId");
			String userId = prefs.getString("sync_user","");
			
			Log.e("FoodPlanner", "GCM COLID "+colId);
			
			// A notification needs notifications left on and a collection id matching the stored
			// sync_colid, compared as text. For example, stored 42 matches colId "42". With
			// nothing stored the left side is "-1", so it matches only a colId of "-1".
			if (!prefs.getBoolean("notify_newdata_off", false) &&
				String.valueOf(prefs.getLong("sync_colid", -1)).equals(colId)) {
				
				// Keys are screen labels, and each inner map holds a single
				// icon-resource-to-PendingIntent entry, used as shortcut actions.
				HashMap<String, HashMap<Integer, PendingIntent>> options = new HashMap<String, HashMap<Integer, PendingIntent>>();
				HashMap<Integer, PendingIntent> option;
				
				PendingIntent pi;
				
				String schemas = intent.getExtras().getString("allSchemas");
				// contains is a substring test, so any schema list mentioning a word adds that
				// shortcut. Without allSchemas the options map stays empty.
				if (schemas != null) {
					if (schemas.contains("recipe")) {
						option = new HashMap<Integer, PendingIntent>();
						
						// Each shortcut uses its own request code (0 to 3), so they don't replace
						// one another. FLAG_CANCEL_CURRENT replaces a pending intent left by an
						// earlier push with the same code.
						pi = PendingIntent.getActivity(context, 0,
								new Intent(context, RecipeListActivity2.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						
						option.put(R.drawable.ic_btn_recipes, pi);
						options.put(context.getResources().getString(R.string.dashboard_recipes), option);
					}
							
					if (schemas.contains("grocery")) {
						option = new HashMap<Integer, PendingIntent>();
						
						pi = PendingIntent.getActivity(context, 1,
								new Intent(context, GroceriesActivity.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						
						option.put(R.drawable.ic_btn_shopping, pi);
						options.put(context.getResources().getString(R.string.dashboard_groceries), option);
					}
					
					if (schemas.contains("plan")) {
						option = new HashMap<Integer, PendingIntent>();
						
						pi = PendingIntent.getActivity(context, 2, 
								new Intent(context, PlanListOldActivity.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						
						option.put(R.drawable.ic_btn_plan, pi);
						options.put(context.getResources().getString(R.string.dashboard_plan), option);
					}
					
					if (schemas.contains("pantry")) {
						option = new HashMap<Integer, PendingIntent>();
						
						pi = PendingIntent.getActivity(context, 3, 
								new Intent(context, PantryListActivity.class),
								PendingIntent.FLAG_CANCEL_CURRENT);
						
						option.put(R.drawable.ic_btn_inventory, pi);
						options.put(context.getResources().getString(R.string.inventory_header), option);
					}
				}
				long[] pattern = {500L,500L};
				// A GROUP push alerts only when the sender differs from the local sync_user,
				// ignoring case, so users aren't alerted about their own changes. "SAME MEMBER"
				// alerts whoever sent it. Any other or null sendTo shows nothing.
				if ((sendTo != null) && sendTo.equalsIgnoreCase("GROUP") && 
						senderEmail != null && !senderEmail.equalsIgnoreCase(userId)) {
					NotificationHelper.show(context, title, message, HomeActivity.class, 0,
							options, pattern);
				} else if (sendTo != null && sendTo.equalsIgnoreCase("SAME MEMBER")) {
					NotificationHelper.show(context, title, message, HomeActivity.class, 0,
							options, pattern);
				}
			}
		} else if ("recipePublish".equals(intent.getExtras().getString("type",""))) {			
			String message = intent.getExtras().getString("message");
			String title = intent.getExtras().getString("title");
			
			// The news item is saved even when message or title is null. Only the notification
			// requires both.
			NewsMessage rem = new NewsMessage();
			rem.setText(message);
			
			DataStore.save(rem);
			
			long[] pattern = {500L,500L};
			if(message != null && title != null){
				NotificationHelper.show(context, title, message, HomeActivity.class, 0,
						null, pattern);
			} 
		} else if (intent.getExtras().containsKey("message") &&
				intent.getExtras().containsKey("title")) {
			String message = intent.getExtras().getString("message");
			String title = intent.getExtras().getString("title");
			
			long[] pattern = {500L,500L};
			if(message != null && title != null &&
					!prefs.getBoolean("notify_newdata_off", false)){
				NotificationHelper.show(context, title, message, HomeActivity.class, 0,
						null, pattern);
			}
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i("FoodPlanner","GCM Registered: " + registrationId);
		
		// Store the new registration id and mark it as not yet sent to the server
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("sync_gcm_sent").
			putString("sync_gcm",registrationId).commit();
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.i("FoodPlanner","GCM Unregistered: " + registrationId);
	}

}
