package com.callarel.vida.view.slideshow.core;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * draw all object, using Android's core function on this class
 */
public class Painter {

	private Canvas canvas;
	private Rect srcRect = new Rect();
	private Rect dstRect = new Rect();
	private RectF rectF = new RectF();
	private Rect bounds = new Rect();
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint();

	private Painter() {
		paint.setAntiAlias(true);
	}

	private static Painter instance = new Painter();

	public static Painter getInstance() {
		return instance;
	}

	/**
	 * Must be set before any draw call. It holds whatever lockCanvas returned, which may be null.
	 */
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	
	public void fillColor(int color){
		canvas.drawColor(color);
	}

	/**
	 * Text is wrapped and centred within availWidth. An alpha of -1 or less keeps the colour's own
	 * alpha.
	 */
	public void drawText(String info, int x, int y, int anchor, int color, int textSizePixels, int alpha, int availWidth) {
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSizePixels);
		paint.setColor(color);
		paint.setTextAlign(Paint.Align.LEFT);
		if (alpha > -1) {
			paint.setAlpha(alpha);
		}
		StaticLayout textLayout = new StaticLayout(info, paint, availWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
		int textHeight = textLayout.getHeight();

		// anchor 32: y is the vertical center of the text
		if (anchor == 32 && textHeight > 0) {
			// Example: y=100 and height 40 give a top of 80. If the shifted top would be 0 or
			// less, y stays as given.
			int top = y - textHeight / 2;
			if (top > 0) {
				y = top;
			}
		}
		canvas.save();
		canvas.translate(x, y);
		textLayout.draw(canvas);
		canvas.restore();
	}

	/**
	 * Uses the same layout settings as drawText, so the height it returns matches what drawText
	 * would draw.
	 */
	public static int measureTextHeight(String info, int textSizePixels, int availWidth) {
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSizePixels);
		paint.setTextAlign(Paint.Align.LEFT);
		StaticLayout textLayout = new StaticLayout(info, paint, availWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
		return textLayout.getHeight();
	}

	/**
	 * Draws the specified region of the specified Image. The region is defined
	 * by its top-left corner (sx,sy) and its width and height (sw, sh). It is
	 * drawn into a destination rectangle of size (dw, dh) placed relative to
	 * the anchor point (dx, dy).
	 * 
	 * @param imgSrc
	 *            The source image<br>
	 * @param sx
	 *            The x coordinate of the region to draw from in the source
	 *            image<br>
	 * @param sy
	 *            The y coordinate of the region to draw from in the source
	 *            image <br>
	 * @param sw
	 *            The width of the region to draw from in the source image <br>
	 * @param sh
	 *            The height of the region to draw from in the source image<br>
	 * @param dx
	 *            The x coordinate of the anchor point in the destination<br>
	 * @param dy
	 *            The y coordinate of the anchor point in the destination<br>
	 * @param dw
	 *            The width of the destination<br>
	 * @param dh
	 *            The height of the destination<br>
	 * @param anchor
	 *            The code specifying the reference point on the destination
	 */
	public void drawImage(BitmapWrapper imgSrc, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh,
			int anchor) {
		drawImageAlpha(imgSrc, sx, sy, sw, sh, dx, dy, dw, dh, anchor, -1);
	}

	public void drawImageAlpha(BitmapWrapper imgSrc, int sx, int sy, int sw, int sh, int dx, int dy, int dw, int dh,
			int anchor, int alpha) {
		srcRect.set(sx, sy, sx + sw, sy + sh);

		// place image on point(x,y); anchor bits: 2 right, 8 bottom, 16 horizontal center, 32 vertical center
		if ((anchor & 2) == 2) {
			dx -= dw;
		}
		if ((anchor & 8) == 8) {
			dy -= dh;
		}
		if ((anchor & 16) == 16) {
			dx -= dw >> 1;
		}
		if ((anchor & 32) == 32) {
			dy -= dh >> 1;
		}

		if (alpha > -1) {
			paint.setAlpha(alpha);
		}
		dstRect.set(dx, dy, dx + dw, dy + dh);
		canvas.drawBitmap(imgSrc.getBitmap(), srcRect, dstRect, paint);

		// The paint is shared, so alpha is put back to opaque for later draws.
		paint.setAlpha(255);
		
	}
}
