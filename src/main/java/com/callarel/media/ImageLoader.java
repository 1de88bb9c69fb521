/*
 * Loads bitmaps for callbacks from a weak in-memory map, or else on a pausable background pool
 * from a local draft file or the file cache, downloading into the cache on a miss. viewTags binds
 * each callback to its latest url, so a callback reused for another url never receives a stale
 * result. Results are posted through a Handler bound to the Looper of the thread that constructed
 * the loader.
 */
package com.callarel.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.callarel.cache.CacheManager;
import com.callarel.util.BitmapUtil;
import com.callarel.vida.media.FileStorage;

import java.util.WeakHashMap;

public class ImageLoader {

	/**
	 * Keys are the url strings held weakly, so an entry can vanish once no other reference to its
	 * key String remains.
	 */
	private final WeakHashMap<String, Bitmap> memoryCache;

	private final WeakHashMap<ImageLoadCallback, String> viewTags;

	private ThreadPoolManager threadPool;

	private Handler mainHandler;

	public ImageLoader() {
		memoryCache = new WeakHashMap<String, Bitmap>();
		viewTags = new WeakHashMap<ImageLoadCallback, String>();
		threadPool = new ThreadPoolManager();
		mainHandler = new Handler();
	}

	public void resume() {
		threadPool.resume();
	}

	public void pause() {
		threadPool.pause();
	}

	public void destroy() {
		threadPool.shutdown();
		synchronized (viewTags) {
			viewTags.clear();
		}
		synchronized (memoryCache) {
			memoryCache.clear();
		}
	}

	public void load(ImageLoadCallback view, String url) {
		load(view, url, false, 0, 0);
	}

	public void load(final ImageLoadCallback view, final String url,
			final boolean isLocal, final int w, final int h) {
		if (view == null || TextUtils.isEmpty(url)) {
			return;
		}
		synchronized (viewTags) {
			// Registering before the cache lookup makes any earlier in-flight load for this
			// callback drop its result.
			viewTags.put(view, url);
		}
		final Bitmap bitmap;
		synchronized (memoryCache) {
			bitmap = memoryCache.get(url);
		}
		if (bitmap != null) {
			view.onImageLoaded(url, bitmap);
		} else {
			view.onLoadStart();
			threadPool.execute(new Runnable() {
				public void run() {
					Bitmap bm = null;
					if (isLocal) {
						bm = BitmapUtil.decodeFile(FileStorage.getDraftFile(
								url, "image-"));
					} else {
						bm = BitmapUtil.decodeSampledFile(
								CacheManager.getFileCacheFile(url), w, h);
						// On a cache miss or an undecodable file, download and then decode once
						// more.
						if (bm == null) {
							BitmapUtil.downloadToCache(url);
							bm = BitmapUtil.decodeSampledFile(
									CacheManager.getFileCacheFile(url), w, h);
						}
					}
					final Bitmap fbm = bm;
					String bind;
					synchronized (viewTags) {
						bind = viewTags.get(view);
					}
					if (bm != null) {
						synchronized (memoryCache) {
							memoryCache.put(url, bm);
						}
					}
					// only deliver if the view is still bound to this url
					if (bind != null && TextUtils.equals(bind, url)) {
						mainHandler.post(new Runnable() {
							public void run() {
								String current;
								synchronized (viewTags) {
									current = viewTags.get(view);
								}
								// Checked again on the main thread because load may have rebound
								// the callback to another url after the worker's check.
								if (!TextUtils.equals(current, url)) {
									return;
								}
								if (fbm != null) {
									view.onImageLoaded(url, fbm);
								} else {
									view.onLoadFailed();
								}
							}
						});
					}
				}
			});
		}
	}
}
