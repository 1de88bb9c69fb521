/*
 * Shows a weather card for the device's last known location as a custom View. Until data arrives
 * it draws a placeholder bitmap. requestWeather reverse-geocodes the location to a place name, and
 * requestWeatherData then asks the app's WEATHER endpoint with that name and the coordinates. On
 * success drawWeather paints the values onto a copy of a card template and swaps it in as
 * pendingBitmap, and draw scales and crops that bitmap to the view. pendingBitmap is the one
 * bitmap shared by all these steps and is recycled when it is replaced.
 */
package com.callarel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.api.JsonResponse;
import com.callarel.debug.DebugLogger;
import com.callarel.util.BitmapUtil;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.ResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraWeather extends View {

	private Bitmap pendingBitmap;
	private Paint textPaint;
	private Paint iconPaint;
	private Typeface iconTypeface;
	private Paint bitmapPaint;
	/**
	 * Location of the last successful weather load. requestWeather skips the request when a new
	 * fix has exactly the same latitude and longitude.
	 */
	private Location lastLocation;

	/**
	 * Set by the geocoding callback and read by requestWeatherData.
	 */
	private String cityName;

	public CameraWeather(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public CameraWeather(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public CameraWeather(Context context) {
		super(context);
		initPaints();
	}

	/**
	 * Every constructor calls this, so the placeholder bitmap and all paints exist before the
	 * first draw.
	 */
	private void initPaints() {
		pendingBitmap = BitmapUtil.decodeResource(VidaApp.getAppResources(),
				R.raw.weather_retrieving);
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG
				| Paint.FILTER_BITMAP_FLAG);

		iconTypeface = Typeface.createFromAsset(getContext().getAssets(),
				"meteocons.ttf");
		// Uses the asset font, so the weather code string is drawn as that font's glyphs.
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		iconPaint.setTextSize(100);
		iconPaint.setColor(Color.WHITE);
		iconPaint.setTypeface(iconTypeface);
		iconPaint.setAntiAlias(true);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextSize(100);
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
	}

	public void requestWeather() {
		final Location loc = VidaApp.getLocationTracker().getLastLocation();
		// Nothing is requested without a fix. lastLocation is set only after weather loads, so a
		// failed geocode or weather call is tried again on the next call with the same fix.
		if (loc != null
				&& (lastLocation == null
						|| lastLocation.getLatitude() != loc.getLatitude() || lastLocation
						.getLongitude() != loc.getLongitude())) {
			RequestExecutor executor = RequestExecutor.getInstance();
			// The language parameter asks for place names in the device's default language.
			String mapUrl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="
					+ loc.getLatitude()
					+ ","
					+ loc.getLongitude()
					+ "&sensor=false&language="
					+ Locale.getDefault().getLanguage();
			ResponseHandler handler = new ResponseHandler() {
				@Override
				public void onSuccess(int statusCode, String content) {
					try {
						JSONArray list = new JSONObject(content)
								.getJSONArray("results").getJSONObject(0)
								.getJSONArray("address_components");
						// Takes the long_name of the first component, in response order, whose
						// first type is locality, one of the three administrative levels, or
						// country. If none matches, cityName keeps its previous value.
						for (int i = 0; i < list.length(); i++) {
							JSONObject obj = list.getJSONObject(i);
							String paramType = obj.getJSONArray("types")
									.getString(0);
							if (paramType
									.equalsIgnoreCase("locality")
									|| paramType
											.equalsIgnoreCase("administrative_area_level_2")
									|| paramType
											.equalsIgnoreCase("administrative_area_level_1")
									|| paramType
											.equalsIgnoreCase("administrative_area_level_3")
									|| paramType.equalsIgnoreCase("country")) {
								cityName = obj.getString("long_name");
								break;
							}
						}
						// The weather call is made only after parsing succeeds. Any JSON error is
						// logged and stops the chain.
						requestWeatherData();
					} catch (Exception e) {
						DebugLogger.logError(CameraWeather.class,
								"error parse json", e);
					}
				}
			};
			executor.requestUrl(mapUrl, null, handler,
					ApiRequestTask.CachePolicy.Normal, getContext());
		}
	}

	private void requestWeatherData() {
		// The location is read again here, so the coordinates sent can differ from the ones that
		// were geocoded.
		final Location loc = VidaApp.getLocationTracker().getLastLocation();
		String encodedCity = cityName;
		try {
			// If UTF-8 encoding fails, the raw name is sent instead.
			encodedCity = URLEncoder.encode(cityName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			DebugLogger.logError(CameraWeather.class, "UnsupportedEncoding", e);
		}
		ApiManager api = ApiManager.getInstance();
		api.request(ApiConfig.Endpoint.WEATHER, null, new ApiCallback() {

			@Override
			public void onSuccess(ApiConfig.Endpoint name, JsonResponse result) {
				drawWeather(result);
				// Recorded only on success, after the card has been drawn.
				lastLocation = loc;
			}

			@Override
			public void onError(ApiConfig.Endpoint name, String jsonMsg) {
				DebugLogger.logTest("api request failed " + jsonMsg);
			}

			@Override
			public void onStatusResponse(ApiConfig.Endpoint name, int statusCode,
					JsonResponse result) {
				DebugLogger.logTest("api request exception " + statusCode);
			}

		}, encodedCity, loc.getLatitude(), loc.getLongitude());
	}

	private void drawWeather(JsonResponse data) {
		Bitmap detail = null;
		try {
			JsonResponse weather = data.getObject("data");

			String code = weather.optString("code");
			String curtemp = String.format("%d℃",
					weather.optInt("current_temp"));
			String hightemp = String.format("%d℃",
					weather.optInt("highest_temp"));
			String lowesttemp = String.format("%d℃",
					weather.optInt("lowest_temp"));
			String title = String.format("%s %s", weather.optString("day"),
					weather.optString("location"));
			JsonResponse wind = weather.getObject("wind");
			String windpower = wind.optString("level");
			String winddire = wind.optString("direction");
			String humidity = String.format("%.1f%%",
					weather.optDouble("humidity"));

			Bitmap cardTemplate = BitmapUtil.decodeResource(VidaApp.getAppResources(),
					R.raw.weather_detail);
			// The decoded template is copied into a mutable ARGB_8888 bitmap so a Canvas can draw
			// on it, and the template is recycled right after.
			detail = cardTemplate.copy(Bitmap.Config.ARGB_8888, true);
			cardTemplate.recycle();

			Canvas canvas = new Canvas(detail);
			// Drawing uses layout coordinates. Each point is shifted by (110, 6) and then scaled
			// by 640/540 ≈ 1.185, so x 24 lands at (24 + 110) × 1.185 ≈ 159 px.
			float scaleratio = 640.0f / 540.0f;
			canvas.scale(scaleratio, scaleratio);
			canvas.translate(110, 6);
			// textPaint is shared and a previous card leaves it at size 36, so the size is reset
			// first.
			textPaint.setTextSize(100);

			canvas.drawText(code, 24, 664, iconPaint);
			canvas.drawText(curtemp, 150, 652, textPaint);

			textPaint.setTextSize(28);
			float width = textPaint.measureText(hightemp);
			// High and low temperatures are right-aligned so their text ends at x 510. The PM2.5
			// line below ends at 620.
			canvas.drawText(hightemp, 510 - width, 602, textPaint);
			width = textPaint.measureText(lowesttemp);
			canvas.drawText(lowesttemp, 510 - width, 646, textPaint);

			textPaint.setTextSize(48);
			canvas.drawText(title, 24, 726, textPaint);
			textPaint.setTextSize(36);
			// The PM2.5 line is drawn only when the response has that key.
			if (weather.has("pm25")) {
				String pm25Text = String.format("PM2.5 - %d", weather.optInt("pm25"));
				width = textPaint.measureText(pm25Text);
				canvas.drawText(pm25Text, 620 - width, 726, textPaint);
			}
			canvas.drawText(windpower, 82, 820, textPaint);
			canvas.drawText(winddire, 300, 820, textPaint);
			canvas.drawText(humidity, 530, 820, textPaint);
		} catch (Exception e) {
			// On any failure the half-drawn copy is recycled and the current bitmap stays on
			// screen.
			if (detail != null) {
				detail.recycle();
				detail = null;
			}
			DebugLogger.logTest("exception " + e);
		}

		if (detail != null) {
			// The old bitmap is recycled before the new card takes its place, and invalidate
			// schedules a redraw.
			pendingBitmap.recycle();
			pendingBitmap = null;
			pendingBitmap = detail;
			invalidate();
		}
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		int canvasHeight = getMeasuredHeight();
		int canvasWidth = getMeasuredWidth();
		int bitmapWidth = pendingBitmap.getWidth();
		int bitmapHeight = pendingBitmap.getHeight();
		// The bitmap is scaled so its middle three quarters fill the view width, centred
		// horizontally and aligned to the bottom. For example, an 800×1000 bitmap in a 600×900
		// view gives detailWidth 600 and ratio 1.0, with a shift of -100 in x and 900 - 1000 =
		// -100 in y. That cuts 100 px from each side and from the top.
		int detailWidth = (int) (bitmapWidth * 3.0 / 4.0);
		float wratio = canvasWidth * 1.0f / detailWidth;
		int targetWidth = (int) (bitmapWidth * wratio);
		int targetHeight = (int) (bitmapHeight * wratio);
		Matrix m = new Matrix();
		m.postScale(wratio, wratio);
		m.postTranslate(-(targetWidth - canvasWidth) / 2, canvasHeight
				- targetHeight);
		canvas.drawBitmap(pendingBitmap, m, bitmapPaint);
		canvas.restore();
	}

	/**
	 * Reloads the placeholder when the bitmap was never set or has been recycled, so callers do
	 * not get a recycled bitmap.
	 */
	public Bitmap getPendingBitmap() {
		if (pendingBitmap == null || pendingBitmap.isRecycled()) {
			pendingBitmap = BitmapUtil.decodeResource(VidaApp.getAppResources(),
					R.raw.weather_retrieving);
		}
		return pendingBitmap;
	}

}
