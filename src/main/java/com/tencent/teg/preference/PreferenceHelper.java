/*
 * Keeps one shared instance bound to an application context and stores string values in a private
 * preferences file. Gets return null for absent keys, and puts are applied asynchronously.
 */
package com.tencent.teg.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app-wide key/value store, kept in the application's SharedPreferences.
 */
public final class PreferenceHelper implements IPreference {
    private static final String PREFERENCE_NAME = "teg_network";

    private static PreferenceHelper instance;

    private final Context context;

    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Throws for a null context.
     */
    public static synchronized PreferenceHelper getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Compares by identity: a different application context replaces the instance, so later
        // callers get one backed by the new context.
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceHelper(appContext);
        }
        return instance;
    }

    public String get(String key) {
        return getGlobal(key);
    }

    @Override
    public String getGlobal(String key) {
        // The null default is what makes an absent key read as null.
        return preferences.getString(key, null);
    }

    @Override
    public void putGlobal(String key, String value) {
        // apply makes the value visible to later reads at once and writes it to disk in the
        // background.
        preferences.edit().putString(key, value).apply();
    }
}
