package com.tencent.teg.preference;

/**
 * The app-wide key/value store.
 */
public interface IPreference {

    /** The stored value, or null when absent. */
    String getGlobal(String key);

    void putGlobal(String key, String value);
}
