/*
 * Hosts three tabs in one container, swapping their fragments with hide and show instead of
 * replacing them, so each keeps its state once added. onCreate picks the fragment set from
 * SessionStore.hasCredentials, opens the first tab or the profile's follower list, checks for an
 * app update and listens for upload broadcasts. Vendor sign-ins and the sign-up screen both end in
 * restartWithRefresh, which starts a fresh instance so that onCreate rebuilds the tabs for the new
 * session.
 */
package com.callarel.vida.v2.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.callarel.app.DeviceInfo;
import com.callarel.debug.DebugActivity;
import com.callarel.util.AppUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseCache;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;
import com.douban.api.Douban;
import com.kaixin001.sdk.Kaixin;
import com.renren.api.connect.android.Renren;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

/**
 * Home screen: a tab bar over the feeds, discover and profile tabs. A guest has the log-in tab in
 * place of the feeds and the profile. Tapping the shown tab again calls its refresh(). The sign-ins
 * of the log-in tab end in restartWithRefresh(true).
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	/** A tab that can be brought back to its top when its button is tapped again. */
	public interface Refreshable {
		void refresh();
	}

	/**
	 * Request code that onActivityResult matches, so that only the sign-up screen's result is
	 * handled.
	 */
	private static final int REQUEST_SIGNUP = 1;
	/** SignupActivity's result for an account's first sign-in. */
	private static final int RESULT_FIRST_SIGNIN = 1122;
	/** Extra "action" of UriRouter.openFriends: the profile tab with its followers. */
	private static final int ACTION_FOLLOWERS = 1211;

	/**
	 * Index i here names the button for fragments[i]; the two arrays must keep the same length and
	 * order.
	 */
	private final int[] tabIds = { R.id.main_tab_feeds, R.id.main_tab_discover, R.id.main_tab_profile };
	private Fragment[] fragments;
	/**
	 * -1 until the first selectTab, meaning no fragment is shown yet.
	 */
	private int currentTab = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		if (SessionStore.hasCredentials()) {
			fragments = new Fragment[] { new FeedsFragment(), new DiscoverFragment(), new UserProfileFragment() };
		} else {
			Fragment login = new LoginFragment();
			// One LoginFragment instance sits at both index 0 and index 2, so moving between those
			// tabs finds the same fragment and selectTab skips the transaction.
			fragments = new Fragment[] { login, new DiscoverFragment(), login };
		}
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		// The debug screen opens from a long press on a tab, in a debug build or with the debug views on.
		findViewById(R.id.main_tab_profile).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (DeviceInfo.debugMode || NormalPrefs.isDebugUi()) {
					startActivity(new Intent(MainActivity.this, DebugActivity.class));
				}
				// Returns true even when the debug screen stays closed, so the long press is
				// always consumed and no click follows it.
				return true;
			}
		});
		// The follower action needs the signed-in set, where index 2 is a UserProfileFragment; a
		// guest falls back to tab 0. showTab runs before selectTab(2) adds the fragment.
		if (getIntent().getIntExtra("action", 0) == ACTION_FOLLOWERS
				&& fragments[2] instanceof UserProfileFragment) {
			((UserProfileFragment) fragments[2]).showTab(UserProfileFragment.Tab.FOLLOWER);
			selectTab(2);
		} else {
			selectTab(0);
		}
		// Sent with no caching and with the version code, so each onCreate asks the server afresh.
		RequestExecutor.getInstance().requestApi(ApiType.ApkUpdate, null, new VersionUpdateCallback(this),
				CachePolicy.NoCache, this, DeviceInfo.versionCode);
		// Registered here and unregistered in onDestroy, so the pair spans the whole life of this
		// instance.
		registerReceiver(uploadStatusReceiver, new IntentFilter("com.callarel.vida.upload_status"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(uploadStatusReceiver);
		super.onDestroy();
	}

	/** UploadManager's broadcast when an upload ends: the profile redraws, and reloads after a success. */
	private BroadcastReceiver uploadStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The profile fragment is added only when its tab is first selected, so a broadcast
			// before that is ignored; the "refresh" extra defaults to false.
			if (fragments[2] instanceof UserProfileFragment && fragments[2].isAdded()) {
				((UserProfileFragment) fragments[2]).refresh(intent.getBooleanExtra("refresh", false));
			}
		}
	};

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (tabIds[i] == v.getId()) {
				// Example: with feeds (0) shown, tapping feeds calls refresh() if the fragment is
				// Refreshable, and otherwise selectTab(0) only re-marks the button; tapping
				// discover calls selectTab(1).
				if (i == currentTab && fragments[i] instanceof Refreshable) {
					((Refreshable) fragments[i]).refresh();
				} else {
					selectTab(i);
				}
			}
		}
	}

	private void selectTab(int index) {
		Fragment shown = currentTab >= 0 ? fragments[currentTab] : null;
		Fragment next = fragments[index];
		currentTab = index;
		for (int i = 0; i < tabIds.length; i++) {
			findViewById(tabIds[i]).setSelected(i == index);
		}
		// True for a guest moving between tabs 0 and 2, which share one fragment; only the button
		// highlight changes.
		if (shown == next) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (shown != null) {
			ft.hide(shown);
		}
		// A fragment is added the first time its tab is chosen and is only shown after that.
		if (next.isAdded()) {
			ft.show(next);
		} else {
			ft.add(R.id.main_content, next);
		}
		ft.commit();
	}

	/** Starts the home screen anew for the session as it is now; refresh drops the cached responses. */
	public void restartWithRefresh(boolean refresh) {
		if (refresh) {
			ResponseCache.clearAll();
		}
		// The new instance's onCreate rereads the credentials; finish removes this instance so the
		// old tabs don't stay on the activity stack.
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void openSignup() {
		startActivityForResult(new Intent(this, SignupActivity.class), REQUEST_SIGNUP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_SIGNIN (1122) or RESULT_OK restarts the screen with a cleared cache; a
		// cancelled sign-up leaves the screen as it is.
		if (requestCode == REQUEST_SIGNUP && (resultCode == RESULT_FIRST_SIGNIN || resultCode == RESULT_OK)) {
			restartWithRefresh(true);
		}
	}

	public void loginWithTencent() {
		Tencent.login(this, new Tencent.AuthListener() {
			@Override
			public void onComplete(String token, String openId, String nickname) {
				// The openId is passed both as user_id and as the secret.
				signupWithVendor("qq-weibo", token, openId, openId, nickname);
			}
		});
	}

	public void loginWithWeiboSso() {
		new SsoHandler(this).authorize(new SsoHandler.AuthListener() {
			@Override
			public void onComplete(String token, String uid, String nickname) {
				// With a null secret, signupWithVendor leaves "secret" out of the request.
				signupWithVendor("weiboer", token, uid, null, nickname);
			}
		});
	}

	public void openLogin(String vendor) {
		// Only "renren" and "douban" start a sign-in; any other vendor string does nothing, and a
		// null one throws.
		if (vendor.equals("renren")) {
			Renren.authorize(this, new Renren.AuthListener() {
				@Override
				public void onComplete(String token, String uid, String nickname) {
					signupWithVendor("renren", token, uid, null, nickname);
				}
			});
		} else if (vendor.equals("douban")) {
			Douban.authorize(this, new Douban.AuthListener() {
				@Override
				public void onComplete(String token, String uid, String nickname) {
					signupWithVendor("douban", token, uid, null, nickname);
				}
			});
		}
	}

	public void loginWithKaixin() {
		Kaixin.authorize(this, new Kaixin.AuthListener() {
			@Override
			public void onComplete(String token, String uid, String nickname) {
				signupWithVendor("kaixin001", token, uid, null, nickname);
			}
		});
	}

	/** Signs in (or up) with the account that a vendor's sign-in handed back. */
	private void signupWithVendor(String vendor, String token, String userId, String secret, String name) {
		MessageUtils.showProgress(this, getString(R.string.signin_waiting));
		RequestParams params = new RequestParams();
		params.add("vendor", vendor);
		params.add("token", token);
		if (secret != null) {
			params.add("secret", secret);
		}
		params.add("user_id", userId);
		params.add("name", name);
		params.add("uuid", AppUtils.getAndroidId());
		RequestExecutor.getInstance().requestApi(ApiType.SignupWithVendors, params, vendorCallback, this);
	}

	private ResponseHandler vendorCallback = new ResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject data = JsonHelper.getObject(JsonHelper.parseObject(content), "data");
			// Success needs HTTP 200 and a "data" object; the user is saved before the restart
			// begins.
			if (statusCode == 200 && data != null) {
				AuthUtil.saveUser(data);
				restartWithRefresh(true);
			} else {
				// Any other status, or a missing "data" object, goes to the handler's onError with
				// the status code.
				onError(statusCode);
			}
		}

		@Override
		public void onComplete() {
			MessageUtils.dismissProgress();
		}
	};
}
