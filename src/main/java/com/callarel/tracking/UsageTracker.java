package com.callarel.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the app's usage events on the device: each event name keeps how often it happened.
 */
public class UsageTracker {
    private static SharedPreferences prefs;

    public static void init(Application app) {
        prefs = app.getSharedPreferences("usage_events", Context.MODE_PRIVATE);
    }

    public static void onEvent(Activity activity, String name) {
        if (prefs != null) {
            prefs.edit().putInt(name, prefs.getInt(name, 0) + 1).apply();
        }
    }
}
