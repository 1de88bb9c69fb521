package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (not served by any registry): it sends nothing and only
 * writes what the app reports to the log.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + context);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session " + context);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.d(TAG, "error " + errorId + ": " + errorClass + " " + message);
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
