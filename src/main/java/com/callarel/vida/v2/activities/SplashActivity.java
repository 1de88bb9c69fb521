/*
 * Serves as the entry screen and sends the user either to the user guide, on a first sign-in with
 * no stored credentials, or to MainActivity after an 800 ms delay. Before MainActivity starts,
 * openMainActivity prepares push and a user or guest session. Each start logs analytics events: a
 * device activation event the first time, then a session event and the screen size. Each resume
 * creates and registers a WeChat API object and reports the app open to Parse. A static handler
 * that holds the activity only through a WeakReference makes the delayed jump, so a destroyed
 * splash screen is neither kept in memory nor called.
 */
package com.callarel.vida.v2.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.config.SessionStore;
import com.parse.ParseAnalytics;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

public class SplashActivity extends BaseActivity {
    /**
     * Replaced with a new instance on every onResume.
     */
    private IWXAPI wxApi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guide branch finishes without setting a layout or scheduling the delayed jump, so
        // openMainActivity never runs on that path.
        if (SessionStore.isFirstSignin() && !SessionStore.hasCredentials()) {
            Intent i = new Intent(SplashActivity.this, UserGuideActivity.class);
            startActivity(i);
            finish();
        } else {
            setContentView(R.layout.v2_splash);
            // The message code 0 is never checked, and any message sent to this handler opens
            // MainActivity.
            new SplashHandler(this).sendEmptyMessageDelayed(0, 800);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new instance is created and registered on every resume, not once per process.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        ParseAnalytics.trackAppOpened(getIntent());
    }

    private void openMainActivity() {
        // Users with credentials are subscribed to push; users without them get a guest session
        // before MainActivity starts.
        if (SessionStore.hasCredentials()) {
            // Push subscription happens only for users who have credentials.
            VidaApp.getInstance().subscribeToPush();
            if (VidaApp.getInstance().isExternalStorageWritable() == false) {
                // startUserSession runs only when external storage reports that it is not
                // writable.
                VidaApp.getInstance().startUserSession();
            }
        } else {
            VidaApp.getInstance().startGuestSession();
        }

        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(i);
        // The new screen fades in over a held splash, and finish() removes the splash from the
        // back stack.
        overridePendingTransition(R.anim.fade, R.anim.hold);
        finish();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    protected void onStart() {
        super.onStart();
        // The activation events are sent only while isActivated is false, and setActivated is
        // called right after, so later starts skip this block.
        if (!SessionStore.isActivated()) {
            DebugLogger.trackEventWithParams("user", "activated", DeviceInfo.marketName);
            DebugLogger.trackEventWithParams("user_activated_" + DeviceInfo.marketName,
                    "brand", String.valueOf(DeviceInfo.brand),
                    "model", String.valueOf(DeviceInfo.model),
                    "android", String.valueOf(DeviceInfo.sdkVersion));
            SessionStore.setActivated();
        }

        // Unlike the activation event, this session event is sent on every onStart, including a
        // return from the background.
        DebugLogger.trackEventWithParams("user_session_" + DeviceInfo.marketName,
                "brand", String.valueOf(DeviceInfo.brand),
                "model", String.valueOf(DeviceInfo.model),
                "android", String.valueOf(DeviceInfo.sdkVersion));

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        // Display.getSize first appeared in API 13 (HONEYCOMB_MR2), so older devices use the
        // deprecated width and height getters. Both paths log a string such as "1080x1920".
        if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point outSize = new Point();
            display.getSize(outSize);
            DebugLogger.trackEventWithParams("screen", "size", String.format("%dx%d", outSize.x, outSize.y));
        } else {
            DebugLogger.trackEventWithParams("screen", "size", String.format("%dx%d", display.getWidth(), display.getHeight()));
        }
    }


    /**
     * Static so that it holds no implicit reference to the outer activity. The activity is reached
     * only through the weak reference.
     */
    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<SplashActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference is null once the activity has been collected, and then the message is
            // dropped.
            if (activityRef.get() != null) {
                activityRef.get().openMainActivity();
            }
        }
    }


}
