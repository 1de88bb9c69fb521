/*
 * Base for the camera screen's helper parts: it holds the owning CameraActivity and forwards
 * filter lookup, finishing, redraw and renderer access to it.
 */
package com.callarel.camera;

import com.callarel.camera.filter.Effect;
import com.callarel.vida.media.ErrorCallback;

abstract class CameraComponent {

	protected CameraActivity activity;

	public CameraComponent(CameraActivity activity) {
		this.activity = activity;
	}

	public Effect currentFilter() {
		return activity.filterController.currentFilter;
	}

	void exitActivity() {
		activity.finish();
	}
	
	void redraw(ErrorCallback<Object> callback) {
		activity.redraw(callback);
	}

	CameraRenderer getRenderer() {
		return activity.glView.renderer;
	}
}
