/*
 * Base activity that gives the app's screens shared lifecycle behaviour. Each lifecycle callback
 * is logged with the task id. onStart and onStop bracket a debug session and page statistics, and
 * onStop cancels the API requests registered for this activity. The window's root view is held
 * weakly, refreshed whenever the content changes and recycled on destroy, and every setContentView
 * variant paints its root white.
 */
package com.callarel.vida.v2.activities;

import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.e.Page;
import com.callarel.analytics.PageStats;
import com.callarel.debug.DebugLogger;
import com.callarel.util.AppUtils;
import com.callarel.vida.v2.api.RequestExecutor;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity implements Page {
    private WeakReference<View> contentViewRef = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Volume keys adjust the media stream, not the ringer, while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DebugLogger.logInfo(getClass(), getTaskId() + " on create called: " + this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLogger.logInfo(getClass(), getTaskId() + " on restart called: " + this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugLogger.startSession(this);
        DebugLogger.logInfo(getClass(), getTaskId() + " on start called: " + this);
        PageStats.onPageStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity can still be resumed briefly, so the check keeps visit events from
        // counting screens that are already closing.
        if (!isFinishing()) {
        	DebugLogger.logInfo(getClass(), getTaskId() + " on resume called: " + this);
        	DebugLogger.trackEventWithParams("visit", "Activity", getClass().getSimpleName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLogger.logInfo(getClass(), getTaskId() + " on pause called: " + this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugLogger.logInfo(getClass(), getTaskId() + " on stop called: " + this);
        DebugLogger.endSession(this);
        // Responses for requests keyed on this activity are dropped once it is no longer visible.
        RequestExecutor.getInstance().cancelRequests(this);
        PageStats.onPageEnd(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLogger.logInfo(getClass(), getTaskId() + " on destory called: " + this);
        // The reference is weak, so the view may already be collected; recycling only runs while
        // it still resolves.
        if (contentViewRef != null && contentViewRef.get() != null) {
            AppUtils.recycleView(contentViewRef.get());
            contentViewRef.clear();
            contentViewRef = null;
        }
        System.gc();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        DebugLogger.logInfo(getClass(), getTaskId() + " on changed called: " + this);
        // Android calls this after every setContentView, so the reference tracks the current
        // content. getRootView walks up from the content frame to the window's top view.
        contentViewRef = new WeakReference<View>(findViewById(android.R.id.content).getRootView());
    }

    protected View getContentRoot() {
        // Lazy fallback for callers that run before any content change was reported.
        if (contentViewRef == null) {
            contentViewRef = new WeakReference<View>(findViewById(android.R.id.content).getRootView());
        }
        return contentViewRef.get();
    }
    
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // getContentRoot returns the window root, so the whole window gets the white background,
        // not just the inflated layout.
        getContentRoot().setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        view.setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        view.setBackgroundColor(Color.WHITE);
    }
}
