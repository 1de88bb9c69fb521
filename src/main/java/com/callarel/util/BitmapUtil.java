/*
 * Decodes, downscales, crops, rotates, downloads and reshapes bitmaps, and keeps one shared
 * in-memory bitmap cache. Decoding methods set up BitmapFactory options and, when a target size is
 * given, read the image bounds first. They pass those bounds to calculateInSampleSize, then decode
 * again with the resulting sample size. The cropping, rotating and circle methods then draw the
 * decoded bitmap onto new bitmaps. Several of them recycle their input, so callers must drop their
 * own reference once they pass a bitmap in. The memory cache is the only shared state and is
 * created on the first call to getMemoryCache.
 */
package com.callarel.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.callarel.app.DeviceInfo;
import com.callarel.cache.CacheManager;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;

public class BitmapUtil {
	private static final String tag = BitmapUtil.class.getSimpleName();

	/**
	 * Shared cache instance; it stays null until getMemoryCache first runs.
	 */
	private static LruCache<String, Bitmap> memoryCache = null;

	/**
	 * Provides a lazily created bitmap memory cache whose size is measured in
	 * bytes.
	 * 
	 * @return A {@link LruCache}
	 */
	public static LruCache<String, Bitmap> getMemoryCache() {
		if (memoryCache == null) {
			// The 10 MB capacity is in bytes because sizeOf below returns each bitmap's byte count
			// rather than 1 per entry.
			memoryCache = new LruCache<String, Bitmap>(
					10 * 1024 * 1024) {
				@Override
				protected void entryRemoved(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					entryEvicted(evicted, key, oldValue, newValue);
				}

				@Override
				protected int sizeOf(String key, Bitmap value) {
					return sizeOfEntry(key, value);
				}

				/**
				 * Measure item size in bytes rather than units which is more
				 * practical for a bitmap cache
				 */
				protected int sizeOfEntry(String key, Bitmap value) {
					// Bytes held by the pixel data, e.g. a 100x100 ARGB_8888 bitmap has 400 row
					// bytes, so 400 * 100 = 40,000 bytes counted against the 10 MB budget.
					return value.getRowBytes() * value.getHeight();
				}

				/**
				 * Clean up the evicted entry
				 */
				protected void entryEvicted(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					// Runs for every removal, whether eviction, explicit remove or replacement by
					// put, so a bitmap must not be drawn after it leaves the cache.
					if (oldValue != null) {
						oldValue.recycle();
					}
				}
			};
		}
		return memoryCache;
	}

	// ///////////////////////////////////////////////////////////////////
	// Image scaling
	// ///////////////////////////////////////////////////////////////////

	/**
	 * Scales and/or crops the given bitmap to the given width and height
	 * 
	 * @param src
	 *            Bitmap to be scaled
	 */
	public static Bitmap cropAndScale(Bitmap src, int reqW, int reqH) {
		// When src is null or either requested side is not positive, src is returned untouched and
		// nothing is recycled.
		Bitmap dstBitmap = src;
		if (src != null && reqW > 0 && reqH > 0) {
			// Picks the centered part of src with the target's aspect ratio, so drawing it into
			// dstRect scales without stretching.
			Rect srcRect = centerCropRect(src.getWidth(), src.getHeight(), reqW,
					reqH);
			Rect dstRect = new Rect(0, 0, reqW, reqH);
			// RGB_565 has no alpha channel, so any transparency in src is lost in the result.
			dstBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(),
					Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBitmap);
			canvas.drawBitmap(src, srcRect, dstRect, new Paint(
					Paint.FILTER_BITMAP_FLAG));
			// The source is recycled once copied; callers must switch to the returned bitmap.
			if (src != dstBitmap) {
				src.recycle();
			}
		}
		return dstBitmap;
	}

	/**
	 * Calculate the rectangle to sample in bitmap before scaling
	 */
	private static Rect centerCropRect(final int srcW, final int srcH,
			final int dstW, final int dstH) {
		Rect srcRect;
		// Example: src 400x300 into 100x100 gives srcAspect 1.33 > 1, so the width is cut to 300 *
		// 1 = 300 with left (400 - 300) / 2 = 50, giving Rect(50, 0, 350, 300).
		final float srcAspect = (float) srcW / srcH;
		final float dstAspect = (float) dstW / dstH;
		if (srcAspect > dstAspect) {
			int srcRectW = (int) (srcH * dstAspect);
			int srcRectL = (srcW - srcRectW) / 2;
			srcRect = new Rect(srcRectL, 0, srcRectL + srcRectW, srcH);
		} else {
			// Source is taller than the target shape, so the full width is kept and a centered
			// band of height srcW / dstAspect is taken.
			int srcRectH = (int) (srcW / dstAspect);
			int srcRectT = (srcH - srcRectH) / 2;
			srcRect = new Rect(0, srcRectT, srcW, srcRectT + srcRectH);
		}
		return srcRect;
	}

	// /////////////////////////////////////////////////////
	// Image Decoding
	// /////////////////////////////////////////////////////

	/**
	 * Decode a {@link Bitmap} from the path of the given {@link Uri} which
	 * scales to the requested size
	 * 
	 * @param uri
	 *            A file Uri
	 */
	public static Bitmap decodeUri(Uri uri, int reqW, int reqH) {
		final String path = uri.getPath();
		// A Uri with an empty path yields null without touching the file system.
		if (!TextUtils.isEmpty(path)) {
			return decodeSampledFile(new File(path), reqW, reqH);
		}
		return null;
	}

	/**
	 * Decode a {@link Bitmap} from the given {@link File}
	 */
	public static Bitmap decodeFile(File file) {
		// Zero sizes skip the bounds pass, so the file is decoded at full resolution.
		return decodeSampledFile(file, 0, 0);
	}

	/**
	 * Decodes a file as RGB_565 and returns null if the file is null, missing or unreadable. Only
	 * when both requested sides are positive does it first read the bounds alone and pick a
	 * power-free integer sample size from them.
	 */
	public static Bitmap decodeSampledFile(File file, int reqW, int reqH) {
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			FileInputStream fis = null;
			try {
				fis = IoUtils.openInputStream(file);
				FileDescriptor fd = fis.getFD();
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inDither = false;
				opts.inPurgeable = true;
				opts.inInputShareable = true;
				opts.inTempStorage = new byte[32 * 1024];
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				if (reqW > 0 && reqH > 0) {
					// The bounds pass fills outWidth and outHeight without allocating pixels; the
					// flag must be reset before the real decode or no bitmap would be returned.
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fd, null, opts);
					opts.inJustDecodeBounds = false;
					opts.inSampleSize = calculateSampleSize(opts, reqW, reqH);
				}
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null, opts);
			} catch (IOException e) {
				// IOException is logged and the method returns null.
				Log.e(tag, e.toString(), e);
			} finally {
				IoUtils.closeQuietly(fis);
			}
		}
		return bitmap;
	}

	/**
	 * Fetches uriStr over HTTP into the file CacheManager maps to it. The data goes to a temp file
	 * in the same directory first, so a failed or partial download never replaces the cached file.
	 * Errors are logged, not thrown.
	 */
	public static void downloadToCache(final String uriStr) {
		HttpURLConnection con = null;
		InputStream in = null;
		FileOutputStream fos = null;
		final File file = CacheManager.getFileCacheFile(uriStr);
		final File temp = FileUtils.createTempFileBeside(file);
		try {
			con = (HttpURLConnection) new URL(uriStr).openConnection();
			// Gzip is requested, and the stream is unwrapped only if the server reports gzip
			// content encoding.
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setReadTimeout(10 * 1000);
			con.setConnectTimeout(10 * 1000);
			con.connect();
			int responseCode = con.getResponseCode();
			// Any status of 300 or above is treated as a failure, and the body is not stored.
			if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
				throw new IOException(con.getResponseMessage());
			}
			in = con.getInputStream();

			String encoding = con.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

			fos = IoUtils.openOutputStream(temp);
			IoUtils.copy(new BufferedInputStream(in), fos);

			// The existing cache file is removed first so the rename can take its name; the final
			// delete removes the temp only if the rename left it behind.
			file.delete();
			temp.renameTo(file);
			temp.delete();
		} catch (IOException e) {
			Log.e(tag, e.toString(), e);
			// The output stream is closed before the temp file is deleted, so the delete works on
			// a closed file.
			IoUtils.closeQuietly(fos);
			if (temp != null) {
				temp.delete();
			}
		} finally {
			IoUtils.closeQuietly(in);
			IoUtils.closeQuietly(fos);
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Creates a {@link ColorStateList} that is white by default and dark gray
	 * while pressed.
	 */
	public static ColorStateList createPressedColorList() {
		final int defaultColor = Color.WHITE;
		// The not-pressed state comes first, so it matches every other state and gives white;
		// pressed gives dark gray.
		int[][] states = new int[][] { new int[] { -android.R.attr.state_pressed },
				new int[] { android.R.attr.state_pressed } };
		final int pressedColor = Color.DKGRAY;
		int[] colors = new int[] { defaultColor, pressedColor };
		return new ColorStateList(states, colors);
	}

	public static Bitmap decodeResource(Resources res, int resId) {
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = false;
		// inScaled false keeps the resource at its stored pixel size instead of scaling it for
		// screen density.
		opts.inScaled = false;
		opts.inDither = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		opts.inTempStorage = new byte[32 * 1024];
		// ARGB_8888 keeps the alpha channel, unlike the RGB_565 used by the other decoders.
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeResource(res, resId, opts);
	}

	/**
	 * Decodes the whole image behind a Uri through the app's content resolver, then shrinks it so
	 * neither side exceeds maxTextureSize and both sides are even. It returns null if the stream
	 * cannot be decoded. If an error hits during scaling, it returns the unscaled bitmap.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap decodeLimited(Uri uri, int maxTextureSize) {
		Bitmap bitmap = null;
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inDither = false;
		option.inPurgeable = true;
		option.inInputShareable = true;
		option.inTempStorage = new byte[32 * 1024];
		option.inPreferredConfig = Bitmap.Config.RGB_565;
		// The quality flag is only set where the device SDK supports it.
		if (DeviceInfo.sdkVersion >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			option.inPreferQualityOverSpeed = true;
		}
		InputStream ins = null;
		try {
			ins = VidaApp.getInstance().getContentResolver()
					.openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(ins, null, option);
			if (bitmap != null) {
				// odd dimensions force a rescale to even ones
				if (bitmap.getWidth() % 2 == 1 || bitmap.getHeight() % 2 == 1) {
					// Odd sides shrink the limit so the scaling branch below runs. Example:
					// 4000x3001 with limit 2000 keeps 2000, ratio 2000 / 4000 = 0.5 gives 2000 x
					// ceil(1500.5) = 1501, and 1501 is bumped to 1502.
					maxTextureSize = Math.min(maxTextureSize, Math.max(
							bitmap.getWidth() - 1, bitmap.getHeight() - 1));
				}

				if (bitmap.getWidth() > maxTextureSize
						|| bitmap.getHeight() > maxTextureSize) {
					float ratio = (float) maxTextureSize
							/ Math.max(bitmap.getWidth(), bitmap.getHeight());
					int newWidth = (int) Math.ceil(bitmap.getWidth() * ratio);
					int newHeight = (int) Math.ceil(bitmap.getHeight() * ratio);
					// Rounding each side up to even can add one pixel beyond the limit.
					if (newWidth % 2 == 1) {
						newWidth++;
					}
					if (newHeight % 2 == 1) {
						newHeight++;
					}
					Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap,
							newWidth, newHeight, true);
					bitmap.recycle();
					bitmap = destBitmap;
				}
			}
		} catch (OutOfMemoryError oome) {
			Log.e(tag, oome.toString(), oome);
		} catch (Exception e) {
			Log.e(tag, e.toString(), e);
		} finally {
			IoUtils.closeQuietly(ins);
		}
		return bitmap;
	}

	/**
	 * Decodes an image at about width x height, turned upright from its EXIF orientation. It reads
	 * the orientation from one stream. It reads the bounds from a second stream and picks a sample
	 * size using the displayed, possibly swapped, dimensions. One matrix then applies the rotation
	 * or flip plus a fit-inside scale. It returns null if decoding fails.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public static Bitmap decodeUriWithOrientation(Context context, Uri uri,
			int width, int height) {
		try {
			// Stays NORMAL when the metadata cannot be read, so such images are shown as stored.
			int orientation = ExifInterface.ORIENTATION_NORMAL;
			InputStream ins = null;
			try {
				ins = context.getContentResolver()
						.openInputStream(uri);
				IImageMetadata metaInfo = Sanselan.getMetadata(ins, null);
				orientation = readOrientation(metaInfo);
				ins.close();
			} catch (Exception e) {
				DebugLogger.logWarningException(BitmapUtil.class,
						"read orientation error", e);
			} finally {
				IoUtils.closeQuietly(ins);
			}
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inDither = false;
			bitmapFactoryOptions.inPurgeable = true;
			bitmapFactoryOptions.inInputShareable = true;
			bitmapFactoryOptions.inTempStorage = new byte[32 * 1024];
			bitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmapFactoryOptions.inPreferQualityOverSpeed = true;

			Bitmap bitmap = null;
			FileInputStream fis = null;
			AssetFileDescriptor afd = null;
			try {
				// Content Uris are opened through an asset descriptor, and any other scheme is
				// read as a file path.
				if (uri.getScheme().equals("content")) {
					afd = context.getContentResolver()
							.openAssetFileDescriptor(uri, "r");
					fis = afd.createInputStream();
				} else {
					fis = new FileInputStream(uri.getPath());
				}
				FileDescriptor fd = fis.getFD();
				bitmapFactoryOptions.inJustDecodeBounds = true;
				// With inJustDecodeBounds set this call returns no bitmap; only outWidth and
				// outHeight are used.
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null,
						bitmapFactoryOptions);

				int w = bitmapFactoryOptions.outWidth;
				int h = bitmapFactoryOptions.outHeight;

				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
				case ExifInterface.ORIENTATION_ROTATE_180:
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
				case ExifInterface.ORIENTATION_ROTATE_90:
				case ExifInterface.ORIENTATION_TRANSVERSE:
				case ExifInterface.ORIENTATION_ROTATE_270:
					// Quarter-turn orientations swap the sides, so the sample size is chosen for
					// the image as it will be displayed.
					w = bitmapFactoryOptions.outHeight;
					h = bitmapFactoryOptions.outWidth;
					break;
				}

				bitmapFactoryOptions.inSampleSize = calculateInSampleSize(w, h,
						width, height);
				bitmapFactoryOptions.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFileDescriptor(fd, null,
						bitmapFactoryOptions);
			} catch (Exception e) {
				DebugLogger.logWarningException(BitmapUtil.class,
						"decode stream error ", e);
			} catch (OutOfMemoryError oome) {
				DebugLogger.logWarningException(BitmapUtil.class,
						"decode stream error ", oome);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e2) {
						Log.e(tag, e2.toString(), e2);
					}
				}
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e2) {
						Log.e(tag, e2.toString(), e2);
					}
				}
			}

			Bitmap outBitmap = null;
			if (bitmap != null) {
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();
				Matrix bitmapMatrix = new Matrix();
				bitmapMatrix.reset();
				// Falling through from TRANSPOSE and TRANSVERSE is intended: each is a horizontal
				// mirror followed by the 90 or 270 degree rotation of the next case, and the
				// rotation also swaps w and h.
				switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					bitmapMatrix.setScale(-1.0f, 1.0f);
				case ExifInterface.ORIENTATION_ROTATE_90:
					w = bitmap.getHeight();
					h = bitmap.getWidth();
					bitmapMatrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmapMatrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					bitmapMatrix.setScale(-1.0f, 1.0f);
				case ExifInterface.ORIENTATION_ROTATE_270:
					w = bitmap.getHeight();
					h = bitmap.getWidth();
					bitmapMatrix.postRotate(270);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					bitmapMatrix.setScale(-1.0f, 1.0f);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					// A horizontal mirror followed by a 180 degree turn gives a vertical flip.
					bitmapMatrix.setScale(-1.0f, 1.0f);
					bitmapMatrix.postRotate(180);
					break;
				}

				// The image is scaled to fit inside width x height, keeping its aspect ratio. The
				// side that is not limiting is rounded up to even. Example: w 1500, h 2000 into
				// 720x1280 gives ratio 0.75 >= 0.5625, so targetHeight = round(2000 * 720 / 1500)
				// = 960 and both scales are 0.48. Images already inside the box are not enlarged.
				float ratio = (float) w / (float) h;
				float targetRatio = (float) width / (float) height;
				if (ratio >= targetRatio && w > width) {
					int targetHeight = Math.round((float) h * width / w);
					if (targetHeight % 2 != 0) {
						targetHeight = targetHeight + 1;
					}
					float scale = (width * 1.0f)
							/ (w * 1.0f);
					bitmapMatrix.postScale(scale,
							(targetHeight * 1.0f)
									/ (h * 1.0f));
				} else if (ratio <= targetRatio && h > height) {
					int targetWidth = Math.round((float) w * height / h);
					if (targetWidth % 2 != 0) {
						targetWidth = targetWidth + 1;
					}
					bitmapMatrix.postScale((targetWidth * 1.0f)
							/ (w * 1.0f),
							(height * 1.0f) / (h * 1.0f));
				}
				outBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), bitmapMatrix, true);
				// createBitmap can return the same object when the matrix changes nothing;
				// recycling it then would destroy the result.
				if (outBitmap != bitmap) {
					bitmap.recycle();
				}
			}
			return outBitmap;
		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Returns the EXIF orientation tag from JPEG metadata, or 0 when there is no metadata or no
	 * tag, and 0 matches no orientation case in decodeUriWithOrientation. The cast sits outside
	 * the try, so metadata of another type throws to the caller.
	 */
	public static int readOrientation(IImageMetadata metadata) {
		int orientationInfo = 0;
		JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
		if (jpegMetadata != null) {
			try {
				TiffField field = jpegMetadata
						.findEXIFValue(TiffTagConstants.TIFF_TAG_ORIENTATION);
				if (field != null) {
					orientationInfo = field.getIntValue();
				}
			} catch (Exception e) {
				Log.e(tag, e.toString(), e);
			}
		}
		return orientationInfo;
	}

	// //////////////////////////////////////////////////////////////////
	// Helper methods
	// //////////////////////////////////////////////////////////////////

	/**
	 * Calculate the scale for the given image and requested size
	 */
	public static int calculateSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int width = options.outWidth;
		// Expects options filled by a bounds-only decode.
		final int height = options.outHeight;
		return calculateInSampleSize(width, height, reqWidth, reqHeight);
	}

	// sample size from the shorter side, rounded up from a quarter past
	public static int calculateInSampleSize(int srcWidth, int srcHeight,
			int reqWidth, int reqHeight) {
		// Divides the shorter source side by the matching requested side. Example: 4000x3000 into
		// 800x600 gives round(3000 / 600 + 0.25) = round(5.25) = 5. When neither source side
		// exceeds the request, the result stays 1.
		int ratio = 1;
		if (srcHeight > reqHeight || srcWidth > reqWidth) {
			if (srcWidth > srcHeight) {
				ratio = (int) Math.round((float) srcHeight / reqHeight + 0.25);
			} else {
				ratio = (int) Math.round((float) srcWidth / reqWidth + 0.25);
			}
		}
		return ratio;
	}

	/**
	 * Returns a new circular ARGB_8888 bitmap cut from a square of the input; the input is not
	 * recycled. Example: 300x200 gives roundPx 100 and clip 50, so src is (50, 0, 250, 200) and
	 * the output is 200x200. With borderWidth 4 the result becomes 208x208.
	 */
	public static Bitmap makeCircleBitmap(Bitmap bitmap, int borderWidth, int borderColor) {
		// Image has to fit in a square
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		float roundPx;
		float left, right, top, bottom, dstLeft, dstTop, dstRight, dstBottom;
		// Portrait or square images keep the top square rather than a centered one.
		if (width <= height) {
			roundPx = width / 2;

			top = 0;
			bottom = width;
			left = 0;
			right = width;

			height = width;

			dstLeft = 0;
			dstTop = 0;
			dstRight = width;
			dstBottom = width;
		} else {
			roundPx = height / 2;

			float clip = (width - height) / 2;

			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;

			dstLeft = 0;
			dstTop = 0;
			dstRight = height;
			dstBottom = height;
		}
		
		Bitmap output = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		paint.setAntiAlias(true);

		final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
		final Rect dst = new Rect((int)dstLeft, (int)dstTop, (int)dstRight, (int)dstBottom);
		final RectF rectF = new RectF(dst);

		canvas.drawARGB(0, 0, 0, 0);
		// A round rect with corner radius half the side is a filled circle, and SRC_IN then keeps
		// bitmap pixels only where that circle is opaque.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		
		// The border is a larger filled circle of borderColor, and the round image is drawn over
		// it inset by borderWidth on each side.
		if (borderWidth > 0) {
			final int w = output.getWidth() + 2 * borderWidth;
			final Bitmap outBitmap = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
			final Canvas c = new Canvas(outBitmap);
			
			paint.reset();
			paint.setAntiAlias(true);
			paint.setColor(borderColor);
			paint.setStyle(Paint.Style.FILL);
			c.drawCircle(w / 2, w / 2, w / 2, paint);
			final Rect srcRect = new Rect(0, 0, output.getWidth(), output.getWidth());
			final Rect dstRect = new Rect(borderWidth, borderWidth, output.getWidth() + borderWidth, output.getWidth() + borderWidth);
			c.drawBitmap(output, srcRect, dstRect, paint);
			return outBitmap;
		}
		
		return output;
	}
}
