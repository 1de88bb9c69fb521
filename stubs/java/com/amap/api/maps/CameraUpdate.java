package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;

/**
 * Stand-in for an AMap camera move (the SDK is not served by any registry): the bounds to show
 * and the padding around them in pixels.
 */
public class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
