/*
 * Holds the screen size and density in static fields and offers dp-to-pixel conversion, MD5 hex
 * digests, and display strings for durations and distances. initScreenMetrics must run before
 * dpToPx or dpToPxAdjusted, because both read the density field, which stays 0 until then and
 * makes every conversion return 0.
 */
package com.callarel.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceUtils {
	public static int screenWidth;
	public static int screenHeight;
	public static float density;

	/**
	 * Overwrites all three static fields from the default display's metrics.
	 */
	public static void initScreenMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		dp.getMetrics(dm);

		DeviceUtils.density = dm.density;
		DeviceUtils.screenWidth = dm.widthPixels;
		DeviceUtils.screenHeight = dm.heightPixels;
	}

	public static synchronized String randomUuid() {
		// random uuid
		return UUID.randomUUID().toString();
	}

	/**
	 * Adding 0.5 before truncation rounds to the nearest pixel: 5 dp at density 1.5 gives 7.5 +
	 * 0.5, which is 8.
	 */
	public static int dpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

    public static int dpToPxAdjusted(int dp) {
        int result = dpToPx(dp);
        // Only an exact density of 540.0 triggers the extra 1.125 scale, so 100 px becomes 112.
        if (DeviceUtils.density == 540.0f) {
            result = (int) (result * 1.125f);
        }
        return result;
    }

	/**
	 * Hashes s.getBytes() in the platform default charset. Signum 1 keeps the BigInteger positive,
	 * and toString(16) drops leading zeros, so the loop pads to 32 hex digits. It returns null if
	 * MD5 is unavailable.
	 */
	public static String md5(String s) {
		String output = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(s.getBytes());
			BigInteger number = new BigInteger(1, messageDigest);
			output = number.toString(16);
			while (output.length() < 32) {
				output = '0' + output;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return output;
	}

	public static String md5(byte[] data) {
		String output = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.reset();
			md.update(data);
			byte[] messageDigest = md.digest();
			BigInteger number = new BigInteger(1, messageDigest);
			output = number.toString(16);
			while (output.length() < 32) {
				output = '0' + output;
			}
		} catch (NoSuchAlgorithmException e) {
		}

		return output;
	}

	/**
	 * Below 1 the value keeps two decimals, so 0.456 gives 0.46″; otherwise it keeps one, so 12.34
	 * gives 12.3″.
	 */
	public static String formatSeconds(float meters) {
		if (meters < 1) {
			return Math.round(meters * 100) / 100.0f + "″";
		} else {
			return Math.round(meters * 10) / 10.0f + "″";
		}
	}

	/**
	 * Rounds up to a fixed step. 80 is shown as the 100-meter string and 1500 as the 2-km string,
	 * and 5000 or more uses the "far" string with 5.
	 */
	public static String formatDistance(int distanceMeters) {
		if (distanceMeters < 100) {
			return String.format(VidaApp.getInstance()
					.getString(R.string.v2_distance_meter), 100);
		} else if (distanceMeters < 500) {
			return String.format(VidaApp.getInstance()
					.getString(R.string.v2_distance_meter), 500);
		} else if (distanceMeters < 1000) {
			return String.format(VidaApp.getInstance().getString(R.string.v2_distance_km),
					1);
		} else if (distanceMeters < 2000) {
			return String.format(VidaApp.getInstance().getString(R.string.v2_distance_km),
					2);
		} else if (distanceMeters < 5000) {
			return String.format(VidaApp.getInstance().getString(R.string.v2_distance_km),
					5);
		} else {
			return String.format(VidaApp.getInstance()
					.getString(R.string.v2_distance_far), 5);
		}
	}
}
