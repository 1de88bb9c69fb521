package com.amap.api.maps;

/**
 * Stand-in for the AMap map's UI settings (the SDK is not served by any registry): it only keeps
 * the flag, as the stand-in map draws no controls.
 */
public class UiSettings {
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
