/*
 * Fetches the interactive filter list from the ActivityFilters endpoint, marks entries whose ids
 * are not in the locally stored seen-filter ids as new, and counts them. Each entry becomes a
 * FilterEntry that loads an icon and a texture bitmap. When both have arrived, it decrypts the
 * shaders, builds an ActivityFilter and inserts it into the public filters list, which is kept in
 * descending order value. Nothing is populated until loadFilters is called, and results arrive
 * asynchronously through the API callback.
 */
package com.callarel.vida.media;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.api.ApiRequest;
import com.callarel.api.JsonResponse;
import com.callarel.cache.CacheManager;
import com.callarel.camera.CameraPrefs;
import com.callarel.camera.filter.ActivityFilter;
import com.callarel.debug.DebugLogger;
import com.callarel.media.ImageLoadCallback;
import com.callarel.media.ImageLoader;
import com.callarel.util.CipherUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ActivityFilterManager {
	/**
	 * Created on the first getInstance call.
	 */
	private static ActivityFilterManager instance = null;

	/**
	 * Built filters, sorted by descending order value through addFilter, filled in as each entry's
	 * two images finish loading.
	 */
	public List<ActivityFilter> filters = new ArrayList<ActivityFilter>();
	/**
	 * One entry per filter in the latest response; each stays referenced here while its image
	 * loads are pending.
	 */
	private List<FilterEntry> filterItems = new ArrayList<FilterEntry>();
	private ImageLoader imageLoader = new ImageLoader();
	/**
	 * Count of filters in the latest response whose ids were not in the seen list; lowered when
	 * such a filter is toggled off.
	 */
	public volatile int newFilterCount;

	public static ActivityFilterManager getInstance() {
		if (instance == null) {
			instance = new ActivityFilterManager();
		}

		return instance;
	}

	/**
	 * Requests fresh data that bypasses the cache; the result is handled by responseListener, not
	 * returned.
	 */
	public void loadFilters() {
		final ApiConfig.Endpoint api = ApiConfig.Endpoint.ActivityFilters;
		final ApiRequest.CacheControl cacheControl = ApiRequest.CacheControl.NoCache;
		ApiManager.getInstance().request(api, null, responseListener, cacheControl);
	}

	private ApiCallback responseListener = new ApiCallback() {
		@Override
		public void onStatusResponse(ApiConfig.Endpoint name, int statusCode, JsonResponse obj) {
		}

		@Override
		public void onSuccess(ApiConfig.Endpoint name, JsonResponse result) {
			if (name == ApiConfig.Endpoint.ActivityFilters) {
				try {
					if (result != null) {
						// Expects the shape data.interactive_filters holding a list of filter
						// objects; a missing key throws and lands in the catch below.
						List<JsonResponse> objs = result.getObject("data").getObjectList("interactive_filters");
						// Drops entries from any previous response before rebuilding; filters
						// already in the filters list stay there.
						filterItems.clear();

						// load local last known filters
						String existing_filters = CameraPrefs.getSeenFilterIds();
						// Splits on runs of non-digits, so any separator works, e.g. "3,7;12"
						// gives ["3","7","12"]; a null stored string throws here and is caught
						// below.
						List<String> existingIds = Arrays.asList(existing_filters.split("\\D+"));
						newFilterCount = 0;

						for (JsonResponse obj : objs) {
							String id = String.valueOf(obj.optInt("id"));
							// Ids are compared as whole decimal strings, so id 12 matches only the
							// token "12", not "112".
							if (!existingIds.contains(id)) {
								newFilterCount++;
								filterItems.add(new FilterEntry(obj, true));
							} else {
								filterItems.add(new FilterEntry(obj, false));
							}
						}
					}
				} catch (Exception e) {
					// A failure part way leaves filterItems partly filled and newFilterCount at
					// the number of new ids counted so far.
					DebugLogger.logTest("error " + e);
				}
			}
		}

		@Override
		public void onError(ApiConfig.Endpoint name, String error) {
		}
	};

	/**
	 * Pairs one filter's JSON with its two bitmaps; building waits until both are present.
	 */
	private class FilterEntry {
		public JsonResponse dataObject;
		private Bitmap texture;
		private Bitmap icon;
		private boolean isNew;

		public FilterEntry(JsonResponse dataobj, boolean isNew) {
			this.dataObject = dataobj;

			String textureFileUrl = dataobj.optString("texture");
			String iconFileUrl = dataobj.optString("icon");
			this.isNew = isNew;

			// Both loads start from the constructor and may finish in either order, so each
			// callback goes through checkReady.
			imageLoader.load(iconLoadCallback, iconFileUrl);
			imageLoader.load(textureLoadCallback, textureFileUrl);
		}

		/**
		 * Reads the filter fields from the JSON, then decodes the shaders; any failure in
		 * decoding, decryption or file lookup skips this filter after printing the stack trace.
		 */
		private void buildFilter() {
			int effectId = dataObject.optInt("id");
			int order = dataObject.optInt("order");
			String name = dataObject.optString("name");
			int momentType = dataObject.optInt("moment_id");
			String momentTypeName = dataObject.optString("moment_name");
			String strParams = dataObject.optString("filter_params");
			String description = dataObject.optString("description");
			boolean sticky = (dataObject.optInt("sticky") != 0);
			
			try {
				// Shader source is Base64 text decrypted with CipherUtil's user key, then turned
				// into a String with the platform default charset.
				String vshader = new String(CipherUtil.decrypt(
						CipherUtil.getUserKey(),
						Base64.decode(dataObject.optString("vshader"), Base64.DEFAULT)));
				String fshader = new String(CipherUtil.decrypt(
						CipherUtil.getUserKey(),
						Base64.decode(dataObject.optString("fshader"), Base64.DEFAULT)));
				// The texture is passed as its cached file path, looked up by the same URL given
				// to the image loader, not as the loaded bitmap.
				String texture = CacheManager.getFileCacheFile(
						dataObject.optString("texture")).getAbsolutePath();
				DebugLogger.logTest("texture file is " + texture);

				// filter_params is a comma list, e.g. "a,b" gives ["a","b"]; empty or missing
				// gives an empty array.
				ActivityFilter filter = new ActivityFilter(effectId, name,
						vshader, fshader, order, icon, texture, momentType,
						momentTypeName, TextUtils.isEmpty(strParams) ? new String[0]
								: strParams.split(","), description, sticky);

				// New filters start enabled, seen ones disabled.
				filter.setEnabled(isNew);
				filter.setToggleListener(new ActivityFilter.ToggleListener() {
					@Override
					public void onToggle(boolean prev, boolean newToggle) {
						// Only a change from on to off lowers the new count; turning a filter on
						// never raises it.
						if (prev && !newToggle) {
							DebugLogger.logTest("remove new activity " + newFilterCount);
							newFilterCount--;
						}
					}
				});

				addFilter(filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Stores the icon and tries to build; failures are ignored, so an entry whose icon never
		 * loads never produces a filter.
		 */
		private ImageLoadCallback iconLoadCallback = new ImageLoadCallback() {
			@Override
			public void onLoadStart() {
			}
		
			@Override
			public void onImageLoaded(String url, Bitmap bitmap) {
				icon = bitmap;
				checkReady();
			}
		
			@Override
			public void onLoadFailed() {
			}
		};

		private ImageLoadCallback textureLoadCallback = new ImageLoadCallback() {
			@Override
			public void onLoadStart() {
			}

			@Override
			public void onImageLoaded(String url, Bitmap bitmap) {
				texture = bitmap;
				checkReady();
			}

			@Override
			public void onLoadFailed() {
			}
		};

		/**
		 * The second image callback to arrive is the one that triggers buildFilter.
		 */
		private void checkReady() {
			if (texture != null && icon != null) {
				buildFilter();
			}
		}
	}

	/**
	 * Keeps filters in descending order, putting a new filter after every existing one with equal
	 * or higher order. Example: orders [5,3,1] plus order 3 scans 5 and 3 (i becomes 2), stops at
	 * 1, giving [5,3,3,1].
	 */
	public void addFilter(ActivityFilter af) {
		// insert ordered by order field
		int i = 0;
		for (ActivityFilter f : filters) {
			if (f.getEffectId() == af.getEffectId()) {
				// A matching effect id among the scanned entries means nothing is inserted;
				// entries after the stopping point are not checked.
				i = -1;
				break;
			} else if (f.getOrder() >= af.getOrder()) {
				++i;
			} else {
				break;
			}
		}

		if (i >= 0) {
			filters.add(i, af); // insert filter
		}
	}
}
