/*
 * Wraps one private SharedPreferences file, named from the app id plus "local_preferences", with
 * typed getters and setters. Each setter applies its change at once through one shared editor, and
 * missing int and float keys read as 0.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

public class SharedPreferencesUtil {
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    public SharedPreferencesUtil(Context mContext) {
        prefs = mContext.getSharedPreferences(Util.getAppId(mContext) + "local_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * apply updates the in-memory values immediately and writes to disk in the background, so a
     * following get already sees the new value.
     */
    public void putBoolean(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    public Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putFloat(String key, float value) {
        editor.putFloat(key, value);
        editor.apply();
    }

    public float getFloat(String key) {
        return prefs.getFloat(key, 0);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.apply();
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Reads and then writes, and a missing key counts as 0, so the first call stores 1.
     */
    public void increaseKey(String key) {
        int i = getInt(key);
        putInt(key, i + 1);
    }
}
