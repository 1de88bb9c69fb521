/*
 * Reverse-geocodes one latitude/longitude pair off the UI thread with the AMap Geocoder, then
 * writes the first address's locality and feature name into a TextView on the UI thread. An
 * invalid location, an AMapException or an empty result shows a fixed no-geocoding string instead.
 */
package com.callarel.vida.v2.auth;

import android.location.Address;
import android.os.AsyncTask;
import android.widget.TextView;

import com.amap.api.search.core.AMapException;
import com.amap.api.search.geocoder.Geocoder;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.util.List;

public class GeocodeTask extends AsyncTask<Void, Integer, List<Address>> {

	private double latitude;
	private double longitude;
	private TextView addressView;
	
	/**
	 * Up to three addresses are requested, but showAddress displays only the first.
	 */
	private static int MAX_RESULTS = 3;
	
	public GeocodeTask(double latitude, double longitude, TextView v) {
		super();
		
		this.latitude = latitude;
		this.longitude = longitude;
		this.addressView = v;
	}
	
	@Override
	public void onPreExecute() {
	}

	@Override
	public List<Address> doInBackground(Void... params) {
		return geocode();
	}

	@Override
	public void onPostExecute(List<Address> result) {
		showAddress(result);
	}

	public List<Address> geocode() {
		// Coordinates that isValidLocation rejects skip the lookup and return null, which shows
		// the fallback text.
		if(ConvertUtil.isValidLocation(longitude, latitude)) {
			try {
				Geocoder g = new Geocoder(VidaApp.getInstance());
				return g.getFromLocation(latitude, longitude, MAX_RESULTS);
			} catch (AMapException e) {
				return null;
			}
		}
		
		return null;
	}
	
	public void showAddress(List<Address> list) {
		if(list == null || list.isEmpty()) {
			addressView.setText(R.string.v2_upload_poi_no_geocoding);
		} else {
			Address a = list.get(0);
			String txt = a.getLocality() + ", " + a.getFeatureName();
			addressView.setText(txt);
		}
	}
}
