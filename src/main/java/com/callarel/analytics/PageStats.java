package com.callarel.analytics;

import android.app.Activity;
import android.os.SystemClock;

import com.callarel.debug.DebugLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Page statistics: the time each page stays on screen, from onPageStart to onPageEnd, is reported
 * as a "page" event.
 */
public class PageStats {
    private static final Map<Activity, Long> startTimes = new HashMap<Activity, Long>();

    public static synchronized void onPageStart(Activity activity) {
        startTimes.put(activity, SystemClock.elapsedRealtime());
    }

    public static synchronized void onPageEnd(Activity activity) {
        Long start = startTimes.remove(activity);
        if (start != null) {
            DebugLogger.trackEventWithParams("page", "name", activity.getClass().getSimpleName(),
                    "duration", String.valueOf(SystemClock.elapsedRealtime() - start));
        }
    }
}
