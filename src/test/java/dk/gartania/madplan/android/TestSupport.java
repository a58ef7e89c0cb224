package dk.gartania.madplan.android;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import android.content.Context;
import android.os.AsyncTask;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric keeps static fields and background threads between tests, while each test gets a new
 * application and data folder: this drops DataStore's caches and the open database handle, and ends
 * the history cleaner's 60 s wait, as a new process would.
 */
public class TestSupport {

	public static void reset() {
		try {
			// What the application's start queued on AsyncTask's serial executor (LastUsedTask reads
			// the recipes) runs to its end first, not under the closing database handle.
			FutureTask<Void> queued = new FutureTask<>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(queued);
			try {
				queued.get(10, TimeUnit.SECONDS);
			} catch (ExecutionException | InterruptedException | TimeoutException e) {
				throw new AssertionError("AsyncTask's serial executor is stuck", e);
			}
			for (Field f : DataStore.class.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				if (value instanceof Collection && f.getName().equals("pendingWrites")) {
					((Collection<?>) value).clear();
				} else if (value instanceof Collection || value instanceof Map) {
					f.set(null, null);
				}
			}
			if (FoodPlannerApplication.database != null) {
				FoodPlannerApplication.database.close();
			}
			FoodPlannerApplication.database = null;
			// Each test's application starts a history cleaner that sleeps 60 s on AsyncTask's pool;
			// ended here, as with the old process, so the sleepers don't fill the pool.
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				for (StackTraceElement e : t.getValue()) {
					if (e.getClassName().endsWith("FoodPlannerApplication$HistoryCleanTask")) {
						t.getKey().interrupt();
						break;
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Points the server setting at the stand-in server. */
	public static void useServer(StandInServer server) {
		RuntimeEnvironment.getApplication().getSharedPreferences(FoodPlannerUtils.SERVER_PREFS, Context.MODE_PRIVATE)
				.edit().putString("server_url", server.getUrl()).commit();
	}

	/** Runs the main looper until the condition holds; fails after 10 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
