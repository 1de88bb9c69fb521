/*
 * Discover tab: a pull-to-refresh list with two headers, a cover carousel and a row of three
 * square shortcut images, a sectioned adapter as its body, and a load-more footer. A full load
 * runs on first view, on a pull, or on a successful return from the subscribe screen. It fetches
 * the featured feed and rebuilds the covers, the header images and the subscription, task and
 * hot-tag sections. Load more then asks the same API for later pages and appends only hot tags.
 * page, lastPageLoaded and hotHeaderShown are shared by both callbacks and must be reset together
 * before each full load.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.adapter.SectionedFeedAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.ActionMenu;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Section;
import com.callarel.vida.v2.view.CoverView;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PTRListView.OnRefreshListener;
import com.callarel.vida.view.LoadMoreView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements OnClickListener, MainActivity.Refreshable {
	private PTRListView listView;
	private CoverView coverView;
	private View headerView;
	private ImageView leftImage;
	private ImageView centerImage;
	private ImageView rightImage;
	private LoadMoreView loadMoreView;
	
	private SectionedFeedAdapter adapter;
	private List<ActionMenu> covers;
	
	private int page;
	private boolean lastPageLoaded;
	private boolean hotHeaderShown;

	// For featured moments
	private ResponseHandler featuredCallback = new ResponseHandler() {
		// Replaces everything the list shows with the new response, so a full load never appends
		// to older data.
		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			
			// Covers are cleared first, so a refresh replaces them rather than adding to them.
			covers.clear();
			for(JSONObject jo : JsonHelper.getObjectList(json,"covers")) {
				covers.add(new ActionMenu(jo));
			}
			coverView.setCovers(covers);
			JSONObject data = JsonHelper.getObject(json, "data");
			JSONObject urls = JsonHelper.getObject(data, "image_urls");
			ImageLoader.getInstance().display(JsonHelper.getString(urls, "stars"), leftImage);
			ImageLoader.getInstance().display(JsonHelper.getString(urls, "nearby"), centerImage);
			
			// Sections are rebuilt in a fixed order: subscriptions, then tasks, then hot tags.
			adapter.clear();
			
			List<JSONObject> items = JsonHelper.getObjectList(data, "subscriptions");
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					// The title is added together with the first item only, so a missing or empty
					// list adds no section. For example, two subscriptions give one title followed
					// by two tag rows.
					if (i == 0) {
						String title = VidaApp.getInstance().getString(R.string.v2_discover_sub_header);
						adapter.add(new Section(title));
					}
					// Subscription entries wrap their tag in a "tag" object, while task and
					// hot-tag entries are added as they come.
					JSONObject tag = JsonHelper.getObject(items.get(i), "tag");
					adapter.addToGroup(tag, Section.TAG_TYPE);
				}
			}
			
			items = JsonHelper.getObjectList(data, "tasks");
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (i == 0) {
						String title = VidaApp.getInstance().getString(R.string.v2_discover_task_header);
						adapter.add(new Section(title));
					}
					adapter.addToGroup(items.get(i), Section.CATEGORY_TYPE);
				}
			}

			items = JsonHelper.getObjectList(data, "tags");
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					if (i == 0) {
						String title = VidaApp.getInstance().getString(R.string.v2_discover_hot_header);
						adapter.add(new Section(title));
						// Records that the hot-tag title exists, so moreCallback does not add a
						// second one.
						hotHeaderShown = true;
					}
					adapter.addToGroup(items.get(i), Section.TAG_TYPE);
				}
			}
			
			adapter.notifyDataSetChanged();
			// The load-more footer only appears after a successful full load.
			loadMoreView.setFooterVisible(View.VISIBLE);
		}
		
		@Override
		public void onComplete() {
			// Stops the pull-to-refresh indicator started by a pull or by refresh(CachePolicy).
			listView.setRefreshComplete();
		}
	};

	// For load more
	private ResponseHandler moreCallback = new ResponseHandler() {
		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject json = JsonHelper.parseObject(content);
			// Once the server marks the last page, the footer is hidden below.
			lastPageLoaded = JsonHelper.isLastPage(json);
			JSONObject data = JsonHelper.getObject(json, "data");
			List<JSONObject> items = JsonHelper.getObjectList(data, "tags");
			if (items != null) {
				for (int i = 0; i < items.size(); i++) {
					// If the full load had no hot tags, the first later page that has some
					// supplies the title.
					if (i == 0 && !hotHeaderShown) {
						String title = VidaApp.getInstance().getString(R.string.v2_discover_hot_header);
						adapter.add(new Section(title));
						hotHeaderShown = true;
					}
					adapter.addToGroup(items.get(i), Section.TAG_TYPE);
				}
			}
			
			adapter.notifyDataSetChanged();
			if (lastPageLoaded) {
				loadMoreView.setFooterVisible(View.GONE);
			}
		}
		
		@Override
		public void onComplete() {
			// Clears the loading state that loadMoreListener set on the footer.
			loadMoreView.setLoading(false);
		}
	};
	
	private OnRefreshListener refreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A pull restarts paging from scratch, so the flags match the adapter that
			// featuredCallback is about to rebuild.
			page = 0;
			lastPageLoaded = false;
			hotHeaderShown = false;
			requestFeatured(CachePolicy.ForceRefresh);
		}
	};
	
	private OnClickListener loadMoreListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadMoreView.setLoading(true);
			RequestParams params = new RequestParams();
			// Pre-increment: page is 0 after a full load, so the first click asks for page 1 and
			// the next for page 2. NoCache fetches each page from the server.
			params.add("page", ++page);
			RequestExecutor.getInstance().requestApi(ApiType.MomentFeatured, params, moreCallback, CachePolicy.NoCache, getActivity());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SectionedFeedAdapter(getActivity());
		covers = new ArrayList<ActionMenu>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new PTRListView(getActivity());
		coverView = new CoverView(getActivity());
		// The cover is half the screen width tall, e.g. 540 px on a 1080 px wide screen.
		coverView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.screenWidth / 2));
		
		headerView = inflater.inflate(R.layout.v2_discover_header, null);
		leftImage = (ImageView) headerView.findViewById(R.id.v2_discover_header_left_image);
		leftImage.setOnClickListener(this);
		centerImage = (ImageView) headerView.findViewById(R.id.v2_discover_header_center_image);
		centerImage.setOnClickListener(this);
		rightImage = (ImageView) headerView.findViewById(R.id.v2_discover_header_right_image);
		rightImage.setOnClickListener(this);
		
		// Three equal squares share the width minus 40 dp, and each gets a 10 dp left margin. For
		// example, on a 1080 px screen where 40 dp is 120 px, each square is (1080 - 120) / 3 =
		// 320 px.
		int width = (int) ((DeviceUtils.screenWidth - DeviceUtils.dpToPx(40)) / 3f);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(width, width);
		param.leftMargin = DeviceUtils.dpToPx(10);
		headerView.findViewById(R.id.v2_discover_header_left).setLayoutParams(param);
		headerView.findViewById(R.id.v2_discover_header_center).setLayoutParams(param);
		headerView.findViewById(R.id.v2_discover_header_right).setLayoutParams(param);
		
		listView.setOnRefreshListener(refreshListener);
		listView.addHeaderView(this.coverView);
		listView.addHeaderView(this.headerView);
		
		loadMoreView = new LoadMoreView(getActivity());
		loadMoreView.setOnClickListener(loadMoreListener);
		listView.addFooterView(loadMoreView);
		// The footer stays hidden until the first featured response arrives.
		loadMoreView.setFooterVisible(View.GONE);
		
		listView.setAdapter(adapter);
		page = 0;
		lastPageLoaded = false;
		hotHeaderShown = false;
		// The first load uses the Normal cache policy, while pulls and returns from subscribing
		// force a refresh.
		refresh(CachePolicy.Normal);
		return listView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the code onClick uses for the subscribe screen. After a successful
		// return, the feed is reloaded from the server.
		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			page = 0;
			lastPageLoaded = false;
			hotHeaderShown = false;
			refresh(CachePolicy.ForceRefresh);
		}
	}
	
	public void refresh(CachePolicy policy) {
		// Shows the spinner itself, because this path does not come from a pull gesture.
		listView.setRefreshing();
		requestFeatured(policy);
	}
	
	private void requestFeatured(CachePolicy policy) {
		RequestExecutor.getInstance().requestApi(ApiType.MomentFeatured, null, featuredCallback, policy, getActivity());
	}
	
	@Override
	public void refresh() {
		if (listView != null) {
			listView.getListView().setSelection(0);
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()) {
		case R.id.v2_discover_header_left_image:
			intent = new Intent(getActivity(), FeaturedUserActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.v2_discover_header_center_image:
			intent = new Intent(getActivity(), NearbyActivity.class);
			getActivity().startActivity(intent);
			break;
		case R.id.v2_discover_header_right_image:
			intent = new Intent(getActivity(), SubscribeActivity.class);
			// Started from the fragment, so the result arrives in this fragment's
			// onActivityResult.
			startActivityForResult(intent, 1);
			break;
		}
	}
}
