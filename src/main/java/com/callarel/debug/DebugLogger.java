/*
 * Static helpers that write log lines to logcat and report problems and usage to Flurry, ACRA and
 * UsageTracker. Most logcat output depends on DeviceInfo.debugMode, while the external reporting
 * calls run whatever that flag holds, so exceptions and events are still reported when it is off.
 */
package com.callarel.debug;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Debug;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.callarel.app.DeviceInfo;
import com.callarel.tracking.UsageTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.acra.ErrorReporter;

public class DebugLogger {
    
    public static void logMemory(String info){
        if (DeviceInfo.debugMode) {
            Log.d("memory", String.format("%s: Native Allocated - %.2fM", info, Debug.getNativeHeapAllocatedSize()/(1024.0f*1024.0f)));
        }
    }
    
    public static void logTest(String msg) {
    	if (DeviceInfo.debugMode) {
    		Log.d("test", msg);
    	}
    }

    /**
     * Info and warning lines are written whatever the debug mode, and the message always passes
     * through String.format, so a literal percent sign must be written as %%.
     */
    public static void logInfo(Class<?> cls, Object msg, Object... args) {
        Log.i(cls.getSimpleName(), String.format(msg.toString(), args));
    }

    public static void logWarning(Class<?> cls, Object msg, Object... args) {
        Log.w(cls.getSimpleName(), String.format(msg.toString(), args));
    }

    /**
     * The exception goes to Flurry with its message and simple class name under the label warn;
     * the other exception helpers use debug, error and high.
     */
    public static void logWarningException(Class<?> cls, Object msg, Throwable throwable) {
        Log.w(cls.getSimpleName(), msg.toString(), throwable);
        FlurryAgent.onError("warn", throwable.getMessage(),
                throwable.getClass().getSimpleName());
    }

    public static void logDebug(Class<?> cls, Object msg, Object... args) {
        if (DeviceInfo.debugMode) {
            // With no arguments the message is printed as is, so percent signs in it need no
            // escaping.
            if (args.length > 0) {
                Log.d(cls.getSimpleName(), String.format(msg.toString(), args));
            } else {
                Log.d(cls.getSimpleName(), msg.toString());
            }
        }
    }

    public static void logDebugException(Class<?> cls, Object msg, Throwable throwable) {
        if (DeviceInfo.debugMode) {
            Log.d(cls.getSimpleName(), msg.toString(), throwable);
        }
        FlurryAgent.onError("debug", throwable.getMessage(),
                throwable.getClass().getSimpleName());
    }

    public static void logError(Class<?> cls, Object msg, Throwable throwable) {
        if (DeviceInfo.debugMode) {
            Log.e(cls.getSimpleName(), msg.toString(), throwable);
        }
        // Errors also go to ACRA as a silent report, which does not stop the app.
        ErrorReporter.getInstance().handleSilentException(throwable);
        FlurryAgent.onError("error", throwable.getMessage(),
                throwable.getClass().getSimpleName());
    }

    /**
     * Unlike logError, this writes the logcat line even when debug mode is off.
     */
    public static void logHighPriority(Class<?> cls, Object msg, Throwable throwable) {
        Log.d(cls.getSimpleName(), msg.toString(), throwable);
        ErrorReporter.getInstance().handleSilentException(throwable);
        FlurryAgent.onError("high", throwable.getMessage(),
                throwable.getClass().getSimpleName());
    }

    public static void trackAppStart(Application app) {
        if (DeviceInfo.debugMode) {
            Log.d("Tracking", "start application");
        }
        UsageTracker.init(app);
    }

    /**
     * startSession and endSession open and close a Flurry session for the given context, so each
     * start should be matched by an end.
     */
    public static void startSession(Context context) {
        if (DeviceInfo.debugMode) {
            Log.d("Tracking", "start session");
        }
        FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }

    public static void endSession(Context context) {
        if (DeviceInfo.debugMode) {
            Log.d("Tracking", "end session");
        }
        FlurryAgent.onEndSession(context);
    }

    public static void trackEvent(Activity context, String name) {
        if (DeviceInfo.debugMode) {
            Log.d("Tracking", String.format("track event %s", name));
        }
        UsageTracker.onEvent(context, name);
        // The Flurry event name gets the razor_ prefix, while UsageTracker receives the bare name.
        FlurryAgent.logEvent("razor_" + name);
    }

    public static void trackEventWithParams(String eventName, String... params) {
        // Params alternate keys and values; an odd count drops the whole event. A repeated key
        // keeps its last value, e.g. (a, 1, a, 2) sends a=2.
        if (params.length % 2 == 0) {
            Map<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < params.length; i += 2) {
                map.put(params[i], params[i + 1]);
            }

            if (DeviceInfo.debugMode) {
                StringBuilder buffer = new StringBuilder();
                for (Entry<String, String> item : map.entrySet()) {
                    buffer.append(item.getKey()).append(": ").append(item.getValue()).append(", ");
                }
                Log.d("Flurry",
                        String.format("track event %s with params %s", eventName, buffer));
            }

            FlurryAgent.logEvent(eventName, map);
        }
    }

}
