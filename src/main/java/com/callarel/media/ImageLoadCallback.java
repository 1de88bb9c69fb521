/*
 * Callbacks through which ImageLoader reports load start, failure and a loaded bitmap.
 */
package com.callarel.media;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
	public void onLoadStart();
	public void onLoadFailed();
	public void onImageLoaded(String url, Bitmap bitmap);
}
