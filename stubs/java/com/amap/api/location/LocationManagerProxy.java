/*
 * Passes AMap location calls on to the system LocationManager, which a synchronized singleton
 * looks up once. Each AMap listener gets one forwarding LocationListener, kept in a map so a
 * repeated request reuses it and removeUpdates can unregister it. Fixes arrive on the main looper,
 * wrapped as AMapLocation.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the AMap location SDK's manager (the SDK is not served by any registry): it hands
 * every call on to android.location.LocationManager. AMap's own "lbs" provider is the system's
 * network provider.
 */
public class LocationManagerProxy {
    private static final String LBS = "lbs";
    private static LocationManagerProxy instance;

    private final LocationManager manager;
    private final Map<AMapLocationListener, LocationListener> forwarders = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy(context);
        }
        return instance;
    }

    private static String system(String provider) {
        return LBS.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
    }

    public boolean isProviderEnabled(String provider) {
        return manager.isProviderEnabled(system(provider));
    }

    public AMapLocation getLastKnownLocation(String provider) {
        Location location = manager.getLastKnownLocation(system(provider));
        return location == null ? null : new AMapLocation(location);
    }

    public synchronized void requestLocationUpdates(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
        LocationListener forwarder = forwarders.get(listener);
        if (forwarder == null) {
            forwarder = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(new AMapLocation(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            forwarders.put(listener, forwarder);
        }
        manager.requestLocationUpdates(system(provider), minTime, minDistance, forwarder, Looper.getMainLooper());
    }

    public synchronized void removeUpdates(AMapLocationListener listener) {
        LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            manager.removeUpdates(forwarder);
        }
    }
}
