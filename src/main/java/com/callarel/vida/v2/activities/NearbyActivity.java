/*
 * Shows nearby moments as a map above a swipeable set of five list pages, one per
 * point-of-interest type. The activity builds the pages and a pager adapter that keeps the tab
 * strip and the pager in step. Each page fetches moments for its type around the device's last
 * known location, fills its list and collects their coordinates. Only the page the adapter reports
 * as current pushes its coordinates to the shared map, both when its request succeeds and when the
 * user switches to it. The map is cleared before each push, so it shows one page's markers at a
 * time.
 */
package com.callarel.vida.v2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.MarkerOptions;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.adapter.PhotoGroupAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.MomentEntry;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.widget.NearbyTabView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NearbyActivity extends BaseActivity implements
		View.OnClickListener {

	private View naviLeftView;
	private TextView titleView;
	/**
	 * Obtained once in onCreate from the map fragment; setupMap runs only when a map is returned.
	 */
	private AMap map;

	private ViewPager viewPager;
	private NearbyPagerAdapter pagerAdapter;
	private NearbyTabView tabView;

	/**
	 * Links the pager and the tab strip both ways: a tab tap moves the pager, and a page change
	 * moves the tab indicator and redraws the map for the new page. It also records the current
	 * page so that fragments can tell whether they are the one being shown.
	 */
	private class NearbyPagerAdapter extends FragmentPagerAdapter
	implements ViewPager.OnPageChangeListener, NearbyTabView.OnTabSelectedListener {

		/**
		 * Starts at 0, matching the pager's first item, and is updated in onPageSelected.
		 * Fragments compare it with their type, so a page's index and its type must stay equal.
		 */
		private int currentPage = 0;
		private final NearbyTabView tabView;
		private final ViewPager viewPager;

		/**
		 * Registering itself on both views here means the adapter is wired up before onCreate
		 * calls setAdapter.
		 */
		public NearbyPagerAdapter(FragmentActivity activity, NearbyTabView tabView, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			this.tabView = tabView;
			this.viewPager = pager;
			this.fragments = new ArrayList<NearbyFragment>();
			this.viewPager.setOnPageChangeListener(this);
			this.tabView.setListener(this);
		}

		public int getCurrentPage() {
			return currentPage;
		}

		private final List<NearbyFragment> fragments;
		/**
		 * Pages must be added before the adapter is attached to the pager, because getCount reads
		 * this list's size.
		 */
		public void addFragment(NearbyFragment fragment) {
			fragments.add(fragment);
		}

		@Override
		public void onTabSelected(int index) {
			viewPager.setCurrentItem(index);
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int page) {
			currentPage = page;
			// showOnMap replaces the markers with the positions the new page collected on its last
			// successful load; a page whose list is still empty just clears the map.
			tabView.setIndicator(page);
			((NearbyFragment)getItem(page)).showOnMap();
		}

		@Override
		public Fragment getItem(int arg0) {
			// Returns the fragment created in initPages rather than building a new one; the index
			// is also that page's type.
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_nearby_activity);

		naviLeftView = findViewById(R.id.v2_nearby_navibar_left);
		naviLeftView.setOnClickListener(this);

		titleView = (TextView) findViewById(R.id.v2_nearby_navibar_title);
		titleView.setText(R.string.v2_nearby_title);

		if(map == null) {
			map = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if(map != null) {
				setupMap();
			}
		}

		tabView = (NearbyTabView) findViewById(R.id.v2_nearby_tab);
		viewPager = (ViewPager) findViewById(R.id.v2_nearby_viewpager);
		// A limit of 5 keeps all five pages alive at once, so every page keeps its list and
		// markers and can start loading in onViewCreated without being swiped to.
		viewPager.setOffscreenPageLimit(5);

		// initPages fills the adapter before setAdapter, so the pager sees all five pages on its
		// first count.
		pagerAdapter = new NearbyPagerAdapter(this, tabView, viewPager);
		initPages();
		viewPager.setAdapter(pagerAdapter);
	}

	private void initPages() {
		// One page per POI type
		for (int i = 0; i < 5; ++i) {
			NearbyFragment fragment = new NearbyFragment();
			Bundle bundle = new Bundle();
			// The type stored here equals the page index, which the callback relies on when it
			// compares getCurrentPage with poiType.
			bundle.putInt("type", i);
			fragment.setArguments(bundle);
			pagerAdapter.addFragment(fragment);
		}
	}

	private void setupMap() {
		map.getUiSettings().setZoomControlsEnabled(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.v2_nearby_navibar_left:
			super.onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * Redraws the map from scratch: clears all markers, adds one marker per position, then moves
	 * the camera to fit the bounds of them all with a padding of 10. With an empty list only the
	 * clear happens, and the camera keeps its last view.
	 */
	private void showMarkers(ArrayList<LatLng> positions) {
		map.clear();
		if(!positions.isEmpty()) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng latlng : positions) {
				builder.include(latlng);
				map.addMarker(new MarkerOptions().position(latlng));
			}
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
		}
	}

	/**
	 * One instance per page, told its type through arguments. It keeps its own list adapter and
	 * marker positions, and reaches the host activity to test whether it is the current page and
	 * to draw its markers.
	 */
	public static class NearbyFragment extends Fragment {

		private PTRListView listView;
		private View placeholderView;
		private PhotoGroupAdapter adapter;
		private int poiType;
		/**
		 * Rebuilt in onCreateView and refilled on each successful load. It holds one entry for
		 * every coordinate pair of every moment, so a moment with several locations adds several
		 * markers.
		 */
		protected ArrayList<LatLng> markerPositions;

		@Override
		public void onCreate(Bundle bundle) {
			super.onCreate(bundle);
			adapter = new PhotoGroupAdapter(getActivity());
			// The arguments must hold the type set by initPages; a fragment created without
			// arguments would fail here.
			poiType = getArguments().getInt("type");
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
			View view = inflater.inflate(R.layout.v2_nearby_fragment, parent, false);

			listView = (PTRListView) view.findViewById(R.id.v2_nearby_listview);
			placeholderView = view.findViewById(R.id.v2_nearby_placeholder);
			listView.setVerticalScrollBarEnabled(false);
			listView.setAdapter(adapter);
			listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {

				@Override
				public void onRefresh() {
					requestMoments();
				}
			});

			// A new view starts with empty positions and an empty list, so a recreated view shows
			// nothing until its next load.
			markerPositions = new ArrayList<LatLng>();
			adapter.clear();
			adapter.notifyDataSetChanged();

			return view;
		}

		/**
		 * Serves every request made by requestMoments: it shows the refresh spinner at the start,
		 * rebuilds the list and the positions on success, and stops the spinner in onComplete.
		 */
		private ResponseHandler callback = new ResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				listView.setRefreshing();
			}

			@Override
			public void onSuccess(int statusCode, String s) {
				// Old results are dropped before parsing, so a response with no moments leaves the
				// list empty and shows the placeholder.
				markerPositions.clear();
				adapter.clear();

				JSONObject json = JsonHelper.parseObject(s);
				JSONObject data = JsonHelper.getObject(json, "data");
				List<JSONObject> moments = JsonHelper.getObjectList(data, "moments");
				for(JSONObject obj : moments) {
					MomentEntry entry = new MomentEntry(obj);
					adapter.addEntry(entry);
					// lngs is read with the same index as lats, so each moment must carry at least
					// as many longitudes as latitudes. For example, lats [31.2, 31.3] with lngs
					// [121.4, 121.5] add two markers.
					for (int i = 0; i < entry.lats.size(); ++i) {
						markerPositions.add(new LatLng(entry.lats.get(i).floatValue(), entry.lngs.get(i).floatValue()));
					}
				}

				if(adapter.getCount() == 0) {
					placeholderView.setVisibility(View.VISIBLE);
				} else {
					placeholderView.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}

				// Only the page currently shown updates the map
				if(getNearbyActivity() != null && getNearbyActivity().pagerAdapter.getCurrentPage() == poiType) {
					showOnMap();
				}
			}

			@Override
			public void onComplete() {
				listView.setRefreshComplete();
			}
		};

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// The first load starts here rather than in onCreate because the callback touches
			// listView. Without a usable location only the current page prompts the user.
			if ((VidaApp.getLocationTracker().isLocationEnabled()
					&& VidaApp.getLocationTracker().getLastLocation() != null)
					|| getNearbyActivity().pagerAdapter.getCurrentPage() == poiType) {
				requestMoments();
			}
		}

		/**
		 * Does nothing once the fragment is detached, because getActivity then returns null.
		 */
		public void showOnMap() {
			if(getNearbyActivity() != null) getNearbyActivity().showMarkers(markerPositions);
		}

		/**
		 * The cast holds only while the fragment is hosted by NearbyActivity, as every page built
		 * in initPages is.
		 */
		private NearbyActivity getNearbyActivity() {
			return (NearbyActivity) getActivity();
		}

		/**
		 * Sends the nearby-moments request with the last location's longitude, latitude and this
		 * page's type, and forces a fresh response instead of cached data. If location services
		 * are on but there is no fix yet, it only shows a toast. If they are off, it asks the user
		 * to open the location settings, and cancelling closes the whole activity.
		 */
		public void requestMoments() {
			// 检查位置服务是否可用
			if (VidaApp.getLocationTracker().isLocationEnabled()) {
				Location currentLoc = VidaApp.getLocationTracker().getLastLocation();
				RequestParams params = new RequestParams();
				if(currentLoc != null) {
					params.add("lng", (float) currentLoc.getLongitude());
					params.add("lat", (float) currentLoc.getLatitude());
					params.add("poi_type", poiType);
					RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentsNearby, params, callback,
							ApiRequestTask.CachePolicy.ForceRefresh, getActivity());
				} else {
					MessageUtils.showToast(R.string.photo_edit_getlocation_failed);
				}
			} else {
				AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.location_enable_require))
				.setPositiveButton(R.string.location_enable_setting,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.cancel();
						getActivity().finish();
					}
				}).create();
				dialog.show();
			}
		}
	}
}
