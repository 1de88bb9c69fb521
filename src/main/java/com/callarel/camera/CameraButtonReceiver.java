package com.callarel.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The Broadcast Receiver that listens to the hardware camera button and launches the camera activity.
 */
public class CameraButtonReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent ii) {
		// Stops lower-priority receivers of the ordered broadcast from also handling the button
		// press.
		abortBroadcast();
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setClass(context, CameraActivity.class);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP removes
		// activities above an existing camera activity in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

}
