/*
 * Runs data synchronisation as a queued background service and shows its progress in one
 * status-bar notification. startSync is the entry point: it drops the request while the static
 * running flag is set, and otherwise starts the service, in the foreground for triggers containing
 * GCM. onHandleIntent then either syncs at once for ONCREATE or GCM triggers, or first drains
 * DataStore's pending-write queue until no write has arrived for the settle period. During that
 * wait a timer-driven SettleTask counts the seconds down in the notification. Finally it calls
 * SyncHelper.startSync and reports the result in the notification.
 */
package dk.gartania.madplan.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class SyncService extends IntentService {
    /**
     * Set true only while onHandleIntent waits for writes to settle. It is cleared when that wait
     * ends, on an exception, or in onDestroy. startSync reads it to drop requests that arrive
     * while the settle loop is already absorbing changes.
     */
    private static volatile boolean running = false;
    /**
     * True while a Timer with a SettleTask is scheduled. It stops onHandleIntent from starting a
     * second timer and gates the countdown resets inside the poll loop.
     */
    private static volatile boolean timerActive = false;

    /**
     * Created in onCreate and reused for every notification update, so title, icon and channel
     * stay set between calls.
     */
    private NotificationCompat.Builder mNotifyBuilder;
    private Timer timer = null;
    /**
     * Seconds left in the settle wait. The worker thread writes it on each data change and the
     * timer thread decrements it, so it has to be atomic.
     */
    private AtomicLong countdown = new AtomicLong();
    private SettleTask settleTask;

    public SyncService() {
        // The name labels the worker thread that IntentService uses to run onHandleIntent.
        super("FoodPlanner Sync service");
    }

    // seconds to wait for further data changes before syncing
    private static final long SETTLE_COUNT_DOWN = 50;

    // will start the service if it's not currently running.
    public static synchronized void startSync(Context context, long countDown, String trigger) {
        // A null trigger throws in toUpperCase and lands in the catch below, so the service is not
        // started in that case.
        try {
            // A request arriving during the settle wait is dropped. The ongoing wait still applies
            // any new pending writes and syncs afterwards.
            if (running) {
                Log.e("SyncDebug" , "Service Running");
                return;
            } else {
                Log.e("SyncDebug" , "Service Not Running");
                Intent startSync = new Intent(context, SyncService.class);
                setCountdown(countDown);
                startSync.putExtra("trigger", trigger);

                //check if trigger is GCM push notification
                if(trigger.toUpperCase() != null && trigger.toUpperCase().contains("GCM")) {
                    // Triggers containing GCM, in any letter case, go through
                    // startForegroundService. On newer Android versions this obliges the service
                    // to call startForeground soon after, which onHandleIntent does for the same
                    // triggers.
                    ContextCompat.startForegroundService(context, startSync);

                }
                else {
                    context.startService(startSync);
                }
            }

        } catch (Exception e ) {
            Log.e("SyncDebug" , "Exception" , e);
            FoodPlannerUtils.logException(e);
        }


    }

    private class SettleTask extends TimerTask {
        /**
         * The first tick fires immediately because the delay is 0. It only consumes one decrement
         * and does not update the notification.
         */
        private boolean skipFirst = true;


        public SettleTask() {
            // Resets the shared countdown so each new task starts from the full settle period.
            countdown.set(SETTLE_COUNT_DOWN);
        }

        @Override
        public void run() {
            try {

                // Decrements even on the skipped first tick. Starting from 50, the skipped tick
                // takes the countdown to 49, so the first value shown is 48.
                long wait = countdown.decrementAndGet();

                if (skipFirst) {
                    skipFirst = false;
                    return;
                }

                if (mNotifyBuilder != null) {
                    // The countdown can drop below zero in the moments before the timer is
                    // cancelled. Negative values are never displayed.
                    if (wait >= 0)
                        SyncService.this.showNotification(getResources().getString(R.string.changes_settle_waiting, wait), mNotifyBuilder);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

    }

    /**
     * Applies the title, the message (also as expanded big text), the channel and the icon to the
     * shared builder, then builds the notification. The builder keeps these settings for the next
     * call.
     */
    private Notification buildNotification(String message, NotificationCompat.Builder notifyBuilder) {
        // Setup notification
        notifyBuilder.setContentTitle ( getResources().getString(R.string.app_name));

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(message);
        notifyBuilder.setStyle(style);

        // Set message
        notifyBuilder.setContentText  ( message );

        // Same channel id as the builder receives in onCreate.
        notifyBuilder.setChannelId("foodplanner.notify.primary.channel.updated");
        // Set icon
        notifyBuilder.setSmallIcon ( R.drawable.icon );

        return notifyBuilder.build();
    }

    private void showNotification(String message, NotificationCompat.Builder notifyBuilder) {
       NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
       Notification notification = buildNotification(message, notifyBuilder);
          // Uses the same id, 103, as startForeground in onHandleIntent. Each message therefore
          // replaces the single sync notification instead of adding a new one.
          mNotifyMgr.notify(103, notification);

    }
    @Override
    public void onCreate() {
        super.onCreate();
        FoodPlannerUtils.logMessage(Log.ERROR, "SyncDebug" , "Creating Sync Service");
        // The builder must exist before onHandleIntent uses it. SettleTask, which runs on the
        // timer thread, skips its update while the builder is null.
        mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "foodplanner.notify.primary.channel.updated");
    }

    @Override
    public void onDestroy() {
        try {
            if (running) {
                // Clears the flag so that a later startSync can start a new run even if
                // onHandleIntent exited abnormally.
                running = false;
            }
            FoodPlannerUtils.logMessage(Log.ERROR, "SyncDebug" , "Running Changed to False");
        } catch (Exception exception) {
            FoodPlannerUtils.logException(exception);
        } finally {
            super.onDestroy();
        }
    }

    @Override
    protected synchronized void onHandleIntent(Intent intent) {
        String trigger = null;
        if(intent != null) {
            trigger = intent.getStringExtra("trigger");
        }

        try {

            // Channels are created before the first notification is posted.
            FoodPlannerUtils.createNotificationChannels(getApplicationContext());
            Notification notification = buildNotification(getResources().getString(R.string.sync_title), mNotifyBuilder);
            // For GCM triggers the service is promoted to the foreground with the initial
            // notification, matching the startForegroundService call in startSync. Other triggers
            // only post the notification.
            if (trigger != null && trigger.toUpperCase() != null &&  trigger.toUpperCase().contains("GCM")) {
                    startForeground(103, notification);
            } else {
                // if not GCM push notification
                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNotifyMgr != null) {
                    mNotifyMgr.notify(103, notification);
                }
            }
        } catch (Exception e) {
            Log.e("SyncDebug", "Exception" , e);
                FoodPlannerUtils.logException(e);
        }

        try {
            FoodPlannerUtils.logMessage(Log.ERROR , "FoodPlanner", "Starting Sync Service");
            FoodPlannerUtils.logMessage(Log.ERROR , "FoodPlanner", "Starting Sync Service For Trigger "+ trigger);
            // ONCREATE and GCM triggers sync immediately without waiting for pending writes. Any
            // other trigger, including null, goes through the settle wait.
            if(trigger != null && (trigger.toUpperCase().contains("ONCREATE") || trigger.toUpperCase().contains("GCM"))) {
                String result = SyncHelper.startSync(FoodPlannerApplication.getInstance(), trigger);
                // SyncHelper signals success with the string OK in any letter case. Any other
                // value, including null, is logged together with the result text and shown as a
                // sync error.
                if ( "OK".equalsIgnoreCase(result)) {
                    showNotification(getResources().getString(R.string.synchronizing_done), mNotifyBuilder);
                } else {


                    FoodPlannerUtils.logException(new IOException("Error Occurred while sync " +result));
                    showNotification( getResources().getString(R.string.synchronizing_error), mNotifyBuilder);
                }

            } else {




                {
                    // Marks the settle wait as active so that startSync drops further requests
                    // until it ends.
                    running = true;
                    // Reset on every run, including when a timer is already active and no new
                    // SettleTask is created.
                    countdown.set(SETTLE_COUNT_DOWN);
                    try {

                        if (!timerActive) {
                            timerActive = true;
                            // to show the status about the data changes in the notifications
                            timer = new Timer();
                            settleTask = new SettleTask();
                            // Ticks once a second on the Timer's own thread, starting immediately.
                            timer.schedule(settleTask, 0, 1000);
                        }
                    } catch (Exception e) {
                        FoodPlannerUtils.logException(e);
                        showNotification(getResources().getString(R.string.sync_title), mNotifyBuilder);
                    }

                    // Example: with no writes, the loop polls about 25 times at 2 s each and ends
                    // after 50 s. A write arriving at 30 s moves the end to 80 s.
                    long lastData = System.currentTimeMillis();

                    // wait until no data change has arrived for the settle period
                    while (lastData + SETTLE_COUNT_DOWN * 1000
                            > System.currentTimeMillis()) {

                        // Blocks for up to 2 s, so the end of the settle period is noticed at most
                        // about 2 s late.
                        DataStore.PendingWrite dataChange = DataStore.pendingWrites.poll(2000,TimeUnit.MILLISECONDS);
                        if (dataChange != null) {
                            if (timerActive) {
                                // Restarts the visible countdown for each write, keeping it in
                                // step with lastData.
                                countdown.set(SETTLE_COUNT_DOWN);
                            }
                            lastData = System.currentTimeMillis();
                            // Writes are applied in queue order, one per poll.
                            DataStore.applyPendingWrite(dataChange);
                        }
                    }

                    // Cleared before the sync itself. A startSync arriving during
                    // SyncHelper.startSync therefore sends a new intent, which IntentService
                    // queues behind this one.
                    running = false;

                    try {
                        // Stops the SettleTask ticks and clears the references. A cancelled Timer
                        // cannot schedule again, so the next run creates a fresh one.
                        timer.cancel();
                        timerActive = false;
                        timer = null;
                        settleTask = null;
                    } catch (Exception e) {
                        Log.e("SyncDebug" , "Exception" , e);
                        FoodPlannerUtils.logException(e);
                    }
                }


                // Switches the notification back to the syncing title, replacing the countdown
                // text.
                showNotification(getResources().getString(R.string.sync_title), mNotifyBuilder);
                Log.e("SyncDebug" , "Synchronizing");
                String result = SyncHelper.startSync(FoodPlannerApplication.getInstance(), trigger);
                Log.e("SyncDebug" , "Synchronized");
                if ("OK".equalsIgnoreCase (result)) {
                    showNotification(getResources().getString(R.string.synchronizing_done), mNotifyBuilder);
                } else {

                    FoodPlannerUtils.logException(new IOException("Error Occurred while sync " +result));
                    showNotification( getResources().getString(R.string.synchronizing_error), mNotifyBuilder);
                }




            }
        } catch (Exception e) {
            // On any failure the timer and both flags are reset so the next startSync is not
            // blocked, and the error is shown in the notification.
            Log.e("SyncDebug", "Exception" , e);
            running = false;
            if (timer != null) {
                timer.cancel();
                timer = null;
                settleTask = null;
            }
            timerActive = false;
            showNotification( getResources().getString(R.string.synchronizing_error), mNotifyBuilder);
            FoodPlannerUtils.logException(e);
        }
        FoodPlannerUtils.logMessage(Log.ERROR , "SyncDebug" , "Finished sync service");
    }

    public static synchronized void setCountdown(long count) {
    }
}
