/*
 * Lists businesses near a photo's point so the user can choose its place. onCreate reads the photo
 * id and point from the intent extras. If that point is not valid, it uses the last known location
 * when there is one. It then starts reverse geocoding into the address row and loads the first
 * tab. Each tab change reloads the list with that tab's category through a signed request to an
 * external business search URL. Choosing a business returns its id, name, categories and
 * coordinates. Choosing the address row returns poi_id 0. Both results carry the photo id they
 * were given.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.adapter.PoiAdapter;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.api.SignUtils;
import com.callarel.vida.v2.auth.ConvertUtil;
import com.callarel.vida.v2.auth.GeocodeTask;
import com.callarel.vida.v2.model.Business;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.widget.PoiTabView;

import org.json.JSONObject;

/**
 * Picks the place of a photo among the businesses near it. Takes "id" (handed back unchanged),
 * "lat" and "lng"; without a valid point the last known location is used. Returns poi_id (the
 * business id, 0 for no place), poi_name, poi_type, poi_lat and poi_lng.
 */
public class UploadPoiActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		PoiTabView.OnTabChangedListener
{
	private ListView poiListView;
	private TextView addressText;
	private PoiAdapter poiAdapter;
	/**
	 * The photo id from the "id" extra, put back unchanged into every result so the caller knows
	 * which photo it applies to.
	 */
	private int id;
	private double latitude;
	private double longitude;

	/**
	 * Replaces the list with the objects of the businesses array of the response. Only onSuccess
	 * is overridden here, so a failed load leaves the current list as it is.
	 */
	private ResponseHandler businessesCallback = new ResponseHandler()
	{

		@Override
		public void onSuccess(int statusCode, String content)
		{
			poiAdapter.clear();
			for (JSONObject elem : JsonHelper.getObjectList(JsonHelper.parseObject(content), "businesses"))
			{
				poiAdapter.addEntry(new Business(elem));
			}
			poiAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_upload_poi);

		id = getIntent().getIntExtra("id", 0);
		// Read with getFloatExtra, so the caller must put the coordinates as floats; an extra of
		// another type reads as the 0.0 default.
		latitude = getIntent().getFloatExtra("lat", 0.0f);
		longitude = getIntent().getFloatExtra("lng", 0.0f);
		Location last = VidaApp.getLocationTracker().getLastLocation();
		// The point is replaced only when it is invalid and a last location exists. With no last
		// location, the invalid point is kept and used.
		if (!ConvertUtil.isValidLocation(longitude, latitude) && last != null)
		{
			latitude = last.getLatitude();
			longitude = last.getLongitude();
		}

		findViewById(R.id.v2_upload_poi_navi_left).setOnClickListener(this);
		addressText = (TextView) findViewById(R.id.v2_upload_poi_address);
		addressText.setOnClickListener(this);
		((PoiTabView) findViewById(R.id.v2_upload_poi_tabs)).setOnTabChangedListener(this);
		poiListView = (ListView) findViewById(R.id.v2_upload_poi_list);
		poiAdapter = new PoiAdapter(this);
		poiListView.setAdapter(poiAdapter);
		poiListView.setOnItemClickListener(this);

		// Fills the address row for the point that was finally chosen, so it runs after the
		// fallback above.
		new GeocodeTask(latitude, longitude, addressText).execute();
		// The first load uses tab 0, which asks for no category.
		loadBusinesses(0);
	}

	@Override
	public void onTabChanged(int tabIdx)
	{
		loadBusinesses(tabIdx);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.v2_upload_poi_navi_left:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.v2_upload_poi_address:
			// The address row stands for no particular place: poi_id 0 clears the photo's spot.
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("poi_id", 0);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId)
	{
		// The adapter's items are Business objects, because businessesCallback fills it only with
		// those.
		Business business = (Business) poiAdapter.getItem(position);
		Intent intent = new Intent();
		intent.putExtra("id", id);
		intent.putExtra("poi_id", business.businessId);
		intent.putExtra("poi_name", business.displayName);
		intent.putExtra("poi_type", business.categoriesText);
		intent.putExtra("poi_lat", business.latitude);
		intent.putExtra("poi_lng", business.longitude);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Tab 0 lists every category; the others ask for the category SignUtils names for the tab.
	 */
	private void loadBusinesses(int tabIdx)
	{
		RequestParams params = new RequestParams();
		params.add("latitude", latitude);
		params.add("longitude", longitude);
		// For tab 0 the name is null, and no category parameter is sent, so the search covers all
		// categories.
		String category = SignUtils.getCategoryName(SignUtils.categoryOf(tabIdx));
		if (category != null)
			params.add("category", category);

		String appkey = "YOUR_DIANPING_APP_KEY";
		String secret = "YOUR_DIANPING_APP_SECRET";
		String url = "http://api.dianping.com/v1/business/find_businesses?";
		// As in PoiActivity, the signature covers the params before appkey and sign are added.
		String signature = SignUtils.sign(appkey, secret, params);
		params.add("appkey", appkey);
		params.add("sign", signature);
		// Sent to the full URL, not to an app API route. It is not cached, so each tab change
		// fetches fresh results.
		RequestExecutor.getInstance().requestUrl(url, params, businessesCallback, ApiRequestTask.CachePolicy.NoCache, this);
	}
}
