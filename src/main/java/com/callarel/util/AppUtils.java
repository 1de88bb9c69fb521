/*
 * Helpers shared across the app: a locale check, comma joining, the device ANDROID_ID, tearing
 * down view trees, and downloading an update APK. An APK download starts in downloadApk, which
 * takes a file name from the URL with extractApkName and checks it with isInsideDir. It then
 * queues the file with the system DownloadManager and records the target path and download id in
 * CacheManager. If anything in that path throws, it falls back to openApkInstaller.
 */
package com.callarel.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.cache.CacheManager;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * True when the default locale's country code equals the country of Locale.CHINA,
     * Locale.CHINESE or Locale.TAIWAN; the language part of the locale is not looked at.
     */
    public static boolean isChineseLocale() {
        String country = Locale.getDefault().getCountry();
        if (country.equals(Locale.CHINA.getCountry())
                || country.equals(Locale.CHINESE.getCountry())
                || country.equals(Locale.TAIWAN.getCountry())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Joins with a bare comma and no spaces, so ["a","b"] gives "a,b" and an empty list gives "".
     */
    public static String join(List<String> coll) {
        StringBuilder buffer = new StringBuilder();
        boolean firstTime = true;
        for (String item : coll) {
            if (firstTime) {
                firstTime = false;
            } else {
                buffer.append(",");
            }
            buffer.append(item);
        }

        return buffer.toString();
    }

    /**
     * Read through the application singleton's content resolver, so it works without an Activity
     * context.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(VidaApp.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Clears listeners, drawable callbacks and TextView text so the detached views stop
     * referencing their listeners and drawables. It then walks the tree depth first; a null view
     * is ignored.
     */
    public static void recycleView(View v) {
        if (v != null) {
            v.setOnTouchListener(null);

            // Recycle the context menu listener
            v.setOnCreateContextMenuListener(null);
            if (v instanceof AbsListView) {
                ((AbsListView) v).setOnScrollListener(null);
            }

            if (v instanceof ImageView) {
                ImageView iv = (ImageView) v;
                if (iv.getDrawable() != null) {
                    iv.getDrawable().setCallback(null);
                }
            }

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(null);
            }

            if (v instanceof ListView) {
                ListView lv = (ListView) v;
                lv.setOnItemClickListener(null);
                lv.setOnItemLongClickListener(null);
                lv.setOnItemSelectedListener(null);
            }

            if (v.getBackground() != null) {
                v.getBackground().setCallback(null);
            }

            if (v instanceof FrameLayout) {
                FrameLayout fl = (FrameLayout) v;
                if (fl.getForeground() != null) {
                    fl.getForeground().setCallback(null);
                }
            }

            // Recycle all children
            if (v instanceof ViewGroup) {
                // Recursing into a child only empties that child's own subtree and never detaches
                // it from this parent, so getChildCount stays stable during the loop.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    recycleView(((ViewGroup) v).getChildAt(i));
                }

                // AdapterView doesn't support removeAllViews(), so it is skipped.
                if (!(v instanceof AdapterView)) {
                    ((ViewGroup) v).removeAllViews();
                }
            }
        }
    }

    public static String extractApkName(String url) {
        String name = "";
        if (!TextUtils.isEmpty(url)) {
            try {
                Pattern p = Pattern.compile(".*(vida(.*)\\.apk).*");
                Matcher m = p.matcher(url);
                if (m.matches()) {
                    name = m.group(1);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
        return name;
    }

    /**
     * Launch the package installer for the downloaded apk.
     * 
     * @param context
     * @param url
     *            , the download url.
     */
    public static void openApkInstaller(Context context, String url) {
        // setDataAndType replaces the URL given to the constructor, so the installer is always
        // shown tmp.apk at the external storage root with the APK MIME type. NEW_TASK lets this
        // start from a non-Activity context.
        Uri path = Uri.parse(url);
        Intent installApkIntent = new Intent(Intent.ACTION_VIEW, path);
        installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installApkIntent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tmp.apk")),
                "application/vnd.android.package-archive");
        context.startActivity(installApkIntent);
    }

    /**
     * Does nothing for an empty URL. When external storage is not writable it only shows a toast
     * and queues nothing.
     */
    public static void downloadApk(final Context context, final String url) {
        if (!TextUtils.isEmpty(url)) {
            try {
                Uri path = Uri.parse(url);
                String destFilename = extractApkName(url);

                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(path);
                request.setTitle(context.getString(R.string.download_downloading));
                if (VidaApp.isExternalStorageWritable()) {
                    // download processing
                    String filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    // Rejects an empty name from extractApkName and any name that resolves outside
                    // the storage root, such as one holding "../".
                    if (!isInsideDir(new File(filepath), destFilename)) {
                        Log.e(TAG, "Invalid apk file name: " + destFilename);
                        return;
                    }
                    // Removes an earlier file at the same path before the new download is written
                    // there.
                    FileUtils.deleteFile(filepath + File.separator + destFilename);
                    Uri destUri = Uri.parse("file://" + filepath + File.separator + destFilename);
                    request.setDestinationUri(destUri);
                    // These two keys let other code find the downloaded file and match the
                    // finished DownloadManager id later.
                    CacheManager.putString("com.callarel.vida.Download.FileName.path", filepath + File.separator + destFilename);
                    CacheManager.putString("com.callarel.vida.Download.task.id", String.valueOf(dm.enqueue(request)));
                } else {
                    MessageUtils.showToast(R.string.download_sdcard_error);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                // Any failure while building or queueing the request, such as a malformed URL,
                // ends in the installer for tmp.apk.
                openApkInstaller(context, url);
            }
        }
    }

    /**
     * Resolves both paths canonically, so ".." segments and symlinks are followed before
     * comparing; an IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, name).getCanonicalPath();
            // The trailing separator stops a sibling such as "/sdcard2/x" from passing as inside
            // "/sdcard".
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }
}
