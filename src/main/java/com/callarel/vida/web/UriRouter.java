/*
 * Turns a link string into a screen launch. route() sorts the link by scheme. Plain http(s) and
 * the sys- variants go to an outside viewer, and the mt- and vida- http variants go to the in-app
 * web screen. mt links open a story, and vida links open one of the app screens chosen by host,
 * with ids and text read from the query through the three parameter helpers. Links that cannot be
 * parsed or are not known are ignored.
 */
package com.callarel.vida.web;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.callarel.camera.CameraLauncher;
import com.callarel.util.FileUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UploadManagerActivity;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.media.FileStorage;
import com.callarel.vida.v2.activities.CommentListActivity;
import com.callarel.vida.v2.activities.FeaturedUserActivity;
import com.callarel.vida.v2.activities.MainActivity;
import com.callarel.vida.v2.activities.NotificationActivity;
import com.callarel.vida.v2.activities.SettingsActivity;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.activities.TaskActivity;
import com.callarel.vida.v2.activities.UploadActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.config.SessionStore;

public class UriRouter {
	/**
	 * Returns the query value as an int, or the default when the value is absent, empty or not an
	 * integer. For example, id=12 gives 12, while id=abc or a value beyond int range makes
	 * Integer.valueOf throw and yields the default.
	 */
	public static int getIntParam(Uri uri, String param, int defaultValue) {
		String val = uri.getQueryParameter(param);
		if (!TextUtils.isEmpty(val)) {
			try {
				return Integer.valueOf(val);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}
	
	/**
	 * An empty value counts as missing, so name= returns the default just as an absent name does.
	 */
	public static String getStringParam(Uri uri, String param, String defaultValue) {
		String val = uri.getQueryParameter(param);
		if (!TextUtils.isEmpty(val)) {
			return val;
		}
		return defaultValue;
	}
	
	/**
	 * Only presence matters: name_unique=0 still counts as set, while name_unique= does not.
	 */
	public static boolean hasParam(Uri uri, String param) {
		String val = uri.getQueryParameter(param);
		return !TextUtils.isEmpty(val);
	}
	
	public static void route(String url, Context context) {
		if (TextUtils.isEmpty(url))
			return;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme(), host = uri.getHost();
		// A link with no scheme or host, such as a bare path, cannot be routed and is dropped.
		if (scheme == null || host == null)
			return;

		if (scheme.equals("http") || scheme.equals("https")) {
			openExternalUrl(context, url);
		} else if (scheme.equals("mt-http") || scheme.equals("mt-https")) {
			openWebUrl(context, url.substring(3));
		}else if (scheme.equals("vida-http") || scheme.equals("vida-https")) {
			openWebUrl(context, url.substring(5));
		}else if (scheme.equals("sys-http") || scheme.equals("sys-https")) {
			openExternalUrl(context, url.substring(4));
		}else if (scheme.equals("mt")) {
			// mt://...?id=&activity_id=
			int storyId = getIntParam(uri, "id", 0);
			// Both ids must be positive here. moment_show below differs: it accepts a missing
			// activity_id and passes 0 as the photo id.
			int activityId = getIntParam(uri, "activity_id", 0);
			if (storyId > 0 && activityId > 0) {
				openStory(context, storyId, activityId);
			}
		} else if (scheme.equals("vida")) {
			host = host.replace("-", "_");
			if (host.equals("notifications")) {
				openActivity(context, NotificationActivity.class);
			} else if (host.equals("settings")) {
				openActivity(context, SettingsActivity.class);
			} else if (host.equals("featured_users")) {
				openActivity(context, FeaturedUserActivity.class);
			} else if (host.equals("uploading_list")) {
				openActivity(context, UploadManagerActivity.class);
			} else if (host.equals("user_show")) {
				// ~vida/user_show?id=
				int userId = getIntParam(uri, "id", 0);
				if (userId > 0) {
					openUser(context, userId);
				}
			} else if (host.equals("user_followers")) {
				// vida://user_followers?id=
				int userId = getIntParam(uri, "id", 0);
				if (userId > 0) {
					openFriends(context, userId);
				}
			} else if (host.equals("moment_create")) {
				// ~vida/moment_create?category=&name=&name_unique=1
				String category = getStringParam(uri, "category", "");
				String defaultName = getStringParam(uri, "name", "");
				boolean unique = hasParam(uri, "name_unique");
				// The presence flag is passed on as 1 or 0, and the name defaults to an empty
				// string when absent.
				openMomentCreate(context, category, defaultName, unique ? 1 : 0);
			} else if (host.equals("moment_show")) {
				// ~vida/moment_show?id=&activity_id=
				int storyId = getIntParam(uri, "id", 0);
				int activityId = getIntParam(uri, "activity_id", 0);
				if (storyId > 0) {
					openStory(context, storyId, activityId);
				}
			} else if (host.equals("moment_search")) {
				// ~vida/moment_search?query=
				String query = getStringParam(uri, "query", "");
				openSearch(context, query);
			} else if (host.equals("moment_comment_list")) {
				// ~vida/moment_comment_list?id=
				int id = getIntParam(uri, "id", 0);
				if (id > 0) {
					openComments(context, id, "Moment");
				}
			} else if (host.equals("activity_comment_list")) {
				// ~vida/activity_comment_list?id=
				int id = getIntParam(uri, "id", 0);
				if (id > 0) {
					openComments(context, id, "Activity");
				}
			} else if (host.equals("user_friends")) {
				// ~vida/user_friends?id=
				int id = getIntParam(uri, "id", 0);
				if (id > 0) {
					openFriends(context, id);
				}
			} else if (host.equals("camera")) {
				// vida://camera
				String filterName = getStringParam(uri, "name", "");
				// openCamera casts the context to an Activity, so this branch needs a link routed
				// from an activity context.
				openCamera(context, filterName);
			}
		}

	}

    public static void openWebUrl(Context context, String url) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
	public static void openExternalUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}
	
	public static void openSearch(Context context, String key) {
		Intent intent = new Intent(context, TaskActivity.class);
		intent.putExtra("q", key);
		context.startActivity(intent);
	}
	
	public static void openStory(Context context,int momentid,int photoid) {
		Intent intent = new Intent(context, StoryShowActivity.class);
		intent.putExtra("story_id", momentid);
		intent.putExtra("photo_id", photoid);
		context.startActivity(intent);
	}
	
	public static void openUser(Context context, int uid) {
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("id", uid);
		context.startActivity(intent);
	}
	
	public static void openFriends(Context context, int uid) {
		// Drops the signed-in user's cached followed list, then brings MainActivity back to the
		// top with action code 1211, so the next request for that list is not served from cache.
		RequestExecutor.getInstance().invalidateApiCache(ApiConfig.ApiType.UserFollowed, SessionStore.getUserId());
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("action", 1211);
		context.startActivity(intent);
	}
	
	public static void openActivity(Context context, Class cls) {
		Intent intent = new Intent(context, cls);
		context.startActivity(intent);
	}
	
	public static void openMomentCreate(Context context, String category, String defaultName, int unique) {
		// Without stored credentials only a toast is shown. Otherwise the draft_library directory
		// is deleted first, so the upload screen starts with no leftover drafts.
		if (SessionStore.hasCredentials()) {
			FileUtils.deletePath(FileStorage.getDirectory("draft_library").getAbsolutePath());
			Intent intent = new Intent(context, UploadActivity.class);
			intent.putExtra("extra_name", defaultName);
			intent.putExtra("unique", unique);
			context.startActivity(intent);
		} else {
			MessageUtils.showToast(context.getString(R.string.no_signin_create_story));
		}
	}
	
	public static void openComments(Context context, int id, String type) {
		Intent intent = new Intent(context, CommentListActivity.class);
		intent.putExtra("commentableId", id);
		intent.putExtra("commentableType", type);
		intent.putExtra("from", "notification");
		context.startActivity(intent);
	}
	
	public static void openCamera(Context context, String filterName) {
		// Request code 1234 sends the camera result back to that activity's onActivityResult.
		CameraLauncher.launch((Activity) context, 1234, filterName);
	}
}
