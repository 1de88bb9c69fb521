/*
 * Handles a version-check response. It stores the server's minimum version and, when the reported
 * version is newer than the last one the user dismissed, shows a change-log dialog that offers to
 * download the update. The context is held weakly, so a late response does not keep the screen
 * alive. The dialog is skipped when the context is gone or its activity is finishing.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

class VersionUpdateCallback extends ResponseHandler {
	WeakReference<Context> contextRef;
	
	public VersionUpdateCallback(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public void onSuccess(int statusCode, String content) {
		JSONObject json = JsonHelper.parseObject(content);
		JSONObject data = JsonHelper.getObject(json, "data");
		// Without data or a "ver" key, nothing is stored or shown.
		if (data != null && data.has("ver")) {
			final int version = data.optInt("ver");
			final String vername = data.optString("version_name");
			final String updateurl = data.optString("url");
			int minimum = data.optInt("minimum");
			// Saved before the dismiss check, so it updates even when no dialog appears.
			NormalPrefs.setMinimumVersion(minimum);
			int lastDismissedVersion = NormalPrefs.getDismissVersion();

			// Example: a dismissed version of 12 and a server version of 13 shows the dialog.
			// After 13 is dismissed, the dialog stays hidden until the server reports 14.
			if (lastDismissedVersion < version) {
				String changeLog = data.optString("content");
				final Context context = contextRef.get();
				if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
					return;
				}
				TextView contentView = new TextView(context);
				contentView.setSingleLine(false);
				contentView.setTextSize(13f);
				// Literal backslash-r sequences are dropped and literal backslash-n sequences
				// become real line breaks, so escaped text such as a\nb shows as two lines.
				contentView.setText(changeLog.replace("\\r", "").replace("\\n", "\n"));
				contentView.setPadding(8, 8, 8, 8);
				
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setView(contentView)
						.setTitle(String.format(context.getString(R.string.update_dialog_title), vername))
						.setPositiveButton(R.string.update_dialog_ok, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								VidaApp.getInstance().downloadUpdate(updateurl);
							}
						}).setNegativeButton(R.string.update_dialog_cancel, new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the cancel button records the version. Choosing update
								// records nothing, so the dialog can appear again on a later
								// check.
								NormalPrefs.setDismissVersion(version, vername, updateurl);
								dialog.dismiss();
							}
						}).create();
				dialog.show();
			}
		}
	}
}
