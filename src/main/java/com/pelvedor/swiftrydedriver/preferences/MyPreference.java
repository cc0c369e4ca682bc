/*
 * Wraps one SharedPreferences file with typed save and read pairs. Each save uses a fresh editor
 * and apply(), which updates the in-memory copy at once and writes to disk in the background, so a
 * read right after a save already sees the new value. Reading a key through a getter of the wrong
 * type throws ClassCastException, so each key has to be saved and read with the same pair.
 */
package com.pelvedor.swiftrydedriver.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's key/value settings (user id, auth token, push token, trip flags,
 * volume, access options) in one private SharedPreferences file.
 */
public class MyPreference {

    private static final String PREFERENCE_NAME = "swiftryde_driver_preferences";

    private final SharedPreferences preferences;

    public MyPreference(Context context) {
        preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void saveStringInPrefrence(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The default comes back only when the key is absent, not when it holds an empty string.
     */
    public String getStringPrefrence(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void saveIntegerInPrefrence(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getIntegerPrefrence(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /**
     * Stores a long, to be read back with getLongPrefrence.
     */
    public void saveIntegerLongPrefrence(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLongPrefrence(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void saveBooleanFlagInPrefrence(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanFlagPrefrence(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Removes the key, whatever type its value has.
     */
    public void clearStringData(String key) {
        preferences.edit().remove(key).apply();
    }
}
