/*
 * Loads the places where one tag's moments were taken and shows them in a pull-to-refresh list.
 * The tag id and scope come from the intent extras and are read once in onCreate. onCreate and
 * each pull call loadPois, which sends an uncached PoiList request with this activity passed as
 * the last argument. poisCallback replaces the whole list on success. Its onComplete ends the
 * refresh spinner, whether the list was replaced or not.
 */
package com.callarel.vida.v2.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.adapter.ItemListAdapter;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.view.PoiView;

import org.json.JSONObject;

/**
 * Places where a tag's moments were taken, within one scope of the tag screen ("all", or a
 * radius in metres around the last known location). Tapping a place opens PoiActivity.
 */
public class PoiListActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Started by setRefreshing in onCreate and stopped by poisCallback's onComplete.
	 */
	private PTRListView listView;
	private ItemListAdapter<Poi> adapter;

	/**
	 * Read once in onCreate with a default of 0 when the TAG_ID extra is absent; it is never
	 * changed afterwards.
	 */
	private int tagId;
	private String scope;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_poi_list);

		tagId = getIntent().getIntExtra("TAG_ID", 0);
		scope = getIntent().getStringExtra("SCOPE");

		findViewById(R.id.v2_poi_list_navibar_left).setOnClickListener(this);

		listView = (PTRListView) findViewById(R.id.v2_poi_list_listview);
		adapter = new ItemListAdapter<Poi>(this) {
			@Override
			public View getView(int pos, View convertView, ViewGroup parent) {
				// A recycled row is reused and only re-bound, so each row shows exactly the place
				// at its position.
				PoiView view = convertView != null ? (PoiView) convertView : new PoiView(context);
				view.setPoi(items.get(pos));
				return view;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadPois();
			}
		});

		// Shows the spinner for the first load, which the user did not start by pulling.
		listView.setRefreshing();
		loadPois();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_poi_list_navibar_left:
			finish();
			break;
		}
	}

	/**
	 * Like the tag screen's tabs, only scopes other than "all" send the last known location.
	 */
	private void loadPois() {
		RequestParams params = new RequestParams();
		params.add("tag_id", tagId);
		params.add("scope", scope);
		// The comparison is written as "all".equals(scope), so a missing SCOPE extra counts as a
		// radius scope and the location is sent.
		if (!"all".equals(scope)) {
			Location loc = VidaApp.getLocationTracker().getLastLocation();
			params.add("lat", loc.getLatitude());
			params.add("lng", loc.getLongitude());
		}
		RequestExecutor.getInstance().requestApi(ApiType.PoiList, params, poisCallback, CachePolicy.NoCache, this);
	}

	private ResponseHandler poisCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String content) {
			JSONObject data = JsonHelper.getObject(JsonHelper.parseObject(content), "data");
			// The list is cleared before filling, so a refresh replaces the old places instead of
			// adding to them.
			adapter.clear();
			// Reads each object of the pois array under the response's data object and turns it
			// into a Poi.
			for (JSONObject json : JsonHelper.getObjectList(data, "pois")) {
				adapter.add(new Poi(json));
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			listView.setRefreshComplete();
		}
	};
}
