package com.callarel.vida.media;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.VidaApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the current location through the AMap location providers and
 * notifies registered {@code LocationCallback}s whenever a better location
 * arrives.
 */
public class LocationTracker {
	/**
	 * Created lazily by getAmapManager; read it through that getter.
	 */
	private LocationManagerProxy amapManager;
	private Location lastLocation = null;

	private Context context;

	private Handler handler = new Handler();
	private Map<String, ProviderListener> providerListeners = new java.util.HashMap<String, ProviderListener>();
	private List<LocationCallback> callbacks = new ArrayList<LocationCallback>();

	/**
	 * Returns false, so it is dropped after the first accepted location; it only serves to start
	 * updates.
	 */
	private static LocationCallback noopListener = new LocationCallback() {
		@Override
		public boolean accept(Location location) {
			return false;
		}
	};

	private static Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			VidaApp.getLocationTracker().stopLocating();
		}
	};

	public LocationTracker(Context context) {
		this.context = context;
	}

	public Location refreshLocation() {
		DebugLogger.logDebug(LocationTracker.class, "refresh");
		return requestLocation(noopListener);
	}

	public Location requestLocation(LocationCallback listener) {
		// A null listener becomes noopListener, so updates still start unless noopListener is
		// already registered.
		addCallback(listener != null ? listener : noopListener);
		return getLastLocation();
	}

	private LocationManagerProxy getAmapManager() {
		if (amapManager == null) {
			amapManager = LocationManagerProxy.getInstance(context);
		}

		return amapManager;
	}

	/**
	 * @return Current location.
	 */
	public Location getLastLocation() {
		DebugLogger.logDebug(LocationTracker.class, "get last location " + lastLocation);
		return lastLocation;
	}

	public void setLastLocation(Location loc) {
		this.lastLocation = loc;
	}

	/**
	 * Adds a location callback and starts location updates if it was not
	 * registered yet.
	 * 
	 * @return False if the callback is null.
	 */
	public synchronized boolean addCallback(LocationCallback listener) {
		if (listener == null) {
			return false;
		}

		// A callback already in the list is not added again and does not restart updates.
		if (!callbacks.contains(listener)) {
			callbacks.add(listener);
			startUpdates();
		}

		return true;
	}

	public void stopLocating() {
		stopUpdates();
	}

	/**
	 * @return True if a system or AMap location provider is enabled.
	 */
	public boolean isLocationEnabled() {
		return isSystemProviderEnabled() || isAmapLbsEnabled();
	}

	private boolean isSystemProviderEnabled() {
		LocationManager systemManager = (LocationManager)VidaApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		return systemManager != null && (systemManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || systemManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private boolean isAmapLbsEnabled() {
		LocationManagerProxy locationManager = getAmapManager();
		return locationManager != null ? locationManager.isProviderEnabled("lbs") : false;
	}

	/**
	 * Registers the provider listeners and schedules stopping the updates.
	 */
	private void startUpdates() {
		if (context != null) {
			registerProviders();
			DebugLogger.logDebug(LocationTracker.class, "start location update");
		}

		if (handler != null) {
			// schedule stop
			handler.removeCallbacks(stopRunnable);
			handler.postDelayed(stopRunnable, DateUtils.MINUTE_IN_MILLIS);
		}
	}

	private void registerProviders() {
		LocationManagerProxy amapManager = getAmapManager();

		if (amapManager != null) {
			try {
				// The last known fix is pushed first so callers can get a location before any
				// update arrives; errors here are ignored.
				onLocationUpdate("gaode.amap", amapManager.getLastKnownLocation("lbs"));
			} catch (Exception e) {}
			if (amapManager.isProviderEnabled("lbs")) {
				try {
					// Removing first keeps the cached listener from being registered twice for the
					// same provider.
					amapManager.removeUpdates(getProviderListener("gaode.amap"));
					// Updates at most every 60000 ms or after 1000 m of movement.
					amapManager.requestLocationUpdates("lbs", 60000, 1000, getProviderListener("gaode.amap"));
				} catch (Exception e) {
					DebugLogger.logWarningException(LocationTracker.class, "register gaode network failed", e);
				}
			}

			try {
				onLocationUpdate("gaode.network", amapManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
			} catch (Exception e) {}
			if (amapManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				try {
					amapManager.removeUpdates(getProviderListener("gaode.network"));
					amapManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 1000, getProviderListener("gaode.network"));
				} catch (Exception e) {
					DebugLogger.logWarningException(LocationTracker.class, "register gaode network failed", e);
				}
			}

			try {
				onLocationUpdate("gaode.gps", amapManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
			} catch (Exception e) {}
			if (amapManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				try {
					amapManager.removeUpdates(getProviderListener("gaode.gps"));
					amapManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60000, 1000, getProviderListener("gaode.gps"));
				} catch (Exception e) {
					DebugLogger.logWarningException(LocationTracker.class, "register gaode network failed", e);
				}
			}
		}
	}

	/**
	 * Unregisters the provider listeners.
	 */
	private void stopUpdates() {
		if (context != null) {
			unregisterProviders();
			DebugLogger.logDebug(LocationTracker.class, "stop location update");
		}
	}

	private void unregisterProviders() {
		LocationManagerProxy amapManager = getAmapManager();
		if (amapManager != null) {
			amapManager.removeUpdates(getProviderListener("gaode.amap"));
			amapManager.removeUpdates(getProviderListener("gaode.gps"));
			amapManager.removeUpdates(getProviderListener("gaode.network"));
		}
	}

	/**
	 * Called when a provider delivers a location update.
	 */
	public synchronized void onLocationUpdate(String provider, Location location) {
		// location is checked separately because isBetterLocation returns true for null when no
		// location is stored yet.
		if (isBetterLocation(provider, location) && location != null) {
			lastLocation = location;
			DebugLogger.logDebug(LocationTracker.class, "update location " + provider + location);
			// Iterating backwards lets callbacks be removed without skipping the next one.
			for (int i = callbacks.size() - 1; i >= 0; i--) {
				LocationCallback listener = callbacks.get(i);
				if (!listener.accept(lastLocation)) {
					callbacks.remove(listener);
				}
			}
		} else {
			DebugLogger.logDebug(LocationTracker.class, "fail location " + provider + location);
		}
	}

	private boolean equalsNullable(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Newer fixes win first, then more accurate ones. A fix 90 s newer always wins; one 90 s older
	 * always loses, whatever its accuracy.
	 */
	private boolean isBetterLocation(String provider, Location location) {
		if (getLastLocation() == null) {
			// A new location is always better than no location
			return true;
		}

		if (location == null) {
			return false;
		}

		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - getLastLocation().getTime();
		boolean isSignificantlyNewer = timeDelta > DateUtils.MINUTE_IN_MILLIS;
		boolean isSignificantlyOlder = timeDelta < -DateUtils.MINUTE_IN_MILLIS;
		boolean isNewer = timeDelta > 0;

		// If it's been more than a minute since the current location, use
		// the new location
		if (isSignificantlyNewer) {
			return true;
			// If the new location is more than a minute older, it must be
			// worse
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Check whether the new location fix is more or less accurate
		int accuracyDelta = (int) (location.getAccuracy() - getLastLocation().getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		// Check if the old and new location are from the same provider
		boolean isFromSameProvider = equalsNullable(location.getProvider(), lastLocation.getProvider());

		// Determine location quality using a combination of timeliness and
		// accuracy
		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}

		return false;
	}

	public interface LocationCallback {
		/**
		 * Called when location is available.
		 * 
		 * @return True if should keep listening. Otherwise, remove the listener
		 *         and never receives location update again.
		 */
		boolean accept(Location loc);
	}

	/**
	 * One listener per name, so removeUpdates receives the same instance that was registered.
	 */
	private ProviderListener getProviderListener(String providerName) {
		if (providerListeners.containsKey(providerName)) {
			return providerListeners.get(providerName);
		} else {
			ProviderListener listener = new ProviderListener(providerName);
			providerListeners.put(providerName, listener);
			return listener;
		}
	}

	/**
	 * Serves both system and AMap callbacks; each update goes to VidaApp.getLocationTracker()
	 * tagged with the name given here.
	 */
	private static class ProviderListener implements LocationListener, AMapLocationListener {
		public final String providerName;

		public ProviderListener(String providerName) {
			this.providerName = providerName;
		}

		@Override
		public void onLocationChanged(Location location) {
			DebugLogger.logDebug(LocationTracker.class, "receive google location " + providerName + location);
			VidaApp.getLocationTracker().onLocationUpdate(providerName, location);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onLocationChanged(AMapLocation location) {
			DebugLogger.logDebug(LocationTracker.class, "receive gaode location " + providerName + location);
			VidaApp.getLocationTracker().onLocationUpdate(providerName, location);
		}
	}
}
