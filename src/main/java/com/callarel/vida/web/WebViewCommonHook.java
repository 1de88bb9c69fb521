/*
 * Methods a page's script calls on the commonHook object to drive the app: setting the title,
 * routing links, opening stories, users and web screens, and closing or stepping back. The
 * activity and the WebView are held through weak references, so the hook does not keep them alive.
 * Script calls arrive off the UI thread, which is why the methods that touch views post their work
 * to it.
 */
package com.callarel.vida.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.callarel.api.JsonResponse;
import com.callarel.debug.DebugLogger;
import com.callarel.util.MessageUtils;
import com.callarel.vida.VidaApp;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.activities.StoryShowActivity;

import java.lang.ref.WeakReference;

public class WebViewCommonHook {

	WeakReference<WebViewActivity> activityRef;
	WeakReference<WebView> webview;
	public WebViewCommonHook(WebViewActivity a, WebView webview) {
		this.webview =new WeakReference<WebView>(webview);
		this.activityRef = new WeakReference<WebViewActivity>(a);
	}
	
	@JavascriptInterface
	public void setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			activityRef.get().showTitle(title);
		}
	}
	
	@JavascriptInterface
	public void analystLink(final String link) {
		// Links go through UriRouter.route, so unknown schemes or hosts are silently ignored.
		UriRouter.route(link, webview.get().getContext());
	}
	
	@JavascriptInterface
	public void gotoMoment(String data) {
		// optInt gives 0 when the JSON lacks an id, and the story screen is still opened, with id
		// 0.
		int storyId = JsonResponse.parse(data).optInt("id");
		Intent intent = new Intent(VidaApp.getInstance(), StoryShowActivity.class);
		intent.putExtra("story_id", storyId);
		activityRef.get().startActivity(intent);
	}
	
	@JavascriptInterface
	public void gotoUser(String data) {
		int userId = JsonResponse.parse(data).optInt("id");
		Intent intent = new Intent(VidaApp.getInstance(), UserActivity.class);
		intent.putExtra("id", userId);
		activityRef.get().startActivity(intent);
	}
	
	@JavascriptInterface
	public void openWebview(String data) {
		DebugLogger.logTest("open web view");
        String url = JsonResponse.parse(data).optString("url");
        Intent intent = new Intent(VidaApp.getInstance(), WebViewActivity.class);
        intent.putExtra("url", url);
        // Request code 200 makes the host reload its page when this child web screen returns.
        activityRef.get().startActivityForResult(intent, 200);
	}

	@JavascriptInterface
	public void openSystemUrl(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		activityRef.get().startActivity(intent);
	}

	@JavascriptInterface
	public void closeWeb() {
		if (activityRef.get() != null) {
			// Unlike finish(), this closes the screen at once and reports RESULT_OK to the caller.
			activityRef.get().setResult(Activity.RESULT_OK);
			activityRef.get().finish();
		}
	}
	
	@JavascriptInterface
	public void finish() {
		if (activityRef.get() != null) {
			final WebView w = webview.get();
			if (w != null) {
				w.post(new Runnable() {
					@Override
					public void run() {
						// Steps back through the page history first, and closes the screen only
						// from the first page, without setting a result.
						if (w.canGoBack()) {
							w.goBack();
						} else if (activityRef.get() != null) {
							activityRef.get().finish();
						}
					}
				});
			}
		}
	}

	@JavascriptInterface
	public void clearHistory(){
		final WebView w = webview.get();
		if(w!=null){
			w.post(new Runnable() {
				@Override
				public void run() {
					w.clearHistory();
				}
			});
		}
	}

	@JavascriptInterface
	public void toast(final String str){
		if(webview.get()!=null){
			Activity activity=(Activity)webview.get().getContext();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The WebView is checked again on the UI thread, since it may be gone by the
					// time the runnable runs.
					if(webview.get()!=null)
						MessageUtils.showToast(str);
				}
			});
		}
	}
}
