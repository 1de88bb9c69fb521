/*
 * Base for camera parts: stores the constructor's Context and returns it through getContext.
 */
package com.callarel.camera;

import android.content.Context;

abstract class CameraPartBase {

	protected Context context;

	public CameraPartBase(Context ctx) {
		this.context = ctx;
	}
	
	public Context getContext() {
		return this.context;
	}

}
