/*
 * Adds a mirror button as a child of the control view; each click asks the renderer to mirror the
 * image. Layout places the button in the second of four equal-width slots spread across the given
 * width.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.camera.CameraControlView;
import com.callarel.camera.PhotoEffectRenderer;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * The overlay with the reflect button of the image effect.
 * 
 */
public class ReflectOverlay extends BaseOverlay {

	private ImageView reflectButton;
	
	private PhotoEffectRenderer agent;
	
	public ReflectOverlay(Context context, PhotoEffectRenderer agent) {
		initView(context);
		this.agent = agent;
	}
	
	private void initView(Context context) {
		reflectButton = new ImageView(context);
		reflectButton.setImageResource(R.drawable.compoments_reflect);
		int padding = DeviceUtils.dpToPxAdjusted(10);
		reflectButton.setPadding(padding, padding, padding, padding);
		reflectButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each click asks the renderer to mirror the photo once.
				agent.mirror();
			}
		});
	}
	
	@Override
	public void attach(CameraControlView controlView) {
		controlView.addView(reflectButton, new RelativeLayout.LayoutParams(DeviceUtils.dpToPxAdjusted(52), DeviceUtils.dpToPxAdjusted(52)));
	}
	
	@Override
	public void detach(CameraControlView controlView) {
		controlView.removeView(reflectButton);
	}
	
	@Override
	public void layout(int l, int t, int r, int b) {
		// Treats the row as four buttons with three equal gaps. For example, l 0, r 1080 and a 156
		// px button give pad (1080 - 624) / 3 = 152, so the button starts at 152 + 156 = 308.
		int pad = (int) ((r - l - reflectButton.getMeasuredWidth() * 4) / 3.0);
		l += pad + reflectButton.getMeasuredWidth();
		reflectButton.layout(l, t, l + reflectButton.getMeasuredWidth(), t + reflectButton.getMeasuredHeight());
	}

}
