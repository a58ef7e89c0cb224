/*
 * Receives push messages and acts on the data payload's "type" value. A "grocerace" message is
 * rebroadcast as an app-wide intent carrying its grocery and score fields. A "newdata" message
 * schedules a sync and may post a notification linking to the changed sections. A "recipePublish"
 * message is saved as a to-do task and shown as a notification. Any other typed payload schedules
 * a sync, with a notification first when it carries both a message and a title. The default shared
 * preferences hold the local user ("sync_user") and collection ("sync_colid") these checks compare
 * against, and new registration tokens are written back there.
 */
package dk.gartania.madplan.android.firebase;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.GroceriesActivity;
import dk.gartania.madplan.android.HomeActivity;
import dk.gartania.madplan.android.PantryListActivity;
import dk.gartania.madplan.android.PlanListOldActivity;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.RecipeListActivity2;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.HashMap;

/**
 * Keeps no state in fields; each callback works only from the message it receives and the default
 * shared preferences.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "DEBUGTAG";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e("DEBUGTAGSSS","GOT GCM MESSAGE");
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        Log.e(TAG, "Notification Payload: " + remoteMessage.getNotification());

        // Check if message contains a data payload.
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.getData());
            // Read once here and used by both the newdata branch and the generic branch.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Log.e("FoodPlanner", "GCM Message: " + remoteMessage.getData());
            // A data payload without a "type" key causes no action at all, not even a sync, since
            // every branch below sits inside this check.
            if (remoteMessage.getData().containsKey("type")) {
                if ("grocerace".equals(remoteMessage.getData().get("type"))) {
                    // The action string is the only routing for this broadcast; receivers read the
                    // four extras, each a string or null when the payload lacks that key.
                    Intent intent = new Intent();
                    intent.setAction("dk.gartania.madplan.android.GROCERACE");
                    intent.putExtra("groceryid", remoteMessage.getData().get("groceryid"));
                    intent.putExtra("grocery", remoteMessage.getData().get("grocery"));
                    intent.putExtra("name", remoteMessage.getData().get("name"));
                    intent.putExtra("score", remoteMessage.getData().get("score"));
                    sendBroadcast(intent);
                } else if ("newdata".equals(remoteMessage.getData().get("type"))) {
                    String sender = remoteMessage.getData().get("sender");
                    String sendTo = remoteMessage.getData().get("sendTo");
                    String msg = remoteMessage.getData().get("message");
                    String title = remoteMessage.getData().get("title");
                    String colId = remoteMessage.getData().get("colId");
                    String mySender = prefs.getString("sync_user", "");
                    // When no collection id is stored, getLong yields -1, so myColID becomes "-1"
                    // and only matches a message whose colId is also "-1".
                    String myColID=String.valueOf(prefs.getLong("sync_colid", -1));

                    // Syncs only for messages about this device's collection, and the pending
                    // check keeps a second sync from being queued while one already waits.
                    if(myColID.equals(colId)) {
                        if (!FoodPlannerApplication.getInstance().isSyncPending()) {
                            FoodPlannerApplication.getInstance().scheduleSync(1000, "GCM");
                        }
                    }

                    Log.e("FoodPlanner", "GCM COLID "+colId);
                    // The default here is true, so a notification appears only when
                    // "notify_newdata_off" has been stored as false; an absent preference means no
                    // notification. It also needs the same collection match as the sync above.
                    if (prefs.getBoolean("notify_newdata_off", true) == false && myColID.equals(colId)) {

                        // Maps a section label to a single icon resource id and the PendingIntent
                        // that opens that section; a null "allSchemas" leaves it empty, so the
                        // notification carries no sections.
                        HashMap<String, HashMap<Integer, PendingIntent>> sections = new HashMap<>();
                        String schemas = remoteMessage.getData().get("allSchemas");

                        if(schemas!=null) {
                            // These are substring matches: for example "recipe,grocery" adds the
                            // recipes and groceries sections and leaves plan and pantry out.
                            if (schemas.contains("recipe")) {
                                HashMap<Integer, PendingIntent> section1 = new HashMap<>();
                                Intent intent2 = new Intent(getApplicationContext(), RecipeListActivity2.class);
                                // Each section uses its own request code, 0 to 3, and
                                // FLAG_CANCEL_CURRENT cancels any earlier matching PendingIntent
                                // so the freshly built one is used.
                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        getApplicationContext(), 0, intent2,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                                section1.put(R.drawable.ic_btn_recipes, pendingIntent);
                                sections.put(getApplicationContext().getResources().getString(R.string.dashboard_recipes), section1);
                            }
                            if (schemas.contains("grocery")) {
                                HashMap<Integer, PendingIntent> section2 = new HashMap<>();
                                Intent intent3 = new Intent(getApplicationContext(), GroceriesActivity.class);
                                PendingIntent pendingIntent2 = PendingIntent.getActivity(
                                        getApplicationContext(), 1, intent3,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                                section2.put(R.drawable.ic_btn_shopping, pendingIntent2);
                                sections.put(getApplicationContext().getResources().getString(R.string.dashboard_groceries), section2);
                            }
                            if (schemas.contains("plan")) {
                                HashMap<Integer, PendingIntent> section3 = new HashMap<>();
                                Intent intent4 = new Intent(getApplicationContext(), PlanListOldActivity.class);
                                PendingIntent pendingIntent3 = PendingIntent.getActivity(
                                        getApplicationContext(), 2, intent4,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                                section3.put(R.drawable.ic_btn_plan, pendingIntent3);
                                sections.put(getApplicationContext().getResources().getString(R.string.dashboard_plan), section3);
                            }
                            if (schemas.contains("pantry")) {
                                HashMap<Integer, PendingIntent> section4 = new HashMap<>();
                                Intent intent5 = new Intent(getApplicationContext(), PantryListActivity.class);
                                PendingIntent pendingIntent4 = PendingIntent.getActivity(
                                        getApplicationContext(), 3, intent5,
                                        PendingIntent.FLAG_CANCEL_CURRENT);
                                section4.put(R.drawable.ic_btn_inventory, pendingIntent4);
                                sections.put(getApplicationContext().getResources().getString(R.string.inventory_header), section4);
                            }
                        }
                        long[] pattern = {500, 500};
                        // A group message notifies only when its sender differs, ignoring case,
                        // from this device's "sync_user". "SAME MEMBER" notifies whatever the
                        // sender, and any other or missing sendTo shows nothing.
                        if (sendTo != null && sendTo.equalsIgnoreCase("GROUP") && sender != null && !sender.equalsIgnoreCase(mySender)) {
                            FoodPlannerUtils.showNotificationForActivity(getApplicationContext(), title, msg, HomeActivity.class, 0, sections, pattern);
                        } else if (sendTo != null && sendTo.equalsIgnoreCase("SAME MEMBER")) {
                            FoodPlannerUtils.showNotificationForActivity(getApplicationContext(), title, msg, HomeActivity.class, 0, sections, pattern);
                        }
                    }

                } else if ("recipePublish".equals(remoteMessage.getData().get("type"))) {
                    String msg = remoteMessage.getData().get("message");
                    String title = remoteMessage.getData().get("title");

                    // The to-do is saved even when the message text is null, while the
                    // notification needs both message and title.
                    Task task = new Task();
                    task.setName(msg);
                    DataStore.saveToDo(task);

                    long[] pattern = {500, 500};
                    if (msg != null && title != null) {
                        FoodPlannerUtils.showNotificationForActivity(getApplicationContext(), title, msg, HomeActivity.class, 0, null, pattern);
                    }

                } else if (remoteMessage.getData().containsKey("message") && remoteMessage.getData().containsKey("title")) {
                    String msg = remoteMessage.getData().get("message");
                    String title = remoteMessage.getData().get("title");
                    long[] pattern = {500, 500};
                    if (msg != null && title != null) {
                        // Unlike the newdata branch, the default here is false, so the
                        // notification shows unless the preference has been set to true.
                        if (prefs.getBoolean("notify_newdata_off", false) == false) {
                            FoodPlannerUtils.showNotificationForActivity(getApplicationContext(), title, msg, HomeActivity.class, 0, null, pattern);
                        }
                    }
                    // Both fallback branches schedule a sync every time, without the pending check
                    // used for newdata messages.
                    FoodPlannerApplication.getInstance().scheduleSync(1000, "GCM");
                } else {
                    FoodPlannerApplication.getInstance().scheduleSync(1000, "GCM");
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Called when a new token is generated; stores it so it gets sent to the server again.
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN",s);

        // Removing "sync_gcm_sent" in the same edit as storing the token marks it as not yet
        // uploaded; commit writes synchronously, so both changes are saved when this returns.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.edit().remove("sync_gcm_sent").putString("sync_gcm", s).commit();
    }
}
