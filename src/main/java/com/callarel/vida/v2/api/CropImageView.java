/*
 * Draws a bitmap scaled to fill the whole view while keeping its aspect ratio, centred so that the
 * overflowing side is cropped. setImageBitmap records the bitmap size, and onDraw builds a
 * scale-and-translate matrix from it on every draw.
 */
package com.callarel.vida.v2.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	
	private int imageWidth, imageHeight;
	 
	private int orientation;
	
	private Matrix imageMatrix = new Matrix();
	
	public CropImageView(Context context){
		this(context, null);
	}
	
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The MATRIX scale type stops ImageView from applying its own fit, so the canvas transform
		// in onDraw is the only scaling applied.
		setScaleType(ScaleType.MATRIX);
	}
	
	public void setOrientation(int orientation){
		this.orientation = orientation;
	}
	 
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// A null bitmap leaves the previously recorded dimensions in place.
		if(bitmap != null){
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		}
		super.setImageBitmap(bitmap);
	}
	
	@Override
    public void onDraw(Canvas canvas) {
		imageMatrix.reset();
		
		float scale = 0, tx = 0, ty = 0;
		int vwidth = getWidth();
		int vheight =  getHeight();
	
		// Compares aspect ratios by cross-multiplying. For a 400x200 image in a 100x100 view,
		// 40000 > 20000, so scale = 100/200 = 0.5 fills the height. Then tx = (100 - 200*0.5)*0.5
		// = -50, which crops 50 pixels on each side.
		if (imageWidth * vheight > imageHeight * vwidth) {
			scale = (float) vheight / (float) imageHeight;
			tx = (vwidth - imageWidth * scale) * 0.5f;
		} else {
			scale = (float) vwidth / (float) imageWidth;
			ty = (vheight - imageHeight * scale) * 0.5f;
		}
		imageMatrix.setScale(scale, scale);
		imageMatrix.postTranslate((int) (tx + 0.5f), (int) (ty + 0.5f));
		int saved = canvas.save();
		canvas.concat(imageMatrix);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
    }
}
