/*
 * Screen that sends one LikeList request from onCreate and fills a ListView from the response.
 * likeListener replaces the adapter's contents with one LikedPhoto per object in the response's
 * "data" array. A row tap reads the LikedPhoto at that position and starts UserActivity with its
 * user's id.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.adapter.LikeListAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.LikedPhoto;

import org.json.JSONObject;

/**
 * Lists the users who liked one item, given by the "type" and "id" extras. A tap opens that
 * user's profile.
 */
public class LikeListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private LikeListAdapter likeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_like_list);

        findViewById(R.id.v2_like_list_navibar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ListView likeList = (ListView) findViewById(R.id.v2_like_list);
        likeAdapter = new LikeListAdapter(this);
        likeList.setAdapter(likeAdapter);
        likeList.setOnItemClickListener(this);

        RequestParams params = new RequestParams();
        params.add("type", getIntent().getStringExtra("type"));
        // The id extra is read as an int, defaults to 0 when absent, and is sent under the name
        // "type_id".
        params.add("type_id", getIntent().getIntExtra("id", 0));
        RequestExecutor.getInstance().requestApi(ApiType.LikeList, params, likeListener, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position is used directly as an adapter index; this holds because no header view is
        // added to the list.
        LikedPhoto liked = (LikedPhoto) likeAdapter.getItem(position);
        Intent i = new Intent(this, UserActivity.class);
        // UserActivity receives the user's userId under the "id" extra.
        i.putExtra("id", liked.user.userId);
        startActivity(i);
    }

    private ResponseHandler likeListener = new ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, String response) {
            JSONObject json = JsonHelper.parseObject(response);
            if (JsonHelper.isSuccess(json)) {
                // Cleared first, so a repeated response replaces rows instead of appending; after
                // a failed response the old rows stay.
                likeAdapter.clear();
                for (JSONObject item : JsonHelper.getObjectList(json, "data")) {
                    likeAdapter.add(new LikedPhoto(item));
                }
                // Notified once after all rows are added, so the list redraws a single time.
                likeAdapter.notifyDataSetChanged();
            }
        }
    };
}
