/*
 * Runs countdown timers stored in the private "timers" preferences, each keyed by recipe id and
 * title with its end time in milliseconds. startTimer writes an entry and starts the service.
 * onHandleIntent then polls every entry about once a second on the IntentService worker thread: it
 * broadcasts the remaining time and posts a notification, and once the end time passes it posts a
 * Done notification and removes the entry. TimerActivity reads the static running flag and
 * remainingText. onDestroy clears running and wipes every timer if the loop had not finished.
 */
package dk.gartania.madplan.android;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.text.NumberFormat;

public class TimerService extends IntentService {

	private static volatile boolean running = false;

	// Timers are stored as "<recipeId>:<title>" -> end time in milliseconds
	public static void startTimer(Context c, long recipeId, String title,
			int seconds) {
		if ((title == null) || (title.length() == 0)) {
			title = "Time";
		}
		// A second timer with the same recipe id and title replaces the stored end time instead of
		// adding another entry. seconds * 1000 is int arithmetic done before the long addition, so
		// it wraps above 2147483 seconds.
		c.getSharedPreferences("timers", Context.MODE_PRIVATE)
				.edit()
				.putLong(recipeId + ":" + title,
						System.currentTimeMillis() + seconds * 1000).commit();
		Intent i = new Intent(c, TimerService.class);
		c.startService(i);
		FoodPlannerUtils.showToast(c, "Timer " + title + " started.",
				Toast.LENGTH_LONG);
	}

	private static NumberFormat timeFormat = NumberFormat.getIntegerInstance();
	private static String remainingText;

	static {
		timeFormat.setMinimumIntegerDigits(2);
	}

	public TimerService() {
		super("Timer service");
	}

	public static String getRemainingText() {
		return remainingText;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Splits whole seconds into h:mm:ss and drops the hour part when it is zero. For example, 3725
	 * gives 1:02:05 and 65 gives 01:05, with timeFormat padding minutes and seconds to two digits.
	 */
	private static final String formatTime(final int s) {
		final int seconds = s % 60;
		final int minutes = s / 60 % 60;
		final int hours = s / 3600;

		if (hours > 0) {
			return hours + ":" + timeFormat.format(minutes) + ":"
					+ timeFormat.format(seconds);
		}
		return timeFormat.format(minutes) + ":" + timeFormat.format(seconds);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Takes the same class lock as the loop's per-key block, so a stop cannot fall between
		// that block's running check and its notification.
		synchronized (TimerService.class) {
			if (running) {
				running = false;
				System.out.println("Stopped");
				// stopped before the timers ran out (cancelled): drop them
				getSharedPreferences("timers", MODE_PRIVATE).edit().clear().commit();

				NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				m.cancel(0);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		SharedPreferences prefs = this.getSharedPreferences("timers",
				MODE_PRIVATE);
		long[] vibrationPattern = { 500, 500 };

		// Keys are re-read on every pass, so timers added while the loop runs are picked up. The
		// loop ends when every key has been removed or the service is stopped.
		running = true;
		while (running && prefs.getAll().keySet().size() > 0) {
			for (String key : prefs.getAll().keySet()) {
				String tmp[] = key.split(":", 2);
				// Only the first ':' separates the recipe id from the title, so a title may contain
				// ':'. An entry without ':' is dropped without a notification.
				if (tmp.length != 2) {
					prefs.edit().remove(key).commit();
					continue;
				}
				long recipeId = Long.parseLong(tmp[0]);
				Recipe recipe = DataStore.getRecipeById(recipeId);
				// A timer whose recipe is not found is skipped on this pass but not removed.
				if (recipe == null) {
					continue;
				}
				if (recipe.getTitle() == null) {
					recipe.setTitle("Unnamed");
				}
				String title = tmp[1];
				long target = prefs.getLong(key, 0);
				long remaining = target - System.currentTimeMillis();
				synchronized (TimerService.class) {
					if (!running) {
						break;
					}
					if (remaining > 0) {
						// The division truncates, so 1999 ms left shows as 00:01. With several
						// timers, each key in turn overwrites remainingText and sends its own
						// broadcast.
						remainingText = formatTime((int) (remaining / 1000));
						sendBroadcast(new Intent("dk.gartania.madplan.android.COUNTDOWN")
								.putExtra("remaining", remainingText).putExtra("title", title));
						Intent i = new Intent(getBaseContext(),
								RecipeActivity2.class);
						i.putExtra("recipeid", recipeId);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						FoodPlannerUtils.showNotification(getApplicationContext(),
								recipe.getTitle(), title + ": " + remainingText, i,
								0, null, vibrationPattern, R.drawable.ic_action_alarm);
					} else {
						Intent i = new Intent(getBaseContext(),
								RecipeActivity2.class);
						i.putExtra("recipeid", recipeId);
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						FoodPlannerUtils.showNotification(getApplicationContext(),
								recipe.getTitle(), title + ": Done", i, 0, null,
								vibrationPattern, R.drawable.ic_action_alarm);
						prefs.edit().remove(key).commit();
					}
				}
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Cleared on normal exit, so onDestroy, which runs next, leaves the stored timers alone.
		running = false;
	}
}
