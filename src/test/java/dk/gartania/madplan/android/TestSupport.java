package dk.gartania.madplan.android;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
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
 * the history cleaner's 60 s wait, as a new process would. After each test, end() ends the sync timers
 * that the test's application and activities scheduled, as the end of its process would.
 */
public class TestSupport {

	/** The running test's application and the activities it made: each may hold a sync timer. */
	private static final List<Object> timerOwners = new ArrayList<>();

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
			for (Thread t : threadsRunning(FoodPlannerApplication.class.getName() + "$HistoryCleanTask")) {
				t.interrupt();
			}
			Application app = RuntimeEnvironment.getApplication();
			if (!timerOwners.contains(app)) {
				timerOwners.clear();
				timerOwners.add(app);
				app.registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
						TestSupport.class.getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class},
						(proxy, method, args) -> {
							if (method.getName().equals("onActivityCreated")) {
								timerOwners.add(args[0]);
							}
							return null;
						}));
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Cancels the sync timers of the test's activities and application, and lets a sync that one of
	 * them already started finish, so that nothing it scheduled fires, or reports, in the next test.
	 * Each test class calls it after each test, before its stand-in server stops.
	 */
	public static void end() {
		try {
			cancelSyncTimers();
			long end = System.currentTimeMillis() + 10000;
			while (timerTaskRuns()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("a sync timer's task does not end");
				}
				Thread.sleep(50);
			}
			// A sync that was asked for while it ran schedules itself again at its end.
			cancelSyncTimers();
		} catch (IllegalAccessException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Activities first, as their timers ask the application for a sync. */
	private static void cancelSyncTimers() throws IllegalAccessException {
		for (int i = timerOwners.size() - 1; i >= 0; i--) {
			Object owner = timerOwners.get(i);
			for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (f.getName().equals("syncTimer")) {
						f.setAccessible(true);
						Timer timer = (Timer) f.get(owner);
						if (timer != null) {
							timer.cancel();
						}
					}
				}
			}
		}
	}

	private static boolean timerTaskRuns() {
		for (Thread t : threadsRunning("dk.gartania.")) {
			if (t.getClass().getName().equals("java.util.TimerThread")) {
				return true;
			}
		}
		return false;
	}

	/** The threads whose stack passes through a class whose name starts with the prefix. */
	private static List<Thread> threadsRunning(String classPrefix) {
		List<Thread> found = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement e : t.getValue()) {
				if (e.getClassName().startsWith(classPrefix)) {
					found.add(t.getKey());
					break;
				}
			}
		}
		return found;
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
