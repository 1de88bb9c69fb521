/*
 * Shows one place: a header with its cover photo, name, address, phone, rating and tags, above a
 * pull-to-refresh list of moments. onCreate reads two ids from the intent. One goes into a signed
 * request to the Dianping business API, which fills the header fields; the other goes into the
 * app's own place request, which fills the tags and the list. Tapping a header row either dials
 * the phone number after a confirmation or opens the business URL. Both taps do nothing until the
 * business response has supplied a value.
 */
package com.callarel.vida.v2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.AlbumFeedAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.api.SignUtils;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.view.PTRListView;
import com.callarel.vida.v2.widget.DPRateView;
import com.callarel.vida.v2.widget.FeedsButton;
import com.callarel.vida.v2.widget.WrapLayout;

import java.util.List;

import org.json.JSONObject;

public class PoiActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Intent extra key for the business id sent in the Dianping request; the place id is read
	 * under the separate key poi_id.
	 */
	public static String EXTRA_REMOTE_ID = "poi_remoteid";

	private ImageView backButton;

	private PTRListView listView;

	private ImageView coverView;
	private TextView nameView;
	private WrapLayout tagsLayout;
	private View tagsView;
	private View tagsLine;

	private View addressView;
	private View phoneView;
	private View dianpingView;
	private TextView addressText;
	private TextView phoneText;
	private DPRateView rateView;

	private AlbumFeedAdapter adapter;

	/**
	 * Both ids default to 0 when the intent lacks them.
	 */
	private int poiId;
	private int businessId;
	/**
	 * These stay null until the business response arrives. onClick checks them with
	 * TextUtils.isEmpty, which treats null as empty, so early taps do nothing.
	 */
	private String telephone;
	private String businessUrl;

	/**
	 * Each success replaces the tags and the list contents, so a refresh does not duplicate
	 * entries. Entries under follower_moments are added before those under moments, so they appear
	 * first in the list.
	 */
	private ResponseHandler momentsCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int status, String response) {
			adapter.clear();
			tagsLayout.removeAllViews();
			JSONObject data = JsonHelper.getObject(JsonHelper.parseObject(response), "data");
			List<JSONObject> tags = JsonHelper.getObjectList(data, "tags");
			if(tags.isEmpty()) {
				tagsView.setVisibility(View.GONE);
				tagsLine.setVisibility(View.GONE);
			} else {
				tagsView.setVisibility(View.VISIBLE);
				tagsLine.setVisibility(View.VISIBLE);
				// All tag buttons share one layout: content width and a fixed height of 25 dp,
				// converted to pixels for this screen.
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						DeviceUtils.dpToPx(25));
				for (JSONObject json : tags) {
					Tag tag = new Tag(json);
					FeedsButton button = new FeedsButton(PoiActivity.this);
					button.setTag(tag);
					tagsLayout.addView(button, params);
				}
			}

			for (JSONObject json : JsonHelper.getObjectList(data, "follower_moments")) {
				adapter.add(FeedItem.parseItems(json));
			}
			for (JSONObject json : JsonHelper.getObjectList(data, "moments")) {
				adapter.add(FeedItem.parseItems(json));
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onComplete() {
			// Stops the spinner, whether it was started by hand in onCreate or by a pull.
			listView.setRefreshComplete();
		}
	};

	/**
	 * Only the first business in the response is used; an empty or absent list leaves the header
	 * untouched.
	 */
	private ResponseHandler businessCallback = new ResponseHandler() {

		@Override
		public void onSuccess(int statusCode, String s) {
			JSONObject json = JsonHelper.parseObject(s);
			List<JSONObject> businesses = JsonHelper.getObjectList(json, "businesses");
			if (businesses != null && !businesses.isEmpty()) {
				JSONObject business = businesses.get(0);
				nameView.setText(JsonHelper.getString(business, "name"));
				addressText.setText(JsonHelper.getString(business, "address"));
				telephone = JsonHelper.getString(business, "telephone");
				// An empty number shows a placeholder string, and the phone tap handler then
				// ignores taps.
				if (TextUtils.isEmpty(telephone)) {
					phoneText.setText(PoiActivity.this.getString(R.string.v2_phone_no_number));
				} else {
					phoneText.setText(telephone);
				}
				rateView.setRate(JsonHelper.getFloat(business, "avg_rating"));
				businessUrl = JsonHelper.getString(business, "business_url");
				String photoUrl = JsonHelper.getString(business, "photo_url");
				ImageLoader.getInstance().display(photoUrl, coverView);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_poi);

		poiId = getIntent().getIntExtra("poi_id", 0);
		businessId = getIntent().getIntExtra(EXTRA_REMOTE_ID, 0);

		backButton = (ImageView) findViewById(R.id.v2_poi_navibar_left);
		backButton.setOnClickListener(this);

		listView = (PTRListView) findViewById(R.id.v2_poi_listview);
		addHeader();
		listView.setOnRefreshListener(new PTRListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadMoments(ApiRequestTask.CachePolicy.ForceRefresh);
			}
		});

		// The spinner is started by hand because the first load is not triggered by a pull;
		// momentsCallback's onComplete stops it.
		listView.setRefreshing();
		requestBusinessInfo();
		// The first load may be served from cache under the Normal policy, while pulls use
		// ForceRefresh.
		loadMoments(ApiRequestTask.CachePolicy.Normal);
	}

	/**
	 * Looks up every header view the two callbacks write to, so it must run before onCreate sends
	 * either request.
	 */
	private void addHeader() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.v2_poi_header, null);

		com.callarel.vida.v2.auth.ViewUtil.setHalfScreenHeight(header.findViewById(R.id.v2_poi_header_top));
		coverView = (ImageView) header.findViewById(R.id.v2_poi_header_cover);
		nameView = (TextView) header.findViewById(R.id.v2_poi_header_name);
		tagsLayout = (WrapLayout) header.findViewById(R.id.v2_poi_header_tags);
		tagsView = header.findViewById(R.id.v2_poi_header_tags_view);
		tagsLine = header.findViewById(R.id.v2_poi_header_tags_line);

		addressView = header.findViewById(R.id.v2_poi_header_address);
		addressView.setOnClickListener(this);
		addressText = (TextView) header.findViewById(R.id.v2_poi_header_address_text);
		phoneView = header.findViewById(R.id.v2_poi_header_phone);
		phoneView.setOnClickListener(this);
		dianpingView = header.findViewById(R.id.v2_poi_header_dianping);
		dianpingView.setOnClickListener(this);
		phoneText = (TextView) header.findViewById(R.id.v2_poi_header_phone_text);
		rateView = (DPRateView) header.findViewById(R.id.v2_poi_header_rate);

		listView.addHeaderView(header);
		adapter = new AlbumFeedAdapter(this);
		listView.setAdapter(adapter);
	}

	private void requestBusinessInfo() {
		RequestParams params = new RequestParams();
		params.add("business_id", businessId);

		String appkey = "YOUR_DIANPING_APP_KEY";
		String secret = "YOUR_DIANPING_APP_SECRET";
		String url = "http://api.dianping.com/v1/business/get_single_business?";

		// The signature covers the params before appkey and sign are added
		String signature = SignUtils.sign(appkey, secret, params);
		params.add("appkey", appkey);
		params.add("sign", signature);
		// The business request goes to a full URL rather than to an app API type, and it bypasses
		// the cache.
		RequestExecutor.getInstance().requestUrl(url, params, businessCallback, ApiRequestTask.CachePolicy.ForceRefresh, this);
	}

	private void loadMoments(ApiRequestTask.CachePolicy policy) {
		// Passes no params; poiId is handed to RequestExecutor as an extra argument.
		RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.Poi, null, momentsCallback, policy, this, poiId);
	}

	/**
	 * The confirmation shows the number as it appears in phoneText, but the call dials the stored
	 * telephone with every hyphen removed, so 12-34 becomes tel:1234. ACTION_CALL places the call
	 * directly instead of opening the dialer.
	 */
	private void callPhone() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(String.format(this.getString(R.string.v2_phone_dialog), phoneText.getText().toString()))
                .setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String mobile = "tel:" + telephone.replaceAll("-", "");
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(mobile));
                        startActivity(intent);
                    }
                }).setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_poi_navibar_left:
			finish();
			break;
		case R.id.v2_poi_header_phone:
			if (!TextUtils.isEmpty(telephone)) {
				callPhone();
			}
			break;
		case R.id.v2_poi_header_dianping:
			if (!TextUtils.isEmpty(businessUrl)) {
				// businessUrl is parsed as it was received, so the page opens in whichever app
				// handles that URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(businessUrl));
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

}
