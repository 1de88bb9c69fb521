/*
 * Starts a photo capture for result. On tablets where CameraPrefs enables it, the app's own
 * CameraActivity is used; otherwise the system capture intent runs and writes the photo to
 * PhotoExporter.extraFile. Both paths record which page was used, and a null activity does
 * nothing.
 */
package com.callarel.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.media.PhotoExporter;

public final class CameraLauncher {
	public static void launch(Activity context, int requestCode) {
		if (context != null) {
			if (DeviceInfo.isTablet
					&& CameraPrefs.isVidaCamera()) {
			    
			    DebugLogger.trackEventWithParams("camera", "page", "vida");
			    
				Intent intent = new Intent(context, CameraActivity.class);
				context.startActivityForResult(intent, requestCode);
			} else {
			    DebugLogger.trackEventWithParams("camera", "page", "system");
			    
				final Intent systemIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT set, the system camera saves the full photo to this file.
				systemIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(PhotoExporter.extraFile));
				context.startActivityForResult(systemIntent, requestCode);
			}
		}
	}

	/**
	 * Same choice as the first launch; the app camera also gets the filter name when it is
	 * non-empty and requireUpload set to true, while the system path ignores filter.
	 */
	public static void launch(Activity context, int requestCode, String filter) {
		if (context != null) {
			if (DeviceInfo.isTablet
					&& CameraPrefs.isVidaCamera()) {
                DebugLogger.trackEventWithParams("camera", "page", "vida");
                
				Intent intent = new Intent(context, CameraActivity.class);
				
				if (!TextUtils.isEmpty(filter)) {
					intent.putExtra("filterName", filter);
				}

				intent.putExtra("requireUpload", true);
				context.startActivityForResult(intent, requestCode);
			} else {
                DebugLogger.trackEventWithParams("camera", "page", "system");
                
				final Intent systemIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				systemIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(PhotoExporter.extraFile));
				context.startActivityForResult(systemIntent, requestCode);
			}
		}
	}
}
