/*
 * Application singleton that opens the data store at start, launches background upkeep (history
 * pruning, a one-time usage backfill, tip download) and owns the debounced sync scheduler.
 * scheduleSync keeps one java.util.Timer and replaces its pending task on each call. The timer
 * thread runs SyncHelper.startSync, then posts start, progress, complete or error messages to
 * Handlers, which forward them on the main thread to the single registered FetchCallback.
 * syncRunning and syncPending are shared between callers and the timer thread, so a request that
 * arrives during a sync is rerun once after that sync ends. Small helpers read per-task timestamps
 * from default preferences, assets and manifest meta-data.
 */
package dk.gartania.madplan.android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.TipRecord;
import dk.gartania.madplan.android.pojo.LanguageModel;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.service.SyncService;
import dk.gartania.madplan.android.util.BillingHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodPlannerApplication extends MultiDexApplication {

	 private Tracker tracker; // Google Analytics
	 /**
	  * Written by the timer thread and read by callers of scheduleSync, hence volatile; while
	  * true, new requests are queued as pending instead of scheduled.
	  */
	 private volatile boolean syncRunning = false;
	 private volatile boolean syncPending = false;
	 /**
	  * Trigger of the latest request that arrived while a sync was running; later requests
	  * overwrite it, so only the last one is reported in the rerun.
	  */
	 private String pendingTrigger;
	 
	 
	 
	   /**
	    * Set at the start of onCreate; getInstance returns null before the Application has been
	    * created.
	    */
	   @SuppressLint("NewApi")
	   private static FoodPlannerApplication instance;
    public static FoodPlannerApplication getInstance() {
        return instance;
    }
    public static SQLiteDatabase database = null;

    static {
        new HashMap<>();
    }

    /**
     * Returns true when more than interval milliseconds have passed since markTaskPerformed last
     * ran for this task name. A task never marked reads as 0, so it is due at once. Example:
     * interval 604800000 (7 days) and a last run 3 days ago gives false.
     */
    public static boolean shouldPerformTask(long interval, String task, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (System.currentTimeMillis() - settings.getLong("TASK_LASTPERFORMED_" + task.toUpperCase(), 0) > interval) {

            return true;
        } else {

            return false;
        }
    }

    public static void markTaskPerformed(String task, Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // The key is upper-cased the same way as in shouldPerformTask, so "historycleaner" and
        // "HISTORYCLEANER" share one timestamp.
        settings.edit().putLong("TASK_LASTPERFORMED_" + task.toUpperCase(), System.currentTimeMillis()).commit();
    }

    FetchCallback syncListener = null;
    String syncStatus = "OK";
    /**
     * The no-argument Handlers bind to the looper of the thread that builds the Application, the
     * main thread, so every listener callback below runs there even though the timer thread sends
     * the messages. The start message calls the listener's onFinished.
     */
    Handler syncStartHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "SyncHandler: start, listener: " + syncListener;
            // The listener is copied to a local so that a clearSyncListener between the null check
            // and the call cannot cause a null dereference.
            final FetchCallback listener = syncListener;
            if (listener != null)
            {
                listener.onFinished();
            }
        }
    };
    Handler syncProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "SyncHandler: start, listener: " + syncListener;
            if (syncListener != null) {
                // Only messages that carry a "message" string in their Bundle are forwarded to
                // onLoaded; others are ignored.
                final String progressmsg = msg.getData().getString("message");
                if (progressmsg != null) {
                    syncListener.onLoaded(progressmsg);
                }
            }

        }
    };


    Handler syncCompleteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = "SyncHandler: complete, listener: " + syncListener;
            final FetchCallback listener = syncListener;
            if (listener != null)
            {
                listener.onStarted();
            }
        }
    };

    Handler syncErrorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reports the status string that SyncHelper.startSync returned, which is anything
            // other than "OK".
            final FetchCallback listener = syncListener;
            if (listener != null)
            {
                listener.onFailed(syncStatus);
            }
        }
    };

    private String trigger = "";
    private Timer syncTimer = new Timer();

    /**
     * After this, queued handler messages find no listener and are dropped.
     */
    public void clearSyncListener() {
        this.syncListener = null;
    }
    
    
    
    private Gson gson = new Gson();
    /**
     * Parses the languages.json asset into LanguageModel objects with Gson; any exception during
     * parsing yields null rather than a list.
     */
    public List<LanguageModel> getLanguages() {
    	
        try {
          
            String jsonStr = readAsset("languages.json",this);
			Log.e("Dev","JSON " +jsonStr);
            Type listType = new TypeToken<List<LanguageModel>>() {}.getType();
            return gson.fromJson(jsonStr, listType);
        } catch(Exception e) {
        	Log.e("Dev","Exc",e);
            return null;
        }
    }
    
    

    /**
     * Reads the asset line by line and joins the lines with no separator, which keeps JSON content
     * valid. On any read error it returns whatever was read so far, possibly an empty string,
     * instead of throwing.
     */
    public String readAsset(String path, Context cntx) {

        InputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder sbld = new StringBuilder();
        try {
            fis = cntx.getResources().getAssets().open(path, AssetManager.ACCESS_RANDOM);
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            String data = "";
            while ((data = br.readLine()) != null) {
                sbld.append(data);
            }
        } catch(Exception e) {
            String exps = e.getMessage();
        } finally {
            try {
                if(isr != null)    isr.close();
                if(fis != null)    fis.close();
                if(br  != null)    br.close();
            } catch(Exception exfinal) {
                exfinal.getMessage();
            }
        }
        return sbld.toString();
    }


    
    
    
    /**
     * Returns the "store" meta-data value from the app's manifest entry, or null when the package
     * lookup fails; the two store checks below compare it case-insensitively.
     */
    public String getStore() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String code = ai.metaData.getString("store");
            return code;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }


    }

    public String getTrigger() {
        return trigger;
    }

    public Handler getSyncProgressHandler() {
        return syncProgressHandler;
    }

    /**
     * Null when Play Services were unavailable during onCreate, since the tracker is only created
     * in that case.
     */
    public Tracker getTracker() {
        return tracker;
    }

    public boolean isAmazonStore() {
        return "amazon".equalsIgnoreCase(getStore());
    }

    public boolean isGoogleStore() {
        return "google".equalsIgnoreCase(getStore());
    }

    /** Writes what is still queued before another app (the barcode scanner) takes the screen. */
    public void prepareExternalActivity() {
        DataStore.PendingWrite pendingWrite;
        // Drains the queue until poll returns null, applying each write in order on the calling
        // thread.
        while ((pendingWrite = DataStore.pendingWrites.poll()) != null) {
            DataStore.applyPendingWrite(pendingWrite);
        }
    }

    public boolean isSyncPending() {
        return syncPending;
    }

    /**
     * Runs at most once per 7 days (604800000 ms). It waits 60 seconds first, then deletes
     * recipehist rows whose updated time is more than 7 days before now; the run is marked done
     * only after the delete succeeds.
     */
    private class HistoryCleanTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {
            if (shouldPerformTask(604800000L, "HISTORYCLEANER", getBaseContext())) {
                try {
                    Thread.sleep(60000);

                    Calendar yesterday = Calendar.getInstance();
                    yesterday.add(Calendar.DATE, -7);
                    long yesterday_mil = yesterday.getTimeInMillis();
                    String whereClause = "updated < " + yesterday_mil;
                    int sqlrv = DataStore.getDatabase().delete("recipehist", whereClause, null);
                    String text = "Recipe history: deleted " + sqlrv + " old revisions";
                    markTaskPerformed("HISTORYCLEANER", getBaseContext());
                } catch (Exception e) {
                    String text = "HistoryCleanerTask failed: " + e;
                }
            }
            return null;
        }
    }


    private class TipsFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(final Void... params) {

            if (!SyncHelper.isNetworkAvailable(getBaseContext()))
            {
                return null;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            long apptip_since = prefs.getLong("apptip_since", 0);


            long now = System.currentTimeMillis();
            // 1000 × 60 × 60 × 12 = 43,200,000 ms, i.e. 12 hours: tips are fetched at most once
            // per 12 hours measured from the stored apptip_since value.
            long n24hour = 1000L * 60L * 60L * 12L;

            if ((now - apptip_since) < n24hour)
            {
                return null;
            }

            // The since value makes the server return only changes after the last fetch; a fresh
            // install sends 0.
            String u = "https://tips.example/api/tiptext/get?since=" + apptip_since;

            try {
                String responseText = FoodPlannerUtils.downloadText(u, "UTF-8");
                JSONObject jo = new JSONObject(responseText);
                String text = "JSON: " + jo;
                JSONArray tips = jo.getJSONArray("tips");

                // Tips marked deleted are stored as well, so the purge after the loop can remove
                // them along with any existing copies.
                for (int i = 0; i != tips.length(); i++) {
                    JSONObject tipjson = tips.getJSONObject(i);
                    TipRecord tr = new TipRecord(tipjson);
                    String text2 = "TIP: " + tr.getText() + ", DELETED: " + (tr.getDeleted() == 1);
                    DataStore.saveAppTip(tr);
                }
                // The new since value is stored only after every tip was saved; a JSON or IO error
                // returns early, so the next run asks for the same range again and skips the
                // purge.
                long newSince = jo.getLong("newsince");
                PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putLong("apptip_since", newSince).commit();
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            try {
                // The purge runs 10 seconds after the fetch and removes every apptip row flagged
                // deleted = 1.
                Thread.sleep(10000);
                DataStore.getDatabase().execSQL("delete from apptip where deleted = 1");
            } catch (Exception e) {
                FoodPlannerUtils.logException(e);
            }


            return null;

        }
    }

    /**
     * One-time backfill: every recipe with lastUsed 0 gets its usage stats recomputed, then a flag
     * is stored so onCreate never starts the task again.
     */
    private static final class LastUsedTask extends AsyncTask<Void, Void, Void> {
        private final SharedPreferences prefs;

        private LastUsedTask(final SharedPreferences prefs) {
            super();
            this.prefs = prefs;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            ArrayList<Recipe> recipes = DataStore.getRecipes();

            // The loop bound is re-read from DataStore each pass, while the elements come from the
            // list fetched above.
            for (int i = 0; i != DataStore.getRecipes().size(); i++) {
                Recipe r = recipes.get(i);
                if (r.getLastUsed() == 0) {
                    DataStore.updateRecipeUsageStats(r.getId());
                    String text = "LastUsed: " + r.getTitle() + " " + r.getLastUsed();
                }
            }

            prefs.edit().putBoolean("onetime_lastusedcomplete", true).commit();


            return null;
        }
    }

    @Override
    @TargetApi(11)
    public void onCreate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Set first so that code running in the steps below can already reach the Application
        // through getInstance.
        instance = this;


      	// The Crashlytics user id is the stored sync_colid, or "0" when none is stored.
      	FirebaseCrashlytics.getInstance().setUserId(String.valueOf(prefs.getLong("sync_colid", 0)));
	    FirebaseCrashlytics.getInstance().setCustomKey("userName",prefs.getString("sync_user_name", ""));
        // The data store is opened before the background tasks below, which all use DataStore.
        DataStore.ensureOpen();
        if (isPlayServicesAvailable()) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.analytics);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        FoodPlannerUtils.setAppContext(this);
        /**
         * Start cleaner tasks
         */
        if (Build.VERSION.SDK_INT >= 11) {
            // HistoryCleanTask sleeps for 60 seconds; on the thread pool it does not hold up tasks
            // started with plain execute(), which on API 11 and later run one at a time.
            new HistoryCleanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new HistoryCleanTask().execute();
        }


        if (!prefs.getBoolean("onetime_lastusedcomplete", false)) {
            new LastUsedTask(prefs).execute();
        }


        BillingHelper.init(this);

        /*
        * Check for AppTips
        * */
        if (Build.VERSION.SDK_INT >= 11) {
            new TipsFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new TipsFetchTask().execute();
        }

        // Computes a SHA digest of each signing certificate and logs it Base64-encoded; any
        // failure is logged as a warning and does not stop startup.
        try {
            Class<?> base64 = Class.forName("android.util.Base64");
            if (base64 != null) {
                PackageManager pm = getPackageManager();
                PackageInfo pi = pm.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_SIGNATURES);
                for (Signature signature : pi.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    Log.e("FoodPlanner", "Signature: " + new String(Base64.encode(md.digest(), 0)));
                }


            }


        } catch (Exception e) {
            Log.w("FoodPlanner", "Error calculating signature", e);
        }

    }

    /**
     * Synchronized on the Application, the same lock the timer task takes when it clears
     * syncRunning. A sync_reset flag, or the lack of a logged-in user, stops scheduling. A wait of
     * 0 becomes 10000 ms.
     */
    public synchronized void scheduleSync(int waitTime, final String trigger) {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (myPrefs.contains("sync_reset")) {
            if (myPrefs.getBoolean("sync_reset", false)) {
                return;
            }
        }
        if (waitTime == 0) {
            waitTime = 10000;
        }
        String user = myPrefs.getString("sync_user", null);


        if ((user == null) || user.length() == 0) {
            Log.e("FoodPlanner", "No User logged In");
            DataStore.ensureOpen();
            return;
        }

        // When the foreground preference is on and the trigger names one of these events, the sync
        // goes to SyncService instead of the timer; if that start throws, the code falls through
        // to the timer path.
        boolean foregroundTrigger = myPrefs.getBoolean("foregeround_sync_on", false);
        if (foregroundTrigger && (trigger.toUpperCase().contains("ONCREATE") ||
                trigger.toUpperCase().contains("ON EXIT") ||
                trigger.toUpperCase().contains("DELETED") ||
                trigger.toUpperCase().contains("UPDATED") ||
                trigger.toUpperCase().contains("SAVED") ||
                trigger.toUpperCase().contains("GCM"))) {
            try {
                SyncService.startSync(this, waitTime, trigger);
                return;
            } catch (Exception e) {
                Log.e("Dev", "Got Exception starting saver task", e);
                DataStore.ensureOpen();
            }
        }
        else
        {
             try {
                 DataStore.ensureOpen();
             } catch (Exception e) {
                 Log.e("FoodPlanner", "Exception", e);
                 FoodPlannerUtils.logException(e);
             }
        }

        // A request made during a running sync is only recorded; the timer task reschedules it
        // 1000 ms after the current sync ends.
        if (syncRunning) {
            final Handler myhandler  =  getSyncProgressHandler();
            Message msg = myhandler.obtainMessage();
            Bundle data = new Bundle();

            String text = "Sync Scheduled requested after " + (waitTime / 1000) + " Seconds but sync already running. Trigger " + trigger;
            data.putString("message", text);
            msg.setData(data);
            myhandler.sendMessage(msg);
            syncPending = true;
            pendingTrigger = trigger;
            return;

        }
        // A cancelled Timer cannot take new tasks, so a new one is created. Cancelling drops any
        // sync still waiting, which debounces bursts of requests: calls at 0 s and 5 s with 10 s
        // waits give one sync at 15 s.
        syncTimer.cancel();
        syncTimer = new Timer();


        syncTimer.schedule(new TimerTask() {
            @Override
            public void run() {


                // From here on, the code runs on the Timer's thread.
                syncRunning = true;
                syncPending = false;

                // nosync and the user are read again because they may have changed during the
                // wait; with either blocking, no sync runs and the status is set to "OK".
                boolean nosync = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("nosync", false);

                String user = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("sync_user", null);
                boolean isLogged = true;

                if ((user == null) || user.length() == 0) {
                    isLogged = false;
                }

                if ((!nosync) && (isLogged)) {
                    Message msg = syncStartHandler.obtainMessage();
                    syncStartHandler.sendMessage(msg);
                }

                if ((!nosync) && (isLogged)) {
                    // SyncHelper.startSync runs synchronously on the timer thread, and its return
                    // value is the status string that the handlers report.
                    syncStatus = SyncHelper.startSync(FoodPlannerApplication.this, trigger);
                } else {
                    syncStatus = "OK";
                }


                synchronized (FoodPlannerApplication.this) {
                    syncRunning = false;
                }

                // With no listener, the result is only kept in syncStatus, and setSyncListener
                // replays it later.
                if (syncListener != null) {

                    if (syncStatus.equals("OK")) {
                        Message msg = syncCompleteHandler.obtainMessage();
                        syncCompleteHandler.sendMessage(msg);
                    } else {
                        Message msg = syncErrorHandler.obtainMessage();
                        syncErrorHandler.sendMessage(msg);
                    }
                }
                if (syncPending) {
                    syncPending = false;
                    // The rerun goes through scheduleSync again, so the user and reset checks
                    // apply anew and the trigger text is prefixed to show it was deferred.
                    scheduleSync(1000, "Scheduled pending sync: " + pendingTrigger);
                }
            }
        }, waitTime);
        // Progress text is posted to the main-thread handler so that a registered listener can
        // show when the sync will run.
        final Handler myhandler  =  getSyncProgressHandler();
        Message msg = myhandler.obtainMessage();
        Bundle data = new Bundle();

        String text = "Sync Scheduled after " + (waitTime / 1000) + " Seconds. Trigger " + trigger;
        data.putString("message", text);
        msg.setData(data);
        myhandler.sendMessage(msg);


        String text2 = "Scheduled requested sync in " + waitTime + "ms";
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public void setSyncListener(FetchCallback listener) {
       String text = "SyncListener set to " + listener;
        this.syncListener = listener;

        // The last stored status is replayed at once on the caller's thread. syncStatus starts as
        // "OK", so a new listener gets onStarted (the sync-complete call) even if no sync has run.
        if (listener != null) {
            if (this.syncStatus.equals("OK")) {
                this.syncListener.onStarted();
            } else {
                syncListener.onFailed(this.syncStatus);
            }
        }
    }

    private String lastAccountName = null;

    /**
     * Returns true on the first call and whenever the name differs from the previous call's, false
     * when it repeats; the name is stored in every case. Example: "a" gives true, "a" gives false,
     * "b" gives true.
     */
    public boolean hasAccountChanged(String accountName) {
        boolean accountChanged = true;
        if (lastAccountName == null) {

            accountChanged = true;
        } else if (lastAccountName.equals(accountName)) {

            accountChanged = false;
        }

        lastAccountName = accountName;
        return accountChanged;
    }

    public boolean isPlayServicesAvailable() {
        String text = "SDK_INT: " + Build.VERSION.SDK_INT;
        // Versions up to API 8 are reported as having no Play Services without querying them;
        // above that, only a SUCCESS result counts.
        if (Build.VERSION.SDK_INT <= 8) {
            return false;
        }
        boolean rv = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext()) == ConnectionResult.SUCCESS;
        return rv;
    }

	 @Override
    protected void attachBaseContext(Context base) {
        // LocaleHelper wraps the base context before it is attached, so resources resolve with the
        // locale that LocaleHelper selects.
        super.attachBaseContext(LocaleHelper.wrap(base));
	   PreferenceManager.getDefaultSharedPreferences(this);
    }

}
