/*
 * A web screen that refetches the user brief when the user leaves it, before closing. The
 * overridden leave shows a progress dialog and starts a forced-refresh request with mentions
 * included. The callback stores the results and finishes the screen, and onComplete hides the
 * dialog.
 */
package com.callarel.vida.web;

import com.callarel.util.MessageUtils;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.JsonHelper;

import org.json.JSONObject;

public class SyncWebViewActivity extends WebViewActivity {
    @Override
    protected void leave() {
        MessageUtils.showProgress(this, getString(R.string.sync_refresh_waiting));
        RequestParams params = new RequestParams();
        params.add("get_mentions", 1);
        RequestExecutor.getInstance().requestApi(
                ApiConfig.ApiType.UserBrief, 
                params, 
                callback, 
                ApiRequestTask.CachePolicy.ForceRefresh, 
                this, 
                new Object[0]);
    }
    
    /**
     * On success, vendors are read from the data object but the notification count from the
     * top-level response, and RESULT_OK is set. onError finishes without setting a result, so the
     * caller gets the activity's default cancelled result.
     */
    private ResponseHandler callback = new ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String content) {
            JSONObject response = JsonHelper.parseObject(content);
            JSONObject data = JsonHelper.getObject(response, "data");
            SessionStore.saveVendors(JsonHelper.getObjectList(data, "vendors"));
            SessionStore.saveMessageCount(JsonHelper.getInt(response, "notification_count"));
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(int status) {
            super.onError(status);
            finish();
        }
        
        @Override
        public void onComplete() {
            MessageUtils.dismissProgress();
        }
    };
}
