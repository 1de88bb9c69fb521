/*
 * Wraps a private preferences file for notification count, upload mode, version prompts, camera
 * bar and debug flags. The file is opened lazily on first use. Each setter commits synchronously.
 * The minimum-version setter also writes the crash reporter's own preferences.
 */
package com.callarel.vida;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.callarel.app.DeviceInfo;

import org.acra.ACRA;

public class NormalPrefs {

    private static SharedPreferences prefs = null;

    /**
     * The first call opens the file through the application instance, so it needs VidaApp created.
     * Later calls reuse the cached SharedPreferences.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = VidaApp.getInstance().getSharedPreferences("com.callarel.vida.pref.normal", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static void setNotifyCount(int count) {
        Editor editor = getPrefs().edit();
        editor.putInt("pref.normal.notify", count).commit();
    }

    public static void setUploadMode(boolean enabled) {
        Editor editor = getPrefs().edit();
        editor.putBoolean("pref.normal.uploadmode", enabled).commit();
    }

    public static boolean isUploadMode() {
        return getPrefs().getBoolean("pref.normal.uploadmode", false);
    }

    public static int getDismissVersion() {
        // With nothing stored, this falls back to the running build's versionCode, so a dismissed
        // version reads as the current one.
        return getPrefs().getInt("pref.version.dismiss", DeviceInfo.versionCode);
    }

    public static String getDismissVersionName() {
        return getPrefs().getString("pref.version.dismiss.name", DeviceInfo.versionName);
    }
    
    public static String getDismissVersionUrl() {
        return getPrefs().getString("pref.version.dismiss.name.url", "http://app.example/download/app.apk");
    }

    /**
     * The version, its name and its URL go into one editor and one commit, so the three keys are
     * written together.
     */
    public static void setDismissVersion(int ver, String vername, String url) {
        Editor editor = getPrefs().edit();
        editor.putInt("pref.version.dismiss", ver);
        editor.putString("pref.version.dismiss.name", vername);
        editor.putString("pref.version.dismiss.name.url", url);
        editor.commit();
    }

    /**
     * Stores the minimum version, then switches ACRA reporting on or off from it. For example,
     * running versionCode 10 with ver 12 stores acra.disable true, and with ver 10 it stores
     * false.
     */
    public static void setMinimumVersion(int ver) {
        Editor editor = getPrefs().edit();
        editor.putInt("pref.version.minumum.version", ver);
        editor.commit();

        editor = ACRA.getACRASharedPreferences().edit();
        editor.putBoolean("acra.disable", DeviceInfo.versionCode < ver);
        editor.commit();
    }

    public static boolean isCameraBarVisible() {
        return getPrefs().getBoolean("pref.camera.barvisible", true);
    }

    public static void setCameraBarVisible(boolean v) {
        Editor editor = getPrefs().edit();
        editor.putBoolean("pref.camera.barvisible", v).commit();
    }

    public static boolean isDebugUi() {
        return getPrefs().getBoolean("pref.debug.ui", false);
    }

    public static void setDebugUi(boolean v) {
        Editor editor = getPrefs().edit();
        editor.putBoolean("pref.debug.ui", v).commit();
    }

    public static boolean isDebugCache() {
        // Unlike the UI debug flag, this one defaults to true when nothing is stored.
        return getPrefs().getBoolean("pref.debug.cache", true);
    }

    public static void setDebugCache(boolean v) {
        Editor editor = getPrefs().edit();
        editor.putBoolean("pref.debug.cache", v).commit();
    }
}
