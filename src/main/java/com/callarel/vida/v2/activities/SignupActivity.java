/*
 * Collects a nickname, sends it with the device's Android ID to the Signup API, and finishes with
 * a result code the calling screen reads. The navigation view and the Back key both finish with
 * RESULT_CANCELED, and only the Back key also logs a cancel event. A successful response is read
 * through its "data" object: a missing object falls through to the handler's error path, and
 * otherwise AuthUtil.saveUser decides between result 1122 and RESULT_OK. The progress dialog shown
 * before the request is closed in onComplete.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.callarel.util.AppUtils;
import com.callarel.util.BitmapUtil;
import com.callarel.util.MessageUtils;
import com.callarel.debug.DebugLogger;
import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.widget.HelveEditText;
import com.callarel.vida.widget.HelveTextView;

import org.json.JSONObject;

public class SignupActivity extends BaseActivity {

	private ImageView naviLeftView;
	private HelveEditText nicknameEdit;
	private HelveTextView createButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);

		naviLeftView = (ImageView) findViewById(R.id.signup_navi_left);
		nicknameEdit = (HelveEditText) findViewById(R.id.signup_nickname);
		createButton = (HelveTextView) findViewById(R.id.signup_create);

		// The button's text gets a color state list, so its pressed state shows in the text color.
		createButton.setTextColor(BitmapUtil.createPressedColorList());

		naviLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSignup();
			}
		});
	}

	@Override
	public void onBackPressed() {
		DebugLogger.trackEventWithParams("signup", "vida", "cancel");
		setResult(RESULT_CANCELED);
		finish();
	}

	private void submitSignup() {
		// Trimming makes a nickname of only whitespace count as empty, so it shows the error toast
		// and sends no request.
		String nickname = nicknameEdit.getText().toString().trim();

		if (nickname.length() > 0) {
			MessageUtils.showProgress(this, getString(R.string.signup_waiting));

			String deviceId = AppUtils.getAndroidId();

			RequestParams params = new RequestParams();
			params.add("name", nickname);
			params.add("uuid", deviceId);

			// The activity is passed along with the callback, and the signup flow continues only
			// in signupCallback.
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.Signup, params, signupCallback, this);
		} else {
			MessageUtils.showToast(getString(R.string.nickname_error));
		}
	}

	private ResponseHandler signupCallback = new ResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			// A body that is not JSON, or has no "data" object, is handled like a failed request
			// by passing its status code to onError.
			JSONObject data = JsonHelper.getObject(JsonHelper.parseObject(content), "data");
			if (data == null) {
				onError(statusCode);
				return;
			}
			// Both outcomes finish the screen. Result 1122 is set when saveUser returns true, and
			// RESULT_OK when it returns false.
			if (AuthUtil.saveUser(data))
				setResult(1122);
			else {
				setResult(RESULT_OK);
			}
			finish();
		}

		@Override
		public void onComplete() {
			// Closes the progress dialog opened in submitSignup before the request was made.
			MessageUtils.dismissProgress();
		}
	};

}
