package com.amap.api.search.core;

/**
 * Stand-in for the AMap search SDK's error (the SDK is not served by any registry).
 */
public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
