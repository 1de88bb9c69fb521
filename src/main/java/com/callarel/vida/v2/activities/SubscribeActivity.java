/*
 * Shows recommended and regular tags in a pull-to-refresh list, and switches to a search mode when
 * the search box is touched. Mode 0 browses with adapter and mode 1 searches with searchAdapter;
 * onTouch enters search, and exitSearch, reached from back or the search button, restores
 * browsing. reload and pull-to-refresh fetch the first page through recommendedCallback. The
 * load-more footer appends further pages through tagListCallback. Pressing Enter sends the query
 * to TagSearch, whose results replace searchAdapter's contents. markTagsChanged drops the cached
 * TagList response and sets RESULT_OK for the caller.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.TagListAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.view.LoadMoreView;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity for subscribe to tag
 */
public class SubscribeActivity extends BaseActivity implements View.OnClickListener, View.OnKeyListener, View.OnTouchListener {
	/**
	 * 0 means browsing the tag list, 1 means search mode; onTouch, exitSearch, onClick and
	 * onBackPressed read or switch it.
	 */
	private int mode = 0;
	private TagListAdapter adapter; // listview adapter
	private TagListAdapter searchAdapter; // search result adapter

	private PTRListView listView;

	// for views on navigation bar
	private View navigation;
	private ImageView naviLeft;
	private TextView searchButton;

	// for search input
	private EditText searchInput;

	// footer view for load more
	private LoadMoreView loadMoreView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_subscribe);

		navigation = findViewById(R.id.v2_sub_navigation);
		naviLeft = (ImageView) findViewById(R.id.v2_sub_navi_left);
		searchButton = (TextView) findViewById(R.id.v2_sub_search_btn);
		searchInput = (EditText) findViewById(R.id.v2_sub_search_input);
		listView = (PTRListView) findViewById(R.id.v2_sub_list);

		naviLeft.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchInput.setOnTouchListener(this);
		searchInput.setOnKeyListener(this);

		loadMoreView = new LoadMoreView(this);
		loadMoreView.setOnClickListener(loadMoreClickListener);
		listView.addFooterView(loadMoreView);
		// Kept hidden until the first page arrives; recommendedCallback makes it visible.
		loadMoreView.setFooterVisible(View.GONE);

		adapter = new TagListAdapter(this);
		searchAdapter = new TagListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Resetting page makes the next load-more request ask for page 1 again after a
				// fresh first page.
				page = 0;
				loadTags(CachePolicy.ForceRefresh);
			}
		});

		reload();
	}

	public void reload() {
		// Shows the refresh indicator; recommendedCallback.onComplete clears it whatever the
		// result.
		listView.setRefreshing();
		loadTags(CachePolicy.Normal);
	}

	@Override
	public void onBackPressed() {
		if (mode == 1) {
			exitSearch(); // back on search mode
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * notifies that the tag list needs to be updated.
	 */
	public void markTagsChanged() {
		// Dropping the cached response makes the next Normal-policy TagList request fetch fresh
		// data instead of reusing the cache.
		RequestExecutor.getInstance().invalidateApiCache(ApiType.TagList);
		setResult(RESULT_OK); // notify update
	}

	/**
	 * Number of the last page requested by load more; 0 means only the first response has been
	 * loaded.
	 */
	private int page;

	/**
	 * load tags from API
	 */
	private void loadTags(CachePolicy control) {
		// The first page is requested with no parameters, and its handler replaces the adapter's
		// contents.
		RequestExecutor.getInstance().requestApi(ApiType.TagList, null, recommendedCallback, control, this);
	}

	private void exitSearch() {
		mode = 0;
		navigation.setVisibility(View.VISIBLE);
		searchButton.setVisibility(View.GONE);
		loadMoreView.setFooterVisible(View.VISIBLE);
		// Clears the query so the next search starts from an empty box.
		searchInput.setText(null);
		listView.setRefreshable(true);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_sub_navi_left:
			finish();
			break;
		case R.id.v2_sub_search_btn:
			if (mode == 1)
				exitSearch();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the first touch while browsing switches modes. Returning false lets the EditText
		// still handle the touch for focus and cursor placement.
		if (mode == 0) {
			// switch to search mode;
			mode = 1;
			navigation.setVisibility(View.GONE);
			searchButton.setVisibility(View.VISIBLE);
			loadMoreView.setFooterVisible(View.GONE);
			searchAdapter.clear();
			listView.setRefreshable(false);
			listView.setAdapter(searchAdapter);
		}
		return false;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			// The Enter key-up is consumed without searching, so one press triggers one search on
			// key-down and the key never reaches the EditText.
			if (event.getAction() != KeyEvent.ACTION_DOWN) {
				return true;
			}
			ViewUtil.hideKeyboard(this, searchInput);

			String query = searchInput.getText().toString();
			// An empty query sends nothing, but the key is still consumed.
			if (!TextUtils.isEmpty(query)) {
				MessageUtils.showProgress(this, "searching...");
				RequestParams params = new RequestParams();
				params.add("q", searchInput.getText().toString());
				RequestExecutor.getInstance().requestApi(ApiType.TagSearch, params, searchCallback, CachePolicy.NoCache, this);
			}
			return true;
		}

		return false;
	}

	private ResponseHandler recommendedCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(json, "data");
			// Cleared first because this response replaces the whole first page, including after
			// pull-to-refresh.
			adapter.clear();

			List<JSONObject> jsonTags = JsonHelper.getObjectList(data, "recommended_tags");
			for (JSONObject jsonTag : jsonTags) {
				adapter.addTag(new Tag(jsonTag));
			}

			// Called between the two loops, so the adapter's count at this point covers exactly
			// the recommended tags.
			adapter.markTopCount();

			jsonTags = JsonHelper.getObjectList(data, "tags");
			for (JSONObject jsonTag : jsonTags) {
				adapter.addTag(new Tag(jsonTag));
			}

			adapter.notifyDataSetChanged();
			loadMoreView.setFooterVisible(View.VISIBLE);
		}

		@Override
		public void onComplete() {
			listView.setRefreshComplete();
		}
	};

	private ResponseHandler tagListCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(json, "data");
			List<JSONObject> jsonTags = JsonHelper.getObjectList(data, "tags");

			// Appends without clearing, so each page follows the tags already shown.
			for (JSONObject jsonTag : jsonTags) {
				adapter.addTag(new Tag(jsonTag));
			}

			listView.getListView().invalidateViews();
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			loadMoreView.setLoading(false);
		}

	};

	private ResponseHandler searchCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			JSONObject data = JsonHelper.getObject(json, "data");
			searchAdapter.clear();

			List<JSONObject> jsonTags = JsonHelper.getObjectList(data, "tags");
			for (JSONObject jsonTag : jsonTags) {
				searchAdapter.addTag(new Tag(jsonTag));
			}

			searchAdapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			MessageUtils.dismissProgress();
		}

	};

	private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// clicked to load more, set loading state
			loadMoreView.setLoading(true);

			RequestParams params = new RequestParams();
			// Pre-increment: the first click after a refresh sends page 1, the next click sends
			// page 2, and so on.
			params.add("page", ++page);
			RequestExecutor.getInstance().requestApi(ApiType.TagList, params, tagListCallback, CachePolicy.NoCache,
					SubscribeActivity.this);
		}
	};
}
