/*
 * Collects app and device facts into static fields once at startup so that any class can read them
 * without a Context. Build-derived values are final and set at class load. The rest keep their
 * defaults until init runs, which reads package metadata, then telephony, network and display data
 * in that order. initNetwork relies on networkTypeName, which initTelephony sets.
 */
package com.callarel.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.callarel.debug.DebugLogger;

import java.util.Locale;

public class DeviceInfo {

	public static int versionCode = 0;
	public static String versionName = null;
	public static String packageName = null;
	/**
	 * Default used until init reads the "market" meta-data entry.
	 */
	public static String marketName = "dv";
	
	public static final int sdkVersion = Build.VERSION.SDK_INT;
	public static final String brand = Build.BRAND;
	/**
	 * E.g. manufacturer "Acme" and model "X1" give "Acme X1"; see buildModelName.
	 */
	public static final String model = buildModelName(Build.MANUFACTURER, Build.MODEL);
	public static final String product = model + Build.PRODUCT;
	public static final String device = Build.DEVICE;
	public static final String osVersion = Build.VERSION.RELEASE;
	
	public static String deviceId = null;
	/**phone type */
	public static int phoneType = 0;
	public static String subscriberId = null;
	public static int networkType = 0;
	public static String networkTypeName = null;
    public static int mnc;
    public static int mcc;
    public static int mccMnc;
    public static int lac;
    public static int cid;
    
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static String macAddress = null;
	public static String connectionType = null;
	
	/**设备是否提供 sensor 服务*/
	public static boolean hasSensor = false;
    public static String appKey = null;
    
    public static boolean debugMode = false;
    public static boolean isTablet = false;
    /**
     * True only for the two stock emulator product names.
     */
    public static final boolean isEmulator = "google_sdk".equals(Build.PRODUCT)
            || "sdk".equals(Build.PRODUCT);
	
    public static final String deviceDescription = String.format(
            Locale.ENGLISH, "SDK:%d\nBRAND:%s\nMODEL:%s", sdkVersion,
            android.os.Build.BRAND, android.os.Build.MODEL);
	
	public static void init(Application app)  {
		//package info
		PackageInfo pinfo = null;
		try {
			packageName = app.getPackageName();
	        DebugLogger.logTest("package name is " + packageName);
			pinfo = app.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
            DebugLogger.logHighPriority(DeviceInfo.class, "initial app infortation error", e);
		}
        // If the package lookup failed, versionCode and versionName keep 0 and null.
        if (pinfo != null) {
            versionCode = pinfo.versionCode;
            versionName = pinfo.versionName;
        }
		try {
	        ApplicationInfo ainfo = app.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	        // Reads the manifest meta-data keys "market" and "appkey" and trims both values.
	        marketName = ainfo.metaData.getString("market").trim();
	        appKey = ainfo.metaData.getString("appkey").trim();
		} catch (PackageManager.NameNotFoundException e) {
            DebugLogger.logHighPriority(DeviceInfo.class, "initial app infortation error", e);
		}
        // One try covers all three steps, so an exception during telephony skips network and
        // display and leaves their fields at their defaults.
        try {
            //telephony info
            initTelephony(app);
            //network
            initNetwork(app);
            //display metrics
            initDisplay(app);
        } catch (Exception e) {
            DebugLogger.logError(DeviceInfo.class, "init error", e);
        }
		hasSensor = app.getSystemService(Context.SENSOR_SERVICE) != null;
		debugMode = false;
		isTablet = isTablet(app);
	}
	
	/**
	 * init telephony info
	 * @param app
	 */
	private static void initTelephony(Application app){
		TelephonyManager tm = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
		// A null device ID is stored as an empty string so that callers need no null check;
		// subscriberId is kept as returned and may be null.
		deviceId = tm.getDeviceId() == null ? "" : tm.getDeviceId();
		phoneType = tm.getPhoneType();
		subscriberId = tm.getSubscriberId();
		networkType = tm.getNetworkType();
		networkTypeName = getNetworkTypeName(networkType);
		CellLocation loc = tm.getCellLocation();
		if (loc instanceof GsmCellLocation) {
            String op = tm.getNetworkOperator();
			// Operator strings of four characters or fewer are not parsed. Longer ones split into
			// a three-digit MCC and the remaining MNC, e.g. "31026" gives mcc 310, mnc 26 and
			// mccMnc 31026. For a GSM cell, the -1 values for lac and cid set here are then
			// replaced by the cell's own values.
			if(TextUtils.isEmpty(op) || op.length()<=4){
				lac = -1;
				cid = -1;
				mcc = -1;
			}else{
				mcc = Integer.parseInt(op.substring(0, 3));
                mccMnc = Integer.parseInt(op);
				mnc = Integer.parseInt(op.substring(3));
			}
			GsmCellLocation gloc = (GsmCellLocation)loc;
			lac = gloc.getLac();
			cid = gloc.getCid();
		}else{
			lac = -1;
			cid = -1;
			mcc = -1;
			mccMnc = -1;
			mnc = -1;
		}
	}
	/**initial network*/
	private static void initNetwork(Application app) {
		WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		macAddress = wifiInfo.getMacAddress();
		// Normalized to upper case when present.
		if(!TextUtils.isEmpty(macAddress))macAddress = macAddress.toUpperCase(Locale.getDefault());;
		// connectivity manager
		ConnectivityManager conn = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = conn.getActiveNetworkInfo();
		if (net != null) {
				connectionType = net.getTypeName();
				// For a mobile connection the radio type is appended, e.g. "MOBILE(LTE)"; other
				// types such as "WIFI" are kept as reported.
				if (!TextUtils.isEmpty(connectionType)
						&& connectionType.toUpperCase(Locale.getDefault()).equals("MOBILE")) {
					if (!TextUtils.isEmpty(networkTypeName)) {
						connectionType = connectionType + "(" + networkTypeName + ")";
					}
				}
		} else {
			// With no active network the connection is still recorded as mobile, e.g.
			// "MOBILE(UNKOWN)" when the radio type is unrecognized.
			connectionType = "MOBILE(" + networkTypeName + ")";
		}
	}

	/**initial screen metrics*/
	private static void initDisplay(Application app) {
		WindowManager manager = (WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displaysMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(displaysMetrics);
		// Pixel size of the default display as read during init; it is not updated later, e.g. on
		// rotation.
		screenWidth = displaysMetrics.widthPixels;
		screenHeight = displaysMetrics.heightPixels;
	}
	
    /** models for which isTablet always returns true */
    private static final String[] tabletModels = new String[] {
            "M9", "MT15I", "DESIRE", "Nexus One", "MI-ONE Plus",
    };
    
    /** Returns true if the device reports OpenGL ES 2.0 or higher,
     * or if its model matches one of tabletModels. */
    public static boolean isTablet(Context context) {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 means ES 2.0.
        boolean ret = info.reqGlEsVersion >= 0x20000;
        for (String tabletModel: tabletModels) {
            // Case-insensitive substring match against the built model name, e.g. "Acme Desire HD"
            // matches "DESIRE"; any match forces true.
            if (model.toUpperCase(Locale.ENGLISH).contains(tabletModel.toUpperCase(Locale.ENGLISH))) {
                ret = true;
            }
        }
        return ret;
    }
	
    /** connection type */
	public static String getNetworkTypeName (int networkType){
		String typeName = "UNKOWN";
		// Codes not listed, including newer radio types, fall through to "UNKOWN".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			typeName = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			typeName = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			typeName = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			typeName = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			typeName = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			typeName = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			typeName = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			typeName = "EVDO_0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			typeName = "EVDO_A";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			typeName = "EVDO_B";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			typeName = "IDEN";
			break;
        case TelephonyManager.NETWORK_TYPE_LTE:
            typeName = "LTE";
            break;
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            typeName = "EHRPD";
            break;
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            typeName = "HSPAP";
            break;
		default:
			typeName = "UNKOWN";
			break;
		}
		return typeName;
	}
	/**
	 * if the type is HT90, the model name should be HTC HT90
	 * @param manufactor 制造商
	 * @param model 型号
	 */
	public static String buildModelName(String manufactor, String model){
		// "UNKNOWN" is returned only when both values are empty.
		if(TextUtils.isEmpty(manufactor) && TextUtils.isEmpty(model)){
			return "UNKNOWN";
		}else{
			if(!TextUtils.isEmpty(model)){
				// The manufacturer is prefixed only when the model does not already contain it,
				// e.g. "Acme" with "Acme One" stays "Acme One". An empty manufacturer returns the
				// model alone.
				if(!model.contains(manufactor) && !TextUtils.isEmpty(manufactor)){
					return manufactor + " " + model;
				}else{
					return model;
				}
			}else{
				return manufactor;
			}
		}
	}
}
