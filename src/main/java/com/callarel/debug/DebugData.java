/*
 * Holds one recorded measurement: named values, an elapsed time and a cache hit flag.
 */
package com.callarel.debug;

import java.util.Map;

public class DebugData {
    private Map<String, Object> values;
    private long elapsedTime;
    private boolean cacheHit;

    public long getElapsedTime(){
        return elapsedTime;
    }
    
    public boolean isCacheHit(){
        return cacheHit;
    }
    
    public long getLongValue(String key){
        Object val = values.get(key);
        // A missing key gives 0; a value that is present must be a Long.
        return val != null ? (Long)val : 0;
    }
    
    /**
     * Counts in powers of 1000: 1,500 prints 1.50 KB and 2,500,000 prints 2.50 MB.
     */
    public static String formatSize(float size) {
        if (size > 1000 * 1000) {
            return String.format("%.2f MB", (size / 1000.0 / 1000.0));
        } else if (size > 1000) {
            return String.format("%.2f KB", (size / 1000.0));
        } else {
            return String.format("%.0f B", (size));
        }
    }
}
