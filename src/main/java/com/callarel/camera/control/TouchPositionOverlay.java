/*
 * Sends each press and move position to the controller as a touch offset, without consuming the
 * event.
 */
package com.callarel.camera.control;

import android.content.Context;
import android.view.MotionEvent;

import com.callarel.camera.CameraController;

/**
 * The overlay for passing the touched point, in (1, 1) to (0, 0) coordinate, to the camera controller.
 * 
 */
public class TouchPositionOverlay extends BaseOverlay {

	private CameraController agent;

	public TouchPositionOverlay(Context context, CameraController agent) {
		this.agent = agent;
	}
	
	@Override
	public void reset() {
	}
	
	@Override
	public boolean onTouch(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			sendPosition(e.getX() / getViewWidth(), e.getY() / getViewHeight());
		} else if (e.getAction() == MotionEvent.ACTION_MOVE) {
			sendPosition(e.getX() / getViewWidth(), e.getY() / getViewHeight());
		}
		return false;
	}
	
	private void sendPosition(float x, float y) {
		// Swaps the axes and flips x, a quarter-turn of the fractions: a touch at (0.2, 0.7) is
		// sent as (0.7, 0.8).
		agent.setTouchOffset(y, 1 - x);
	}

}
