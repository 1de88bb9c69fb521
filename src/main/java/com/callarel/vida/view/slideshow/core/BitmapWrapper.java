/*
 * Holds a bitmap with its width and height, read once at construction, so the getters return those
 * stored values without querying the bitmap again.
 */
package com.callarel.vida.view.slideshow.core;

import android.graphics.Bitmap;

/**
 * Wrapper of Android's Bitmap
 * 
 */
public class BitmapWrapper {
	
	private Bitmap bitmap;
	private int width;
	private int height;
	
	public BitmapWrapper(Bitmap bitmap) {
		this.bitmap = bitmap;
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
