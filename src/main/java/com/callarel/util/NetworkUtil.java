/*
 * Inspects the active network through the system ConnectivityManager and WifiManager of the app
 * instance. getProxy sorts the connection into mobile or Wi-Fi and returns a ProxyConfig. The
 * config holds an APN name, plus a proxy host for wap-style mobile APNs. isConnected and getWifiIp
 * are independent one-shot queries.
 */
package com.callarel.util;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.callarel.vida.VidaApp;
import com.callarel.vida.proxy.ProxyConfig;

import org.apache.http.HttpHost;

public class NetworkUtil {

    /**
     * Get proxy server information
     */
    public static ProxyConfig getProxy() {
        // With no available active network, or a type other than mobile or Wi-Fi, this config is
        // returned as constructed.
        ProxyConfig proxyConfig = new ProxyConfig();
        try {
            ConnectivityManager cm = (ConnectivityManager) VidaApp
                    .getInstance().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                String typeName = netInfo.getTypeName();
                String extra = netInfo.getExtraInfo();
                // GPRS
                if (typeName.equalsIgnoreCase("MOBILE")) {
                    HttpHost host = null;
                    String apn = null;
                    // unkown
                    if (extra == null) {
                        // A mobile network without extra info gets APN "unknown" and no proxy.
                        apn = "unknown";
                    } else {
                        apn = extra;
                        // The three wap-style prefixes are matched case-insensitively and set a
                        // proxy on port 80, while the extra info stays the APN name.
                        if (extra.toLowerCase().startsWith("cmwap")
                                || extra.toLowerCase().startsWith("uniwap")
                                || extra.toLowerCase().startsWith("3gwap")) {
                            host = new HttpHost("10.0.0.172", 80);
                        } else if (extra.startsWith("#777")) {
                            Uri apn_uri = Uri
                                    .parse("content://telephony/carriers/preferapn");
                            Cursor c = VidaApp.getInstance()
                                    .getContentResolver()
                                    .query(apn_uri, null, null, null, null);
                            try {
                            if (c.moveToFirst()) {
                                String ctapn = c.getString(c
                                        .getColumnIndex("user"));
                                if (ctapn != null && !ctapn.equals("")) {
                                    // ctwap is tested before the general wap prefix, so it gets
                                    // its own label. Both set the same proxy, and user values
                                    // matching no branch keep the extra info as the APN name.
                                    if (ctapn.startsWith("ctwap")) {
                                        host = new HttpHost("10.0.0.200", 80);
                                        apn = "ctwap";
                                    } else if (ctapn.toLowerCase().startsWith(
                                            "wap")) {
                                        host = new HttpHost("10.0.0.200", 80);
                                        apn = "1x_wap";
                                    } else if (ctapn.startsWith("ctnet")) {
                                        apn = "ctnet";
                                    } else if (ctapn.toLowerCase().startsWith(
                                            "card")) {
                                        apn = "1x_net";
                                    }
                                }
                            }
                            } finally {
                                if (c != null) {
                                    c.close();
                                }
                            }
                        }
                    }
                    proxyConfig.setProxy(host);
                    proxyConfig.setApnName(apn);
                }
                // WIFI
                if (typeName.equalsIgnoreCase("WIFI")
                        || typeName.equalsIgnoreCase("WI FI")) {
                    proxyConfig.setProxy(null);
                    proxyConfig.setApnName("wifi");
                }
            }
        } catch (Exception e) {
            // Any exception, including from the system service or the APN query, resets the result
            // to no proxy and APN "unknown".
            proxyConfig.setProxy(null);
            proxyConfig.setApnName("unknown");
        }
        return proxyConfig;
    }

    public static boolean isConnected() {
        ConnectivityManager conn = (ConnectivityManager) VidaApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = conn.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return net != null && net.isConnected();
    }

    public static String getWifiIp() {
        // 获取wifi服务
        WifiManager wifiManager = (WifiManager) VidaApp.getInstance()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int i = wifiInfo.getIpAddress();
        String ip = (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
                + "." + (i >> 24 & 0xFF);
        return ip;
    }
}
