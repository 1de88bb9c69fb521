/*
 * Base activity that logs every lifecycle step and pairs session and page-statistics calls between
 * onStart and onStop. It keeps a weak reference to the window's root view, refreshed whenever
 * content changes, so that onDestroy can hand that hierarchy to AppUtils.recycleView. Each
 * setContentView variant paints a white opaque background, and volume keys are tied to the music
 * stream for every subclass.
 */
package com.callarel.app;

import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.callarel.debug.DebugLogger;
import com.callarel.e.Page;
import com.callarel.analytics.PageStats;
import com.callarel.util.AppUtils;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity implements Page{

    /**
     * Weak, so this field alone does not keep the view hierarchy reachable; get() may return null
     * once the hierarchy is collected.
     */
    private WeakReference<View> rootViewRef = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 关联音量键与music音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        DebugLogger.logInfo(getClass(), getTaskId() + " on create called: "  + this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLogger.logInfo(getClass(), getTaskId() + " on restart called: "  + this);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Started here and ended in onStop, so each visible period of the activity forms one
        // session and one page record.
        DebugLogger.startSession(this);
        DebugLogger.logInfo(getClass(), getTaskId() + " on start called: "  + this);
        //UMS页面统计
        PageStats.onPageStart(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // An activity that is already finishing does not count a visit event.
        if(!isFinishing()){
            DebugLogger.logInfo(getClass(), getTaskId() + " on resume called: "  + this);
            DebugLogger.trackEventWithParams("visit", "Activity", getClass().getSimpleName());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugLogger.logInfo(getClass(), getTaskId() + " on pause called: "  + this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        DebugLogger.logInfo(getClass(), getTaskId() + " on stop called: "  + this);
        DebugLogger.endSession(this);
        //UMS页面统计
        PageStats.onPageEnd(this);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLogger.logInfo(getClass(), getTaskId() + " on destory called: "  + this);
        // Recycles only while the view is still reachable, then clears the reference so a repeated
        // call does nothing.
        if(rootViewRef != null && rootViewRef.get() != null){
            AppUtils.recycleView(rootViewRef.get());
            rootViewRef.clear();
            rootViewRef = null;
        }
        System.gc();
    }
    /** 监视activity的内容加载事件，记录根节点以便回收资源*/
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        DebugLogger.logInfo(getClass(), getTaskId() + " on changed called: "  + this);
        // Taken from the root of the content frame, which is the top of the window hierarchy
        // rather than the layout that was set.
        rootViewRef = new WeakReference<View>(findViewById(android.R.id.content).getRootView());
    }

    /** 获取根节点的view， 以便回收资源*/
    protected View getContentRoot(){
        // Looks the root up directly if onContentChanged has not yet stored it.
        if(rootViewRef == null){
            rootViewRef = new WeakReference<View>(findViewById(android.R.id.content).getRootView());
        }
        return rootViewRef.get();
    }

    /**
     * 增加调节手机亮度功能*/
    protected void setScreenBrightness(float brightness) {
        Window win = getWindow();// 获得本页面的窗口对象
        // 得到系统亮度值判断当前亮度值是否为自动
        if (Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == 1) {
            WindowManager.LayoutParams winParams = win.getAttributes();// 获取窗体参数
            winParams.screenBrightness = brightness; // 属性赋值为自己设置的亮度
            win.setAttributes(winParams);
        }
    }

    /** 所有 setContentView 方法都把界面背景设置为白色（不透明）*/
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // super.setContentView has already triggered onContentChanged, so the white background
        // goes on the window root rather than on the inflated layout.
        getContentRoot().setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // For the View variants the background is set on the passed view itself, unlike the
        // resource-id variant.
        view.setBackgroundColor(0xFFFFFFFF);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        view.setBackgroundColor(0xFFFFFFFF);
    }
}
