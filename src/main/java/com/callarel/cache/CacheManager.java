package com.callarel.cache;

import android.util.Log;

import com.callarel.util.DeviceUtils;
import com.callarel.util.FileUtils;
import com.callarel.vida.VidaApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 
 * Disk based file cache.
 *  
 */

public class CacheManager {

	private final static String TAG = CacheManager.class.getSimpleName();

	/**
	 * Create the cache directory of the given type if needed and return it.
	 */
	public static File getCacheDir(String path) {
		File cacheDir = null;
		// External cache is used when writable, otherwise internal cache. A key can map to a
		// different file if storage availability changes.
		if (VidaApp.isExternalStorageWritable()) {

			cacheDir = new File(VidaApp.getInstance()
					.getExternalCacheDir(),path);

		} else {

			cacheDir = new File(VidaApp.getInstance().getCacheDir(), path);
		}

		// The File is returned whether or not mkdirs succeeds.
		if (!cacheDir.exists() || !cacheDir.isDirectory()) {

			cacheDir.mkdirs();
		}

		return cacheDir;
	}

	/**
	 * 
	 * Retrieve the String contained in a local cached file
	 * 
	 * @return The String , maybe null
	 */
	public static String getString(String key) {

		LazyString cacheString = getObject(key);

		if (null != cacheString) {
			return cacheString.getString();
		}

		return null;
	}

	/**
	 * 
	 * Save the String into a local cache file
	 * 
	 */
	public static void putString(String key, String value) {
		putObject(key, new LazyString(value));
	}

	/**
	 * 
	 * Retrieve the object contained in a local cached file
	 * 
	 * @return The object , maybe null
	 */
	public static LazyString getObject(String key) {
		File dataCacheDir = getCacheDir("data_cache");
		// The file name comes from DeviceUtils.md5 of the key, so any key string becomes a usable
		// file name.
		String dataCacheFileName = DeviceUtils.md5(key);
		File dataCacheFile = new File(dataCacheDir, dataCacheFileName);
		LazyString result = null;

		if (dataCacheFile.exists() && dataCacheFile.isFile()) {
			ObjectInputStream inputStream = null;
			FileInputStream fileStream = null;
			try {
				fileStream = new FileInputStream(dataCacheFile);
				inputStream = new ObjectInputStream(fileStream);
				result = (LazyString) inputStream.readObject();
				return result;
			} catch (Exception e) {
				Log.e(TAG, e.toString(), e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString(), e);
					}
				} else if (fileStream != null) {
					try {
						fileStream.close();
					} catch (IOException e) {
						Log.e(TAG, e.toString(), e);
					}
				}
			}
		}

		return result;
	}

	/**
	 * 
	 * Save the object into a local cache file
	 * 
	 */
	public static void putObject(String key, LazyString value) {
		File dataCacheDir = getCacheDir("data_cache");
		String dataCacheFileName = DeviceUtils.md5(key);
		File dataCacheFile = new File(dataCacheDir, dataCacheFileName);

		if (dataCacheFile.exists() && dataCacheFile.isFile()) {
			// The old entry is removed first. If the write then fails, the key reads back as
			// missing or unreadable.
			dataCacheFile.delete();
		}

		ObjectOutputStream outputStream = null;
		try {
			outputStream = new ObjectOutputStream(new FileOutputStream(
					dataCacheFile));
			outputStream.writeObject(value);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(TAG, e.toString(), e);
				}
			}
		}
	}

	/**
	 * 
	 * Retrieve the cache file by url
	 * 
	 * @return File
	 */
	public static File getFileCacheFile(String url) {
		// ImageLoader downloads into and decodes from this path.
		File imageDir = getCacheDir("file_cache");
		String imageFileName = DeviceUtils.md5(url);
		return new File(imageDir, imageFileName);
	}

	/**
	 * 
	 * Delete the cached file for the given url.
	 * 
	 * @param cacheDir
	 *            name of the cache directory
	 */
	public static void clearCache(String url, String cacheDir) {
		// cacheDir must match the directory used when writing, for example "file_cache" for
		// getFileCacheFile entries.
		File file = getCacheDir(cacheDir);
		String cacheFileName = DeviceUtils.md5(url);
		File cacheFile = new File(file, cacheFileName);
		FileUtils.deleteFile(cacheFile.getAbsolutePath());
	}
}
