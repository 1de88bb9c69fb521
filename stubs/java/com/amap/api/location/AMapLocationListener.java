package com.amap.api.location;

import android.location.LocationListener;

/**
 * Stand-in for the AMap location SDK's listener (the SDK is not served by any registry).
 */
public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
