package com.callarel.vida;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;

import com.callarel.app.App;
import com.callarel.util.AppUtils;
import com.callarel.vida.media.ActivityFilterManager;
import com.callarel.vida.v2.activities.NotificationActivity;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;

import org.acra.annotation.ReportsCrashes;
import org.acra.ErrorReporter;

@ReportsCrashes(
        formKey = "",
        formUri = "http://api2.app.example:15097/crash/new"
)
public class VidaApp extends App {
    public static Typeface typeface;
    private static boolean externalReadable = false;
    private static boolean externalWritable = false;

    public static VidaApp getInstance() {
        return (VidaApp) App.getInstance();
    }

    public static Resources getAppResources() {
        return getInstance().getResources();
    }

    public static boolean isExternalStorageWritable() {
        updateStorageState();
        return (externalReadable && externalWritable);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        typeface = Typeface.createFromAsset(getAssets(), "Helvetica.ttf");
        ImageLoader.getInstance().init(this);
        // The camera's interactive filters come from the server; the camera shows what has arrived.
        ActivityFilterManager.getInstance().loadFilters();
        if (SessionStore.hasCredentials()) {
            ErrorReporter.getInstance().putCustomData("UserId", String.valueOf(SessionStore.getUserId()));
            ErrorReporter.getInstance().putCustomData("UserName", SessionStore.getUserName());
        }
    }

    /** After a sign-in: the device is bound to the account, so that its pushes reach it. */
    public void onSignedIn() {
        bindDevice();
    }

    /** A signed-in user's session: its location tracking starts. */
    public void startUserSession() {
        getLocationTracker();
    }

    /** A guest's session: its location tracking starts too, for the nearby screens. */
    public void startGuestSession() {
        getLocationTracker();
    }

    public void subscribeToPush() {
        super.subscribePush(NotificationActivity.class);
    }

    /* Checks if external storage is available for read and write */
    private static void updateStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            externalWritable = true;
            externalReadable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            externalReadable = true;
            externalWritable = false;
        } else {
            externalWritable = false;
            externalReadable = false;
        }
    }

    public void downloadUpdate(String url) {
        AppUtils.downloadApk(this, url);
    }
}
