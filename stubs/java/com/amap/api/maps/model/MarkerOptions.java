package com.amap.api.maps.model;

/**
 * Stand-in for the AMap map SDK's marker options (the SDK is not served by any registry).
 */
public class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
