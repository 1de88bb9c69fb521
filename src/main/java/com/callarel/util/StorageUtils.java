/*
 * Resolves app directories under external storage and creates them when absent. The mkdirs result
 * is ignored, so a returned directory may still not exist, for example when storage is unmounted.
 */
package com.callarel.util;

import android.os.Environment;

import com.callarel.app.DeviceInfo;
import com.callarel.vida.VidaApp;

import java.io.File;

public class StorageUtils {

    /**
     * "cache" gives <external>/Android/data/<package>/cache, and a null dirname gives the package
     * directory itself.
     */
    public static File getAppExternalDir(String dirname) {
        File ret;

        if (null != dirname) {
            ret = new File(Environment.getExternalStorageDirectory(), String.format("Android/data/%s/%s", VidaApp.getInstance()
                    .getPackageName(), dirname));
        } else {
            ret = new File(Environment.getExternalStorageDirectory(), String.format("Android/data/%s", VidaApp.getInstance()
                    .getPackageName()));
        }

        if (!ret.exists()) {
            ret.mkdirs();
        }

        return ret;
    }

    public static File getVidaDcimDir() {
        File ret;

        // The public DCIM lookup exists from API 8; older releases build DCIM/vida under the
        // storage root by hand.
        if (DeviceInfo.sdkVersion >= 8) {
            ret = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "vida");
        } else {
            ret = new File(Environment.getExternalStorageDirectory(), "DCIM/vida");
        }

        if (!ret.exists()) {
            ret.mkdirs();
        }

        return ret;
    }

}
