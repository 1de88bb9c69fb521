package com.callarel.vida.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.callarel.vida.NormalPrefs;
import com.callarel.vida.upload.UploadManager;

/**
 * In upload mode (upload on Wi-Fi only) saved moments wait in the upload library; a connection
 * to Wi-Fi resumes them.
 */
public class WifiConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (NormalPrefs.isUploadMode() && info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
			UploadManager.getInstance().resumePending();
		}
	}

}
