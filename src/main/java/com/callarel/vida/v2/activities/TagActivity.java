/*
 * Shows a tag's moments in four swipeable tabs, one per scope, and lets the user subscribe or
 * unsubscribe from the navigation bar. onCreate reads tag_id and tag_name from the intent and
 * creates four TagFragments, each given a scope from scopes and the tag id. TagPagerAdapter keeps
 * the tab bar and the pager selection in step. Each fragment requests TagShow with its scope,
 * adding the last known location for any scope other than "all", and fills its list, POI header
 * and empty view from the response. Only the "all" fragment, and only with session credentials,
 * passes the subscribed flag to setSubscribed.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.adapter.AlbumFeedAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.widget.TagTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TagActivity extends BaseActivity implements View.OnClickListener {
	private ViewPager viewPager;
	private TagTabView tabView;

	private TagPagerAdapter pagerAdapter;

	private TextView titleView;
	private ImageView naviLeft;
	private TextView naviRight;

	/**
	 * Current subscription state shown on naviRight; onClick flips it before the request is sent.
	 */
	private boolean subscribed;

	/**
	 * Tab i uses scopes[i]; any value other than "all" is sent together with latitude and
	 * longitude.
	 */
	private String[] scopes = { "all", "20000", "5000", "1000" };

	private int tagId;
	private String tagName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_tag);

		// Defaults to 0 when the extra is absent.
		tagId = getIntent().getIntExtra("tag_id", 0);
		tagName = getIntent().getStringExtra("tag_name");

		titleView = (TextView) findViewById(R.id.v2_tag_navi_title);

		naviLeft = (ImageView) findViewById(R.id.v2_tag_navi_left);
		naviLeft.setOnClickListener(this);
		naviRight = (TextView) findViewById(R.id.v2_tag_navi_right);
		naviRight.setOnClickListener(this);
		tabView = (TagTabView) findViewById(R.id.v2_tag_tab);
		viewPager = (ViewPager) findViewById(R.id.v2_tag_viewpager);

		titleView.setText(tagName);
		// With four tabs, a limit of 4 keeps every page's fragment alive, so each fragment loads
		// on creation and is not rebuilt on swipe.
		viewPager.setOffscreenPageLimit(4);

		pagerAdapter = new TagPagerAdapter(this, tabView, viewPager);
		// Fragments are added before setAdapter so getCount already returns 4 when the pager first
		// queries the adapter.
		addTabs();
		viewPager.setAdapter(pagerAdapter);
	}

	void setSubscribed(boolean subscribed) {
		this.subscribed = subscribed;
		// The button stays hidden until the first call, which happens once the "all" fragment's
		// response reports the state.
		naviRight.setVisibility(View.VISIBLE);
		if (this.subscribed) {
			naviRight.setText(R.string.v2_sub_unsub);
			naviRight.setBackgroundResource(R.drawable.v2_rectangle_red);
		} else {
			naviRight.setText(R.string.v2_sub_dosub);
			naviRight.setBackgroundResource(R.drawable.v2_rectangle_blue);
		}
	}

	/**
	 * Add tab fragments to activity
	 */
	private void addTabs() {
		// The loop count of 4 must match the length of scopes.
		for (int i = 0; i < 4; i++) {
			TagFragment fragment = new TagFragment();
			Bundle args = new Bundle();
			args.putString("scope", scopes[i]);
			args.putInt("tag_id", tagId);
			fragment.setArguments(args);
			pagerAdapter.addFragment(fragment);
		}
	}

	/**
	 * request subscribe or unsubscribe.
	 */
	private void requestSubscribe(final boolean subscribe) {
		RequestParams params = new RequestParams();
		params.add("tag_id", tagId);
		if (subscribe) {
			// No handler is passed, so the response is not read and the toggled button keeps its
			// new state.
			RequestExecutor.getInstance().requestApi(ApiType.TagAdd, params, null, CachePolicy.Normal, null);
		} else {
			RequestExecutor.getInstance().requestApi(ApiType.TagRemove, params, null, CachePolicy.Normal, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_tag_navi_left:
			finish();
			break;
		case R.id.v2_tag_navi_right:
			// Toggle, redraw, then request the matching action: false becomes true and sends
			// TagAdd, true becomes false and sends TagRemove.
			subscribed = !subscribed;
			setSubscribed(subscribed);
			requestSubscribe(subscribed);
			break;
		}
	}

	/**
	 * Fragment for each scope of tag
	 */
	public static class TagFragment extends Fragment {
		private PTRListView listView;
		private View poiEntry;
		private TextView poiCountView;
		private TextView emptyView;
		private AlbumFeedAdapter adapter;
		private String scope;
		private int tagId;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			adapter = new AlbumFeedAdapter(getActivity());
			// Arguments are required here; addTabs sets scope and tag_id on every fragment.
			scope = getArguments().getString("scope");
			tagId = getArguments().getInt("tag_id");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View root = inflater.inflate(R.layout.v2_list_page, container, false);
			listView = (PTRListView) root.findViewById(R.id.v2_list_page_list);
			emptyView = (TextView) root.findViewById(R.id.v2_list_page_empty);
			listView.setVerticalScrollBarEnabled(false);
			emptyView.setText(R.string.v2_empty_tag);
			View header = inflater.inflate(R.layout.v2_tag_header, null);
			poiEntry = header.findViewById(R.id.v2_tag_pois);
			poiCountView = (TextView) header.findViewById(R.id.v2_tag_poi_count);
			poiEntry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), PoiListActivity.class);
					intent.putExtra("TAG_ID", tagId);
					intent.putExtra("SCOPE", scope);
					startActivity(intent);
				}
			});
			listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadMoments();
				}
			});
			// The header is added before setAdapter, so it appears above the feed from the first
			// layout.
			listView.addHeaderView(header);
			listView.setAdapter(adapter);
			listView.setRefreshing();

			loadMoments();
			return root;
		}

		/**
		 * load moments within scope, and relate POI count from API
		 */
		public void loadMoments() {
			// The location is read for every scope but used only when the scope is not "all".
			Location loc = VidaApp.getLocationTracker().getLastLocation();
			RequestParams params = new RequestParams();
			params.add("scope", scope);
			if (!scope.equals("all")) {
				params.add("lat", loc.getLatitude());
				params.add("lng", loc.getLongitude());
			}

			// tagId is passed as an extra argument after the context, alongside the scope
			// parameters.
			RequestExecutor.getInstance()
					.requestApi(ApiType.TagShow, params, momentsCallback, CachePolicy.NoCache, getActivity(), tagId);
		}

		private ResponseHandler momentsCallback = new ResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String content) {
				JSONObject json = JsonHelper.parseObject(content);
				JSONObject data = JsonHelper.getObject(json, "data");

				// Overwritten with the id from the response, which the POI entry then sends to
				// PoiListActivity.
				tagId = JsonHelper.getInt(data, "id");
				int poiCount = JsonHelper.getInt(data, "poi_count");
				// The POI entry is shown only for a positive count; zero hides it.
				if (poiCount > 0) {
					poiEntry.setVisibility(View.VISIBLE);
					poiCountView.setText(String.format(VidaApp.getInstance().getString(R.string.v2_tag_location_format), poiCount));
				} else {
					poiEntry.setVisibility(View.GONE);
				}

				// Checks getActivity so a fragment that is no longer attached does not cast null;
				// limiting this to "all" means one fragment updates the button instead of four.
				if (getActivity() != null && scope.equals("all") && SessionStore.hasCredentials()) {
					((TagActivity) getActivity()).setSubscribed(JsonHelper.getBoolean(data, "subscribed"));
				}

				// Cleared so that a refresh replaces the feed instead of appending to it.
				adapter.clear();

				List<JSONObject> moments = JsonHelper.getObjectList(data, "moments");
				for (JSONObject m : moments) {
					adapter.add(FeedItem.parseItems(m));
				}

				adapter.notifyDataSetChanged();
				// Checked after the list is refilled, so an empty response shows the empty text.
				if (adapter.isEmpty()) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onComplete() {
				listView.setRefreshComplete();
			}
		};
	}

	/**
	 * Adapter sets fragments to each tab, and listen the tab/page selections
	 */
	private class TagPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TagTabView.OnTabSelectedListener {
		private final TagTabView tabBar;
		private final ViewPager pager;
		private final List<TagFragment> fragments;

		public TagPagerAdapter(FragmentActivity activity, TagTabView tabBar, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			this.tabBar = tabBar;
			this.pager = pager;
			fragments = new ArrayList<TagFragment>();
			// The adapter registers itself with both widgets, so tab taps and swipes both pass
			// through it.
			this.pager.setOnPageChangeListener(this);
			this.tabBar.setListener(this);
		}

		public void addFragment(TagFragment fragment) {
			fragments.add(fragment);
		}

		@Override
		public void onTabSelected(int position) {
			// A tab tap moves the pager, and the resulting page selection then moves the
			// indicator.
			pager.setCurrentItem(position);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			tabBar.setIndicator(position);
		}

		@Override
		public Fragment getItem(int position) {
			// Positions follow the order of addFragment calls, which matches scopes.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
