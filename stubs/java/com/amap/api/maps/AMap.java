package com.amap.api.maps;

import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap map (the SDK is not served by any registry): it draws nothing, and keeps
 * the markers added and the bounds the camera was last moved to.
 */
public class AMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private LatLngBounds cameraBounds;

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraBounds = update.bounds;
    }
}
