/*
 * Stores a language code under the "language" preference and applies it: wrap returns a new
 * context carrying that locale, while setLanguage saves a new code and updates the given context's
 * resources in place. Both also set the JVM default locale, so getLanguage's fallback follows the
 * last locale applied.
 */
package dk.gartania.madplan.android.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * Keeps the language chosen in the preferences and applies it to a context's configuration.
 */
public class LocaleHelper {

	private static final String LANGUAGE_KEY = "language";

	/** Returns the context with the chosen language applied; unchanged when none was chosen. */
	public static Context wrap(Context context) {
		String language = PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY, null);
		if (language == null) {
			return context;
		}
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		// Copies the current configuration, so only the locale changes and the context's own
		// configuration object is left as it was.
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(locale);
		return context.createConfigurationContext(config);
	}

	public static String getLanguage(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(LANGUAGE_KEY,
				Locale.getDefault().getLanguage());
	}

	public static void setLanguage(Context context, String language) {
		// commit writes synchronously, so a wrap or getLanguage called right after already reads
		// the new code.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, language).commit();
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = new Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
}
