/*
 * Wraps one private SharedPreferences file behind a static singleton, and each put or remove
 * commits before it returns.
 */
package weldefen.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preference file. instance(Context) must run once before instance().
 */
public class PreferenceUtils {

	private static final String NAME = "weldefen";

	private static PreferenceUtils instance;

	private SharedPreferences preferences;

	private PreferenceUtils(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static PreferenceUtils instance(Context context) {
		// Each call replaces the singleton with a new wrapper; using the application context keeps
		// an activity from being held by the static field.
		instance = new PreferenceUtils(context.getApplicationContext());
		return instance;
	}

	public static PreferenceUtils instance() {
		// Null until instance(Context) has run at least once.
		return instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		// commit writes on the calling thread and blocks until the change is stored.
		preferences.edit().putBoolean(key, value).commit();
	}

	public float getFloat(String key, float defValue) {
		return preferences.getFloat(key, defValue);
	}

	public void putFloat(String key, float value) {
		preferences.edit().putFloat(key, value).commit();
	}

	public String getString(String key) {
		// Null when the key is absent.
		return preferences.getString(key, null);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}
}
