/*
 * Shows featured users, one star member and a list of recommended members, fetched from the
 * UserFeatured API into a FeaturedUserAdapter inside a pinned-header pull-to-refresh list. Both
 * the first load and every pull request the data with CachePolicy.ForceRefresh. featuredListener
 * rebuilds the adapter from each response and stops the refresh indicator. Clicks on the star or
 * recommended images open that member's profile, using the user id held in the clicked view's tag.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.adapter.FeaturedUserAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Member;
import com.callarel.vida.v2.view.PinnedHeaderPTRListView;

import java.util.List;

import org.json.JSONObject;

public class FeaturedUserActivity extends BaseActivity implements View.OnClickListener {

    private PinnedHeaderPTRListView featuredList;
    private FeaturedUserAdapter featuredAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_featureduser_activity);

        findViewById(R.id.v2_featureduser_navibar_left).setOnClickListener(this);

        featuredList = (PinnedHeaderPTRListView) findViewById(R.id.v2_featureduser_listview);
        // A transparent 45dp spacer added as a header row, so list content starts 45dp lower; it
        // is not part of the adapter's data.
        FrameLayout holderView = new FrameLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(45));
        holderView.setLayoutParams(params);
        holderView.setBackgroundColor(Color.TRANSPARENT);
        featuredList.addHeaderView(holderView);
        featuredAdapter = new FeaturedUserAdapter(this);
        featuredList.setAdapter(featuredAdapter);
        featuredList.setOnRefreshListener(new PinnedHeaderPTRListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFeatured(CachePolicy.ForceRefresh);
            }
        });

        // The request is sent before the indicator is turned on; onComplete hides it when handling
        // of the response ends.
        loadFeatured(CachePolicy.ForceRefresh);
        featuredList.setRefreshing();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v2_featureduser_navibar_left:
                onBackPressed();
                break;

            case R.id.v2_featureduser_recommend_image1:
                // The view's tag must hold an Integer user id; a value of 0 or less is ignored by
                // openUser.
                int recommendId1 = (Integer) v.getTag();
                openUser(recommendId1);
                break;

            case R.id.v2_featureduser_recommend_image2:
                int recommendId2 = (Integer) v.getTag();
                openUser(recommendId2);
                break;

            case R.id.v2_featureduser_star_image:
                int starId = (Integer) v.getTag();
                openUser(starId);
                break;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Backing out always returns RESULT_OK, whether or not anything was opened or loaded.
        setResult(RESULT_OK);
        finish();
    }

    private void openUser(int id) {
        // Ids of 0 or less are treated as no user and open nothing.
        if (id > 0) {
            Intent i = new Intent(FeaturedUserActivity.this, UserActivity.class);
            i.putExtra("id", id);
            startActivity(i);
        }
    }

    private void loadFeatured(CachePolicy control) {
        // Sends no request parameters; the cache policy chosen by the caller is passed on
        // unchanged.
        RequestExecutor.getInstance().requestApi(ApiType.UserFeatured, null, featuredListener,
                control, this);
    }

    private ResponseHandler featuredListener = new ResponseHandler() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(int statusCode, String response) {
            // Old entries are dropped before parsing, so each response fully replaces the star and
            // the recommended list.
            featuredAdapter.clearEntries();
            JSONObject json = JsonHelper.parseObject(response);
            JSONObject data = JsonHelper.getObject(json, "data");
            // The star comes from data.star and the recommended members from data.recommended,
            // added in the response's order.
            Member star = new Member(JsonHelper.getObject(data, "star"));
            featuredAdapter.addStar(star);
            List<JSONObject> list = JsonHelper.getObjectList(data, "recommended");
            for (JSONObject item : list) {
                featuredAdapter.addRecommend(new Member(item));
            }
            featuredAdapter.notifyDataSetChanged();
        }

        @Override
        public void onError(int statusCode) {
            super.onError(statusCode);
        }

        @Override
        public void onComplete() {
            // Ends the refresh indicator started in onCreate or by a pull.
            featuredList.setRefreshComplete();
        }
    };
}
