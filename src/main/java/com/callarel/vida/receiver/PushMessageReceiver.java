/*
 * Handles push broadcasts by reading a JSON payload from an intent extra. It stores the unread
 * count and, when the app isn't in the foreground, posts a status-bar notification that opens
 * NotificationActivity. It then reports the notification id and the device token to the server.
 * The callbacks for that request are empty, so the report's result is never acted on.
 */
package com.callarel.vida.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig.Endpoint;
import com.callarel.api.ApiManager;
import com.callarel.api.JsonResponse;
import com.callarel.api.RequestParams;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.activities.NotificationActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageReceiver extends BroadcastReceiver implements ApiCallback{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.i("aa", "push");

		// 如果PARSE发送推送消息激活该接收器
		if (action.equals("com.callarel.vida.push")) {
			JSONObject notify;
			try {
				// Keys nc, silent, str and id are all required: a missing one throws
				// JSONException, which is caught below and skips every later step. For example,
				// without id the notification still shows but nothing is reported.
				notify = new JSONObject(intent.getExtras().getString("com.parse.Data"));
				int notificationCount = notify.getInt("nc");
				SessionStore.saveMessageCount(notificationCount);
				
				int silent = notify.getInt("silent");
				
				String pushMsg = notify.getString("str");
				
				// In the foreground only the stored count changes and no notification is posted.
				if(!isAppInForeground(context)) {
					Intent notificationIntent = new Intent(context, NotificationActivity.class);
					// The stack built from NotificationActivity's declared parents makes Back from
					// it lead into the app.
					TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
					stackBuilder.addParentStack(NotificationActivity.class);
					stackBuilder.addNextIntent(notificationIntent);
					PendingIntent resultPendingIntent =
							stackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
					
					String countMsg = context.getString(R.string.extra_unread_message);
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
								 .setContentTitle(pushMsg)
								 .setContentText(String.format(countMsg, notificationCount))
					 			 .setTicker(pushMsg)
								 .setSmallIcon(R.drawable.app_icon)
								 .setContentIntent(resultPendingIntent);

					Notification n = builder.build();
					
					// These flags overwrite any the builder set. Auto-cancel removes the
					// notification when it is tapped, and only-alert-once keeps updates quiet
					// while it is still shown.
					n.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;
					// A silent value of 0 adds the default sound; any other value posts without
					// sound.
					if (silent == 0) n.defaults = Notification.DEFAULT_SOUND;
					
					NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			    	// The fixed id makes each push replace the previous notification rather than
			    	// add another.
			    	nm.notify(1234567, n); 
				}

				String notificationID = notify.getString("id");
				// Runs whether or not a notification was shown.
				reportNotification(notificationID, VidaApp.deviceToken);
				Log.i("aa", "report：" + notificationID);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	private void reportNotification(String id, String token) {
		RequestParams param = new RequestParams();
		param.add("id", id);
		param.add("token", token);

		ApiManager.getInstance().request(Endpoint.NotificationReport, param, this);
	}
	/**
	 * Looks only at the most recent task: true when its top activity belongs to this package, and
	 * false when the list is empty.
	 */
	public boolean isAppInForeground(Context context) {
		String packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if (tasksInfo.size() > 0 && packageName.equals(tasksInfo.get(0).topActivity.getPackageName())) {
			return true;
        }
		return false;
	}
	/**
	 * All three callbacks of the report request ignore their arguments.
	 */
	@Override
	public void onSuccess(Endpoint name, JsonResponse result) {
	}
	@Override
	public void onError(Endpoint name, String error) {
	}
	@Override
	public void onStatusResponse(Endpoint name, int statusCode, JsonResponse result) {
	}

}
