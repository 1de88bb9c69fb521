/*
 * Button for the activity filter entry: it gives the base class no filter and takes its icon and
 * label from the cf_activity resources.
 */
package com.callarel.camera;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public final class CameraActivityFilterButton extends CameraFilterButton {

	public CameraActivityFilterButton(Context context, AttributeSet attrs) {
		// Both constructors pass a null filter to the base class.
		super(context, attrs, null);
	}
	public CameraActivityFilterButton(Context context) {
		super(context, null);
	}
	@Override
	public Drawable getFilterIcon() {
		return VidaApp.getAppResources().getDrawable(R.drawable.cf_activity);
	}

	@Override
	public String getFilterName() {
		return VidaApp.getAppResources().getString(R.string.cf_activity);
	}
	
}
