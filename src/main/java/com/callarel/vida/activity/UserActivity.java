/*
 * Hosts a user profile fragment under a back button. It creates the fragment once with the
 * launching intent's extras as arguments. Across recreation it saves and restores that same
 * fragment under the key "f".
 */
package com.callarel.vida.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.callarel.vida.R;
import com.callarel.vida.v2.activities.UserProfileFragment;

public class UserActivity extends BaseActivity {

    private UserProfileFragment contentFragment;
    private ImageView backButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_user_home);
        findViewById(android.R.id.content).setBackgroundColor(getResources().getColor(R.color.v2_window_bg));

        backButton = (ImageView) findViewById(R.id.user_home_navi_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (bundle != null) {
            // On recreation the fragment manager has already restored the fragment, so it is
            // looked up rather than added again. Adding it again would stack a duplicate.
            contentFragment = (UserProfileFragment) getSupportFragmentManager().getFragment(bundle, "f");
        } else {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            contentFragment = new UserProfileFragment();
            // The intent's extras become the fragment's arguments, so the fragment reads its input
            // from them.
            contentFragment.setArguments(getIntent().getExtras());
            transaction.add(R.id.user_home_content, contentFragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FragmentManager mgr = getSupportFragmentManager();
        // The key "f" must match the one read back in onCreate.
        mgr.putFragment(outState, "f", contentFragment);
    }

}
