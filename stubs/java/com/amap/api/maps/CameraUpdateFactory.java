package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/**
 * Stand-in for the AMap camera update factory (the SDK is not served by any registry).
 */
public class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
