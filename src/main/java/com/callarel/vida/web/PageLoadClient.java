/*
 * Web page client that drives the hosting activity's top bar by whether a page belongs to the API
 * host, injects the Basic auth string into API pages, and answers HTTP auth challenges from that
 * host with the stored session token and secret. After each finished load it clears the history
 * and asks the page for its title through a JavaScript bridge. The activity is held weakly, so
 * each callback that touches it first checks that it is still alive.
 */
package com.callarel.vida.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.callarel.api.ApiConfig;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;

import java.lang.ref.WeakReference;

public class PageLoadClient extends WebViewClient {
	/**
	 * Held weakly so the client does not keep a finished activity alive; get() can return null at
	 * any callback.
	 */
	protected WeakReference<WebViewActivity> activityRef;

	public PageLoadClient(WebViewActivity activity) {
		activityRef = new WeakReference<WebViewActivity>(activity);
	}

	@Override
	public void onPageStarted(WebView wv, String url, Bitmap favicon) {
		if (this.activityRef == null || this.activityRef.get() == null) {
			return;
		}
		Uri uri = Uri.parse(url);
		// Here any host containing ApiConfig.host as a substring counts, a looser test than
		// isApiHost, which the finished-load and auth callbacks use.
		if (uri != null && uri.getHost() != null && uri.getHost().indexOf(ApiConfig.host) > -1) {
			this.activityRef.get().hideTopBar();
		} else {
			this.activityRef.get().showTopBar();
		}
	}

	@Override
	public void onPageFinished(WebView wv, String url) {
		if (wv.getUrl() != null) {
			Uri uri = Uri.parse(wv.getUrl());
			if (uri != null && isApiHost(uri.getHost())) {
				wv.loadUrl("javascript:authString=\"" + AuthUtil.basicAuthHeader() + "\";");
				if (this.activityRef != null && this.activityRef.get() != null) {
					this.activityRef.get().hideTopBar();
				}
			} else {
				if (this.activityRef != null && this.activityRef.get() != null) {
					this.activityRef.get().showTopBar();
				}
			}

			// Runs after every finished load, so back navigation in this view never reaches
			// earlier pages.
			wv.clearHistory();
			// The title only arrives if an object named commonHook is exposed on the page's
			// window.
			wv.loadUrl("javascript:( function () { window.commonHook.setTitle(document.title); } ) ()");
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView wv, HttpAuthHandler handler, String host, String realm) {
		if (isApiHost(host)) {
			handler.proceed(SessionStore.getToken(), SessionStore.getSecret());
		} else {
			super.onReceivedHttpAuthRequest(wv, handler, host, realm);
		}
	}

	/**
	 * Matches the host itself or any subdomain, ignoring case: with ApiConfig.host "api.x.com",
	 * both "API.x.com" and "m.api.x.com" match, but "otherapi.x.com" does not, since the suffix
	 * must begin with a dot. A null host or an unset ApiConfig.host gives false.
	 */
	private static boolean isApiHost(String host) {
		if (host == null || ApiConfig.host == null) {
			return false;
		}
		String h = host.toLowerCase();
		String api = ApiConfig.host.toLowerCase();
		return h.equals(api) || h.endsWith("." + api);
	}
}
