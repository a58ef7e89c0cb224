package dk.gartania.madplan.android;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import dk.gartania.madplan.android.data.DataStore;

/**
 * Robolectric keeps static fields between tests, while each test gets a new application and data
 * folder: this drops DataStore's caches and the open database handle, as a new process would.
 */
public class TestSupport {

	public static void reset() {
		try {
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
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
