/*
 * Holds the editing state for a captured photo and sends it through a CaptureRenderer pipeline
 * that it creates and installs in the PostCaptureBar's renderer. processPhoto decodes the photo
 * into a native byte buffer, hands it to the pipeline with three rotation maps, then resets the
 * mode to Normal. renderFinal allocates an output buffer sized from the stored dimensions and asks
 * for a redraw. Touch, scale, rank and mode setters update shared fields and ask postPart to
 * redraw. processPhoto must succeed before renderFinal, because only processPhoto sets photoWidth
 * and photoHeight.
 */
package com.callarel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;

import com.callarel.debug.DebugLogger;
import com.callarel.util.BitmapUtil;
import com.callarel.vida.media.ErrorCallback;

import java.nio.ByteBuffer;

public class PhotoEffectRenderer extends CameraPartBase {

	/* components */
	protected PostCaptureBar postPart;
	protected CaptureRenderer pipeline;

	/* state */
	protected FilterMode mode = FilterMode.Normal;
	protected int filterRank = 2;
	protected volatile float zoomScale;

	/* user input */

	protected PointF startPoint = new PointF();
	protected PointF currentPoint = new PointF();
	protected float totalScale;
	protected float fadeAlpha;

	/* post-input */

	private int photoWidth;
	private int photoHeight;

	public PhotoEffectRenderer(PostCaptureBar postPart, Context ctx) {
		super(ctx);
		this.postPart = postPart;
		// The pipeline gets this object and is stored in postPart's renderer, so redraws from
		// postPart go through it.
		pipeline = new CaptureRenderer(this);
		postPart.getRenderer().captureRenderer = pipeline;
	}

	void processPhoto(Uri photoUri, CameraTransform.Rotation frameMap,
			CameraTransform.Rotation finalMap, CameraTransform.Rotation textureMap,
			ErrorCallback<Void> callback) {
		// A null Uri or a failed decode returns early, leaving the pipeline inputs and the
		// callback untouched.
		if (photoUri == null) {
			return;
		}

		Bitmap photo;

		DebugLogger.logMemory("start");

		// setup input

		photo = BitmapUtil.decodeLimited(photoUri, CameraTransform.maxSize);
		if (photo == null) {
			return;
		}

		photoWidth = photo.getWidth();
		photoHeight = photo.getHeight();

		// ARGB_8888 uses 4 bytes per pixel and every other config is counted as 2. For example,
		// 1000x750 ARGB_8888 needs 3,000,000 bytes.
		int dataPerPixel;
		switch (photo.getConfig()) {
		case ARGB_8888:
			dataPerPixel = 4;
			break;
		default:
			dataPerPixel = 2;
			break;
		}

		ByteBuffer data = CameraJni.createNativeByteBuffer(photoWidth
				* photoHeight * dataPerPixel);
		photo.copyPixelsToBuffer(data);
		// copyPixelsToBuffer advances the buffer position, so the buffer is rewound for the
		// pipeline to read from the start.
		data.rewind();

		pipeline.setInputs(data, photoWidth, photoHeight, photo.getConfig(),
				frameMap, finalMap, textureMap, callback);

		// Setting Normal with render true also gives the first redraw of the new input.
		setMode(FilterMode.Normal, true);

		// The Bitmap is recycled because its pixels now live in the native buffer.
		photo.recycle();
		photo = null;

		System.gc();
	}

	void renderFinal(ErrorCallback<Bitmap> callback) {
		// create output
		DebugLogger.logMemory("final start");
		// The output always uses 2 bytes per pixel, whatever the input config was; 1000x750 gives
		// 1,500,000 bytes.
		ByteBuffer data = CameraJni.createNativeByteBuffer(photoWidth
				* photoHeight * 2);
		pipeline.setOutput(data, photoWidth, photoHeight, callback);
		postPart.redraw(null);
		DebugLogger.logMemory("final end");
	}

	/* logic */

	public void setMode(FilterMode m, boolean render) {
		mode = m;
		if (render) {
			postPart.redraw(null);
		}
		// The HDR button and tilt-shift mode are refreshed even when render is false.
		postPart.hdrControl.refreshHdrButton();
		postPart.tiltShiftControl.updateMode();
	}

	public FilterMode getMode() {
		return mode;
	}

	public void setStartPoint(PointF tp) {
		// Both fields receive the same PointF object until setCurrentPoint replaces currentPoint.
		// Scale and fade start again at 1.
		startPoint = tp;
		currentPoint = tp;
		fadeAlpha = 1;
		totalScale = 1;
		postPart.redraw(null);
	}

	public void setCurrentPoint(PointF mp) {
		currentPoint = mp;
		fadeAlpha = 1;
		postPart.redraw(null);
	}

	public boolean fadeStep() {
		// Each call lowers alpha by 0.1, so starting from 1 it takes about ten calls before it is
		// clamped to 0 and true is returned.
		fadeAlpha -= 0.1f;
		postPart.redraw(null);
		if (fadeAlpha <= 0) {
			fadeAlpha = 0;
			return true;
		}
		return false;
	}

	public void scaleBy(float scaleFactor) {
		// Scale builds up by multiplying: factors of 1.5 and then 0.5 take it from 1 to 1.5 to
		// 0.75.
		totalScale *= scaleFactor;
		fadeAlpha = 1;
		postPart.redraw(null);
	}

	public static enum FilterMode {
		Normal, TiltDot, TiltLine, Lux
	}

	public void setFilterRank(int value) {
		this.filterRank = value;
		postPart.redraw(null);
	}

	public void rotate() {
		// The texture map goes through setTextureMap, while finalMap and targetMap are assigned
		// directly; each turns one step.
		pipeline.setTextureMap(pipeline.textureMap.rotated(1));
		pipeline.finalMap = pipeline.finalMap.rotated(1);
		pipeline.targetMap = pipeline.targetMap.rotated(1);
		postPart.redraw(null);
	}

	/**
	 * Each map is set to its mirror, not rotated by -1.
	 */
	public void mirror() {
		// As in rotate, only the texture map goes through the pipeline's setter.
		pipeline.setTextureMap(pipeline.textureMap.mirrored());
		pipeline.finalMap = pipeline.finalMap.mirrored();
		pipeline.targetMap = pipeline.targetMap.mirrored();
		postPart.redraw(null);
	}

}
