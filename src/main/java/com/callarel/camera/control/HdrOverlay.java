/*
 * Adds an HDR toggle button at the top-right and reuses the zoom bar from ZoomBarOverlay as a
 * strength slider for the renderer's Lux filter. The bar's zoom level is the filter rank, from 0
 * to maxZoom (9), moved one rank per step. refreshHdrButton keeps the icon, hdrOn and the bar's
 * enabled state in line with the renderer's current mode; it runs after attach and after each
 * toggle. When Lux is off the bar is disabled, which also hides it.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.callarel.camera.CameraControlView;
import com.callarel.camera.PhotoEffectRenderer;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

/**
 * The hdr overlay on the camera control view.
 * 
 */
public class HdrOverlay extends ZoomBarOverlay {

	private PhotoEffectRenderer agent;
	private ImageView hdrButton;
	private boolean hdrOn;
	private int maxZoom = 9;
	private int zoomLevel = 0;

	public HdrOverlay(Context context, PhotoEffectRenderer agent) {
		super(context);
		initBitmaps(context);
		this.agent = agent;
	}

	private void initBitmaps(Context context) {

		hdrButton = new ImageView(context);
		hdrButton.setImageResource(R.drawable.compoments_hdr_off);
		int padding = DeviceUtils.dpToPxAdjusted(10);
		hdrButton.setPadding(padding, padding, padding, padding);
		hdrOn = false;
		hdrButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleHdr();
			}
		});
	}

	@Override
	protected Bitmap createLeftCapBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.camera_lux_bar1);
	}

	@Override
	protected Bitmap createRightCapBitmap(Context context) {
		return BitmapFactory.decodeResource(context.getResources(),
				R.drawable.camera_lux_bar3);
	}

	@Override
	public void attach(CameraControlView controlView) {
		super.attach(controlView);
		controlView.addView(hdrButton, new RelativeLayout.LayoutParams(
				DeviceUtils.dpToPxAdjusted(53),
				DeviceUtils.dpToPxAdjusted(52)));
		// Each attach starts at rank 2, which refreshHdrButton passes to the renderer if Lux mode
		// is already active.
		zoomLevel = 2;
		refreshHdrButton();
	}

	@Override
	public void detach(CameraControlView controlView) {
		super.detach(controlView);
		controlView.removeView(hdrButton);
	}

	@Override
	public void layout(int left, int top, int right, int bottom) {
		super.layout(left, top, right, bottom);
		hdrButton.layout(right - hdrButton.getMeasuredWidth(), top, right,
				top + hdrButton.getMeasuredHeight());
	}

	public void refreshHdrButton() {
		switch (agent.getMode()) {
		case Lux:
			hdrOn = true;
			hdrButton.setImageResource(R.drawable.compoments_hdr_on);
			// Re-applies the stored rank, so the renderer uses the bar's current value whenever
			// Lux is on.
			agent.setFilterRank(zoomLevel);
			setEnabled(true);
			break;

		default:
			hdrOn = false;
			hdrButton.setImageResource(R.drawable.compoments_hdr_off);
			setEnabled(false);
			break;
		}
		notifyControlChanged();
	}

	private void toggleHdr() {
		// Chooses by hdrOn rather than by asking the renderer; refreshHdrButton then reads the
		// mode back, so the button matches the mode the renderer actually ended in.
		if (hdrOn) {
			agent.setMode(PhotoEffectRenderer.FilterMode.Normal, true);
		} else {
			agent.setMode(PhotoEffectRenderer.FilterMode.Lux, false);
		}
		refreshHdrButton();
	}

	@Override
	protected int getMaxZoom() {
		return maxZoom;
	}

	@Override
	protected int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	protected int getZoomStep() {
		return 1;
	}

	@Override
	protected void onZoomStop() {

	}

	@Override
	protected void setZoomLevel(int zoomLevel) {
		agent.setFilterRank(zoomLevel);
		// Stores the rank locally and requests a redraw, so the thumb moves to its new position.
		setRank(zoomLevel);
	}

	@Override
	protected boolean isZoomAvailable() {
		return agent != null;
	}

	@Override
	public void setRank(int level) {
		zoomLevel = level;
		notifyControlChanged();
	}
	
}
