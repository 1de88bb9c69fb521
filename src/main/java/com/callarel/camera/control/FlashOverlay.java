/*
 * Provides a flash toggle button, added as a child view of the control view and placed at the
 * origin of the box it is given. Clicks and toggleFlash both go through setFlashOn, which changes
 * the icon and state only when the controller accepts the new flash setting. reset turns the flash
 * off and shows the button only if the controller reports a flash unit.
 */
package com.callarel.camera.control;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callarel.app.DeviceInfo;
import com.callarel.camera.CameraController;
import com.callarel.camera.CameraControlView;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * The flash overlay on the camera control view.
 * 
 */
public class FlashOverlay extends BaseOverlay {

	private boolean flashOn = false;
	private ImageView flashButton;
	
	private CameraController agent;
	
	public FlashOverlay(Context context, CameraController agent) {
		initView(context);
		this.agent = agent;
	}
	
	private void initView(Context context) {
		flashButton = new ImageView(context);
		flashButton.setImageResource(R.drawable.camera_flash_off);
		int padding = DeviceUtils.dpToPxAdjusted(10);
		flashButton.setPadding(padding, padding, padding, padding);
		flashOn = false;
		flashButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setFlashOn(!flashOn);
			}
		});
		// The button stays hidden until reset finds that the camera has a flash.
		flashButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void attach(CameraControlView controlView) {
		int size = DeviceUtils.dpToPxAdjusted(52);
		controlView.addView(flashButton, new ViewGroup.LayoutParams(size, size));
	}
	
	@Override
	public void detach(CameraControlView controlView) {
		controlView.removeView(flashButton);
	}
	
	@Override
	public void layout(int l, int t, int r, int b) {
		flashButton.layout(l, t, l + flashButton.getMeasuredWidth(), 
				t + flashButton.getMeasuredHeight());
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void reset() {
		setFlashOn(false);
		if (agent.hasFlash()) {
			flashButton.setVisibility(View.VISIBLE);
		} else {
			flashButton.setVisibility(View.INVISIBLE);
		}
		// Views only have setRotation from Honeycomb (API 11) onward, so the rotation reset is
		// skipped on older versions.
		if (DeviceInfo.sdkVersion > Build.VERSION_CODES.GINGERBREAD_MR1) {
			flashButton.setRotation(0);
		}
	}
	
	public void toggleFlash() {
		setFlashOn(!flashOn);
	}
	
	private void setFlashOn(boolean v) {
		// When the controller is null or rejects the change, flashOn and the icon keep their
		// previous values, so the button never shows a state the camera did not take.
		if (agent != null && agent.setFlash(v)) {
			flashOn = v;
			if (flashOn) {
				flashButton.setImageResource(R.drawable.camera_flash_on);
			} else {
				flashButton.setImageResource(R.drawable.camera_flash_off);
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setRotation(int rotate) {
		flashButton.setRotation(rotate);
	}
}
