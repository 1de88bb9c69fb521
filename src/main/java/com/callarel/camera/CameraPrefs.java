/*
 * Static access to one SharedPreferences file that holds camera settings: burst shooting, which
 * camera to use, the last chosen filter, the guide flag, seen filter ids and per-camera
 * configuration. The file is opened on first use and cached in a static field, and every setter
 * commits synchronously. loadCameraConfig starts from a built-in CameraTransform preset and
 * overlays any values stored under keys that include the camera id.
 */
package com.callarel.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;

import com.callarel.app.DeviceInfo;
import com.callarel.vida.VidaApp;

public class CameraPrefs {

    /**
     * Cached by sharedPrefs on its first call and reused after that.
     */
    private static SharedPreferences prefs;
    /**
     * -1 means the value has not yet been read from storage; setLastFilter replaces it with the
     * stored value.
     */
    private static int lastFilterIndex = -1;

    @SuppressLint({"WorldReadableFiles", "WorldWriteableFiles"})
    public static SharedPreferences sharedPrefs() {
        if (prefs == null) {
            // MODE_MULTI_PROCESS makes the platform reload the file when another process has
            // changed it.
            prefs = VidaApp.getInstance().getSharedPreferences("com.callarel.camera",
                    Context.MODE_MULTI_PROCESS);
        }
        return prefs;
    }

    public static void clearPrefs() {
        SharedPreferences.Editor edit = sharedPrefs().edit();
        edit.clear().commit();
    }

    public static void setBurstShoot(boolean result) {
        SharedPreferences.Editor edit = sharedPrefs().edit();
        edit.putBoolean("isBurstShoot", result).commit();
    }

    public static boolean isBurstShoot() {
        return sharedPrefs().getBoolean("isBurstShoot", false);
    }

    public static void setVidaCamera(boolean result) {
        SharedPreferences.Editor edit = sharedPrefs().edit();
        edit.putBoolean("isVidaCamera", result).commit();
    }

    public static boolean isVidaCamera() {
        return sharedPrefs().getBoolean("isVidaCamera", true);
    }

    public static void setLastFilter(int index) {
        lastFilterIndex = index;
        SharedPreferences.Editor ed = sharedPrefs().edit();
        ed.putInt("lastcamerafilter", lastFilterIndex);
        ed.commit();
    }

    public static int getLastFilter() {
        // Only the first call reads storage, falling back to filter 0; a stored value of -1 would
        // be read again on each call.
        if (lastFilterIndex == -1) {
            lastFilterIndex = sharedPrefs().getInt("lastcamerafilter", 0);
        }
        return lastFilterIndex;
    }

    public static CameraTransform loadCameraConfig(int cameraId, final Camera.CameraInfo info) {
        CameraTransform transform;
        // One device model gets preset 2 and all others get preset 0; the overrides below are
        // written to the object returned by copy().
        if (DeviceInfo.model.toLowerCase().equals("htc a810e")) {
            transform = CameraTransform.select(2,
                    cameraId, info).copy();
        }else {
            transform = CameraTransform.select(0,
                    cameraId, info).copy();
        }
        transform.cameraId = cameraId;
        // Keys follow camera_configure_<id>_<field>, e.g. camera_configure_1_resolution for camera
        // 1, and a missing key keeps the preset's value.
        transform.previewMap = sharedPrefs().getInt("camera_configure_" + cameraId + "_previewmap",
                transform.previewMap);
        transform.pictureMap = sharedPrefs().getInt("camera_configure_" + cameraId + "_picturemap",
                transform.pictureMap);
        transform.sizeIndex = sharedPrefs().getInt("camera_configure_" + cameraId + "_resolution",
                transform.sizeIndex);
        return transform;
    }

    public static void setShouldShowGuide(boolean result) {
        final SharedPreferences.Editor ed = sharedPrefs().edit();
        ed.putBoolean("camera_configure_guide", result);
        ed.commit();
    }

    public static boolean shouldShowGuide() {
        return sharedPrefs().getBoolean("camera_configure_guide", true);
    }

    public static void setSeenFilterIds(String val) {
        final SharedPreferences.Editor ed = sharedPrefs().edit();
        ed.putString("camera_activity_filters", val);
        ed.commit();
    }

    public static String getSeenFilterIds() {
        return sharedPrefs().getString("camera_activity_filters", "");
    }

}
