/*
 * Screen that sends an invitation message through the UserInvite API. onCreate fixes the target
 * site from the intent and fills the editable text. The send button posts both as "from" and
 * "content" and shows a progress dialog. inviteCallback closes the screen with RESULT_OK when the
 * response reports success, and otherwise shows the server's message.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;

import org.json.JSONObject;

/**
 * Invites the friends of a sign-in vendor (extra "type": 2 Sina Weibo, 3 Tencent Weibo, as in
 * FollowInviteFragment) with an editable message (extra "content") through UserInvite.
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {

    private EditText contentEdit;
    private String site;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_activity);
        // Only a type of 3 gives "qq-weibo"; 2, a missing extra or any other number gives
        // "weiboer".
        site = getIntent().getIntExtra("type", 2) == 3 ? "qq-weibo" : "weiboer";
        contentEdit = (EditText) findViewById(R.id.invite_content);
        contentEdit.setText(getIntent().getStringExtra("content"));
        findViewById(R.id.invite_navi_left).setOnClickListener(this);
        findViewById(R.id.invite_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_navi_left:
                finish();
                break;
            case R.id.invite_send:
                RequestParams params = new RequestParams();
                params.add("from", site);
                // The text is read at tap time, so edits made after onCreate are the ones sent.
                params.add("content", contentEdit.getText().toString());
                MessageUtils.showProgress(this, getString(R.string.processing));
                RequestExecutor.getInstance().requestApi(ApiType.UserInvite, params, inviteCallback, this);
                break;
        }
    }

    /**
     * Assigned when the activity is constructed, so it is already set when the send button is
     * first tapped.
     */
    private ResponseHandler inviteCallback = new ResponseHandler() {
        @Override
        public void onSuccess(int status, String content) {
            JSONObject json = JsonHelper.parseObject(content);
            if (JsonHelper.isSuccess(json)) {
                MessageUtils.showToast(R.string.invite_sent);
                setResult(RESULT_OK);
                finish();
            } else {
                // The screen stays open on failure, so the message can be edited and sent again.
                MessageUtils.showToast(JsonHelper.getMessage(json));
            }
        }

        @Override
        public void onComplete() {
            // Dismisses the progress dialog that onClick showed.
            MessageUtils.dismissProgress();
        }
    };
}
