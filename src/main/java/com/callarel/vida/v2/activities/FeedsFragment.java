/*
 * Home feed tab: a pull-to-refresh list with a cover-image header, an empty-state placeholder
 * header and a load-more footer. Three entry points share one response handler, and loadMode tells
 * it which kind of request is in flight. Reload (0) and pull (1) replace the first page, while
 * load more (2) appends a page through FeedPager, whose buildParams supplies the paging arguments.
 * After each success, the placeholder shows whether the adapter is empty.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.LikeCommentFeedAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.FeedPager;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PTRListView.OnRefreshListener;
import com.callarel.vida.v2.view.PlaceHolderView;
import com.callarel.vida.view.LoadMoreView;

import org.json.JSONObject;

public class FeedsFragment extends Fragment implements MainActivity.Refreshable {
	private PTRListView listView;
	private ImageView headerBg;
	private LoadMoreView loadMoreView;
	private PlaceHolderView placeHolder;

	private LikeCommentFeedAdapter adapter;
	private FeedPager feedsData;
	
	/**
	 * Set just before each request. Only 2 changes the handling, so 0 and 1 both replace the data.
	 */
	private int loadMode = 0; // 0:empty, 1:header, 2:more

	private ResponseHandler feedsCallback = new ResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			// A 200 response carries a page of data; a 204 response carries none.
			if (statusCode == 200) {
				loadMoreView.setFooterVisible(View.VISIBLE);
				JSONObject json = JsonHelper.parseObject(content);
				if (loadMode == 2) {
					feedsData.appendPage(JsonHelper.getObject(json, "data"));
				} else {
					feedsData.setFirstPage(JsonHelper.getObject(json, "data"));
				}
				// The adapter always receives the whole accumulated list from the pager, not only
				// the new page.
				adapter.setModels(feedsData.getItems());
				loadMoreView.setLoading(false);
				listView.setRefreshComplete();
			} else if (statusCode == 204) {
				// An empty load-more response ends paging by hiding the footer. An empty first
				// load shows a toast instead.
				if (loadMode == 2) {
					loadMoreView.setLoading(false);
					loadMoreView.setFooterVisible(View.GONE);
				} else {
					MessageUtils.showToast(R.string.v2_feeds_no_more_feed);
					listView.setRefreshComplete();
				}
			}
			// Runs for any status, so the placeholder is also updated after a 204.
			placeHolder.setFeeds(adapter.isEmpty());
		}
		
		@Override
		public void onError(int statusCode) {
			super.onError(statusCode);
			// Both indicators are reset because the failed request could have been either kind.
			loadMoreView.setLoading(false);
			listView.setRefreshComplete();
		}
	};

	private OnRefreshListener refreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			loadFeeds(true);
			// The header cover is redisplayed from the session on every pull.
			ImageLoader.getInstance().display(SessionStore.getUserCover(), headerBg);
		}
	};
	
	private OnClickListener loadMoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadFeeds(false);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedsData = new FeedPager();
		adapter = new LikeCommentFeedAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		listView = new PTRListView(getActivity());
		View header = inflater.inflate(R.layout.v2_feeds_header, null);
		header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.screenWidth / 2));
		headerBg = (ImageView) header.findViewById(R.id.v2_feeds_header_bg);
		
		listView.addHeaderView(header);
		placeHolder = new PlaceHolderView(getActivity());
		listView.addHeaderView(placeHolder);
		loadMoreView = new LoadMoreView(getActivity());
		// The footer stays hidden until the first 200 response.
		loadMoreView.setFooterVisible(View.GONE);
		listView.addFooterView(loadMoreView);
		loadMoreView.setOnClickListener(loadMoreListener);
		listView.setOnRefreshListener(refreshListener);
		listView.setAdapter(adapter);
		reload();
		ImageLoader.getInstance().display(SessionStore.getUserCover(), headerBg);
		return listView;
	}
	
	public void reload() {
		listView.setRefreshing();
		ImageLoader.getInstance().display(SessionStore.getUserCover(), headerBg);
		// Mode 0 is handled like mode 1 but uses the Normal cache policy instead of forcing a
		// refresh.
		loadMode = 0;
		RequestExecutor.getInstance().requestApi(ApiType.HomeFeeds, null, feedsCallback, CachePolicy.Normal, getActivity());
	}

	private void loadFeeds(boolean isHeader) {
		if (isHeader) {
			loadMode = 1;
			RequestExecutor.getInstance().requestApi(ApiType.HomeFeeds, null, feedsCallback, CachePolicy.ForceRefresh, getActivity());
		} else {
			loadMode = 2;
			loadMoreView.setLoading(true);
			// NoCache fetches each later page from the server.
			RequestExecutor.getInstance().requestApi(ApiType.HomeFeeds, feedsData.buildParams(), feedsCallback, CachePolicy.NoCache, getActivity());
		}
	}

	@Override
	public void refresh() {
		// Only scrolls to the top, and assumes onCreateView has already created listView.
		listView.getListView().setSelection(0);
	}

}
