package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig;
import com.callarel.api.JsonResponse;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.web.SyncWebViewActivity;

/**
 * Settings: upload mode and camera switches (their switchers store each change themselves),
 * account binding through the sync web page, and log out. The result is RESULT_OK when the
 * session changed here (an account bound or the user logged out), so the caller reloads.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    private static final int ACTIVITY_SYNC = 1;

    private boolean sessionChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        findViewById(R.id.settings_navi_left).setOnClickListener(this);
        findViewById(R.id.settings_sync).setOnClickListener(this);
        findViewById(R.id.settings_logout).setOnClickListener(this);
        // A guest has no account to bind or leave.
        if (!SessionStore.hasCredentials()) {
            findViewById(R.id.settings_sync).setVisibility(View.GONE);
            findViewById(R.id.settings_logout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_navi_left:
                onBackPressed();
                break;
            case R.id.settings_sync:
                Intent intent = new Intent(this, SyncWebViewActivity.class);
                intent.putExtra("url", "/account/sync_settings");
                startActivityForResult(intent, ACTIVITY_SYNC);
                break;
            case R.id.settings_logout:
                // Unbinding needs the credentials, which the request reads on its worker thread: the
                // session is cleared once the unbind has answered.
                VidaApp.getInstance().unsubscribePush();
                VidaApp.getInstance().unbindDevice(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiConfig.Endpoint api, JsonResponse respond) {
                        logOut();
                    }

                    @Override
                    public void onStatusResponse(ApiConfig.Endpoint api, int statusCode, JsonResponse respond) {
                        logOut();
                    }

                    @Override
                    public void onError(ApiConfig.Endpoint api, String error) {
                        logOut();
                    }
                });
                break;
        }
    }

    private void logOut() {
        SessionStore.clearSession();
        sessionChanged = true;
        onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_SYNC && resultCode == RESULT_OK) {
            sessionChanged = true;
        }
    }

    @Override
    public void onBackPressed() {
        setResult(sessionChanged ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
