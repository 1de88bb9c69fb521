package com.callarel.camera.control;

import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;

import com.callarel.camera.CameraControlView;

/**
 * The base class of an overlay on a CameraControlView.
 *
 */
public abstract class BaseOverlay {
	
	/**
	 * One handler shared by every overlay. It binds to the looper of the thread that first loads
	 * this class, so every posted runnable runs on that thread.
	 */
	protected static Handler handler = new Handler();

	private CameraControlView controlView;
	
	public void attach(CameraControlView controlView) {
		this.controlView = controlView;
	}
	
	public void detach(CameraControlView controlView) {
		// The argument is ignored. Afterwards getViewWidth/getViewHeight return 0 and
		// notifyControlChanged does nothing until attach is called again.
		this.controlView = null;
	}
	
	public void layout(int l, int t, int r, int b) {
		// subclass
	}
	
	/**
	 * Reset the overlay.
	 */
	public void reset() {
		// subclass
	}
	
	/**
	 * Handle the touch event on the overlay.
	 * Return true if consume the event, otherwise return false.
	 */
	public boolean onTouch(MotionEvent e) {
		// Returning false lets the event continue to other handlers.
		return false;
	}
	
	/**
	 * Add the overlay painting on the camera control view.
	 */
	public void draw(Canvas canvas) {
		// subclass draw the overlay
	}
	
	public void hide(){}
	
	public void show(){}
	
	 public void setRank(int rank){}
	 
	 public void setRotation(int rotate) {}
	
	public CameraControlView getControlView() {
		return controlView;
	}
	
	protected void notifyControlChanged() {
		if (controlView != null) {
			controlView.redrawActivity();
		}
	}
	
	/**
	 * The width of the view the overlay is belonged to.
	 */
	protected int getViewWidth() {
		// Returns 0 while detached. Callers that divide a float by it get Infinity or NaN, not an
		// exception.
		return controlView != null ? controlView.getWidth() : 0;
	}
	
	/**
	 * The height of the view the overlay belonged to.
	 */
	protected int getViewHeight() {
		return controlView != null ? controlView.getHeight() : 0;
	}

}
