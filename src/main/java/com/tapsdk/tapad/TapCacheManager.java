/*
 * Lazily created singleton over the app's private SharedPreferences file tapad_cache. initialize
 * must run before putString, because preferences stays null until then. It uses the application
 * context so that no Activity is held. putString writes through apply(), which updates memory at
 * once and saves to disk in the background.
 */
package com.tapsdk.tapad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 缓存管理：PERSISTENT values live in the app's private SharedPreferences.
 */
public final class TapCacheManager {

    public static volatile TapCacheManager instance;

    public volatile boolean initialized = false;
    public SharedPreferences preferences;

    public static TapCacheManager getInstance() {
        if (instance == null) {
            synchronized (TapCacheManager.class) {
                if (instance == null) {
                    instance = new TapCacheManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("tapad_cache", Context.MODE_PRIVATE);
        // Set only after preferences is assigned; because the flag is volatile, a thread that sees
        // true also sees the preferences.
        initialized = true;
    }

    public void putString(String key, String value, CacheScope scope) {
        preferences.edit().putString(key, value).apply();
    }
}
