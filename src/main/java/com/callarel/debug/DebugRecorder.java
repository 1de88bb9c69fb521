package com.callarel.debug;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the debug records (DebugData) by key, such as "UploadPhoto" or "Avatar", for the statistics
 * of DebugActivity.
 */
public class DebugRecorder {
    private static DebugRecorder instance;

    private final Map<String, Set<DebugData>> records = new HashMap<String, Set<DebugData>>();

    public static synchronized DebugRecorder getInstance() {
        if (instance == null) {
            instance = new DebugRecorder();
        }
        return instance;
    }

    /** The records kept under the key, or null when there are none. */
    public synchronized Set<DebugData> getRecords(String key) {
        return records.get(key);
    }
}
