package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.config.SessionStore;

/**
 * The guide shown on the first start without credentials. Leaving it records that it was seen, so
 * the next start goes through the splash, and opens MainActivity as a guest.
 */
public class UserGuideActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
        findViewById(R.id.user_guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionStore.markSigninDone();
                VidaApp.getInstance().startGuestSession();
                startActivity(new Intent(UserGuideActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.fade, R.anim.hold);
                finish();
            }
        });
    }
}
