/*
 * Sets up process-wide services when the application starts and exposes the running instance
 * through static accessors. onCreate fills DeviceInfo first, then reads its debugMode and
 * marketName into crash-report data. It then builds deviceToken from the Android ID and
 * initializes Parse. deviceToken is both the token sent to the device bind and unbind endpoints
 * and the Parse push channel name, so those calls depend on onCreate having run.
 */
package com.callarel.app;

import android.app.Application;
import android.provider.Settings;
import android.util.Log;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.api.RequestParams;
import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.media.LocationTracker;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.parse.ParsePush;

import java.util.List;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class App extends Application {
    /**
     * Set in onCreate; getInstance returns null before that.
     */
    private static App instance;
    private static LocationTracker locationTracker;
	//让PUSH消息能够定向到设备
	public static  String deviceToken;
	
	public static App getInstance() {
        return instance;
    }
    public static LocationTracker getLocationTracker() {
        // Created lazily on the first call and reused after that; returns null if called before
        // onCreate has set instance.
        if (locationTracker == null && instance != null) {
            locationTracker = new LocationTracker(instance);
            locationTracker.refreshLocation();
        }
        return locationTracker;
    }

    @Override
    public void onCreate() {
        // ACRA is initialized before anything else so that crashes in the remaining startup steps
        // are reported.
        ACRA.init(this);
        super.onCreate();
        instance = this;
        DeviceUtils.initScreenMetrics(this);
        //初始化设备信息
        DeviceInfo.init(this);
        //初始化统计服务
        DebugLogger.trackAppStart(this);
        if(DeviceInfo.debugMode){
            ErrorReporter.getInstance().putCustomData("DEBUG", "yes");
        }
        ErrorReporter.getInstance().putCustomData("Market", DeviceInfo.marketName);
        // The Android ID with "vida" in front, e.g. an ID "abc" gives "vidaabc"; the same string
        // is used as the push channel below.
        deviceToken = "vida"+Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
         Log.i("aa", deviceToken);
		// Push goes through the app's own server, so the Parse server is the API host.
		Parse.initialize(new Parse.Configuration.Builder(getBaseContext())
	    .applicationId("YOUR_PARSE_APPLICATION_ID")
	    .clientKey("YOUR_PARSE_CLIENT_KEY").server(ApiConfig.baseUrl + "/parse/").build());
    }

    
	public void bindDevice(){
		RequestParams param = new RequestParams();
		param.add("type", "android");
		param.add("token", deviceToken);
		// No callback is passed, so the server's answer is not observed.
		ApiManager.getInstance().request(ApiConfig.Endpoint.DeviceBind, param, null, new Object[0]);
	}

	public void unbindDevice(){
		unbindDevice(null);
	}

	/** The callback hears the server's answer, once the request has been sent with the session's credentials. */
	public void unbindDevice(ApiCallback callback){
		RequestParams param = new RequestParams();
		param.add("type", "android");
		param.add("token", deviceToken);
		ApiManager.getInstance().request(ApiConfig.Endpoint.DeviceUnbind, param, callback, new Object[0]);
	}
	
	public void subscribePush(Class<? extends com.callarel.vida.v2.activities.BaseActivity> cls){
		ParsePush.subscribeInBackground(deviceToken);
	}
	
	public void unsubscribePush(){
		ParsePush.unsubscribeInBackground(deviceToken);
	}
	
	public boolean isSubscribedToPush(){
		// Subscription is judged from the current installation's stored channel list; a missing
		// list counts as not subscribed.
		List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
		return channels != null && channels.contains(deviceToken);
	}

}
