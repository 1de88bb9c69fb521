package com.callarel.vida.v2.auth;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.callarel.vida.media.IoUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
    
	/**
	 * Write Bitmap to file
	 * 
	 * @param destFile
	 * @param bitmap
	 */
	static public void saveBitmap(File destFile, Bitmap bitmap) {
		// A null bitmap or an IOException returns silently; the caller gets no sign that nothing
		// was written.
		if (null == bitmap)
			return;
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
			// Always JPEG at quality 90, whatever the file name's extension.
			bitmap.compress(CompressFormat.JPEG, 90, out);
			out.flush();
			
		} catch (IOException e) {
			return;
			
		} finally {
			IoUtils.closeOutput(out);
		}
	}
	
	static public Bitmap loadBitmap(String filePath) {
		return loadBitmap(new File(filePath));
	}
	
	static public Bitmap loadBitmap(File file) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inTempStorage = new byte[32 * 1024];
		// RGB_565 uses two bytes per pixel and has no alpha. Returns null if the file can't be
		// opened or decoded.
		opt.inPreferredConfig = Config.RGB_565;
		
		try {
			in = new FileInputStream(file);
			bitmap = BitmapFactory.decodeFileDescriptor(in.getFD(), null, opt);
			
		} catch (IOException e) {
			return bitmap;
			
		} finally {
			IoUtils.closeInput(in);
		}
		
		return bitmap;
	}
	
	/**
	 * 缩放并旋转位图。
	 * 
	 * @param src - 原始位图
	 * @param width - 参照图片宽度
	 * @param height - 参照图片高度
	 * @param degrees - 位图旋转角度
	 * @return 缩放和旋转之后的位图
	 */
	static public Bitmap scaleAndRotate(Bitmap src, int width, int height, int degrees) {
		final float w = (float)src.getWidth();
		final float h = (float)src.getHeight();
		final float sw = w/(float)width;
		final float sh = h/(float)height;
		
		Bitmap out = src;
		// Only shrinks. If the source is smaller than the box on either side it is returned as is,
		// and rotation is skipped too.
		if(sw < 1 || sh < 1)
			;
		else {
			int tw = 0, th = 0;
			// Fits inside the box and keeps the aspect ratio. For example, 2000x1000 into
			// 1000x1000 gives sw 2 and sh 1, so the result is 1000x500.
			if(sw >= sh) {
				// Keep width, scale height
				tw = width;
				th = (int)((float)h/sw);
			} else {
				tw = (int)((float)w/sh);
				th = height;
			}

			out = Bitmap.createScaledBitmap(src, tw, th, true);
			
			if(degrees != 0) {
				Matrix mat = new Matrix();
				mat.postRotate(degrees);
				Bitmap rotated = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), mat, true);
				// The caller owns src, so it is never recycled here.
				if (out != rotated && out != src) {
					// Only recyle the temporary bitmap
					out.recycle();
				}
				out = rotated;
			}
		}
		
		return out;
	}
	
	static public Bitmap loadScaledBitmap(String pathName, int width, int height, int degrees) {
		return loadScaledBitmap(new File(pathName), width, height, degrees);
	}
	
	static public Bitmap loadScaledBitmap(File file, int width, int height, int degrees) {
		Bitmap bitmap = null;
		FileInputStream in = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		opt.inTempStorage = new byte[32 * 1024];
		opt.inPreferredConfig = Config.RGB_565;
		
		try {
			in = new FileInputStream(file);
			FileDescriptor fd = in.getFD();
			
			// The bounds-only pass fills outWidth/outHeight without allocating pixels. The flag
			// must be reset before the real decode, or no bitmap is returned.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, opt);
			opt.inSampleSize = calcSampleSize(opt, width, height);
			opt.inJustDecodeBounds = false;
			
			Bitmap src = BitmapFactory.decodeFileDescriptor(fd, null, opt);
			bitmap = (src == null) ? null : scaleAndRecycle(src, width, height, degrees);
			
		} catch (IOException e) {
			return bitmap;
			
		} finally {
			IoUtils.closeInput(in);
		}
		
		return bitmap;
	}
	
	/**
	 * 缩放并旋转位图。
	 * 
	 * @param src - 原始位图
	 * @param width - 参照图片宽度
	 * @param height - 参照图片高度
	 * @param degrees - 位图旋转角度
	 * @return 缩放和旋转之后的位图
	 */
	static public Bitmap scaleAndRecycle(Bitmap src, int width, int height, int degrees) {
		final float w = (float)src.getWidth();
		final float h = (float)src.getHeight();
		final float sw = w/(float)width;
		final float sh = h/(float)height;
		
		Bitmap out = src;
		if(sw < 1 || sh < 1)
			;
		else {
			int tw = 0, th = 0;
			if(sw >= sh) {
				// Keep width, scale height
				tw = width;
				th = (int)((float)h/sw);
			} else {
				tw = (int)((float)w/sh);
				th = height;
			}

			// Unlike scaleAndRotate, this takes ownership of src and recycles it once a new bitmap
			// replaces it.
			out = Bitmap.createScaledBitmap(src, tw, th, true);
			
			// Recycle the original bitmap
			if (src !=  out)
				src.recycle();
			
			if(degrees != 0) {
				Matrix mat = new Matrix();
				mat.postRotate(degrees);
				Bitmap rotated = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), mat, true);
				if (out != rotated) {
					// Only recyle the temporary bitmap
					out.recycle();
				}
				out = rotated;
			}
		}
		
		return out;
	}
	
	/**
	 * Calculate proper sample size to load a smaller bitmap
	 * 
	 * @param opt
	 * @param width - higher boundary of bitmap width. No check if it's 0
	 * @param height - higher boundary of bitmap height. No check if it's 0
	 * @return
	 */
	static private int calcSampleSize(BitmapFactory.Options opt, int width, int height) {
		// Raw height and width of image
		final int rawWidth = opt.outWidth;
		final int rawHeight = opt.outHeight;
		
		// Example: raw 4000x3000 into 1000x1000 gives sx 4, sy 3 and sample 3. Using the smaller
		// ratio keeps both sides at or above the box.
		int sx = rawWidth / width;
		int sy = rawHeight / height;
		
		// Determine sample size
		int s = Math.min(sx, sy);
		return s < 1 ? 1 : s;
	}

}
