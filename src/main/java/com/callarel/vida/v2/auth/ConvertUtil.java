/*
 * Converts text values. It turns rational degree/minute/second triples into decimal degrees and
 * colon-separated timestamps into Date, and joins lists into comma-separated strings. It also
 * checks whether a coordinate pair lies away from zero.
 */
package com.callarel.vida.v2.auth;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ConvertUtil {
    
	/**
	 * Convert DMS data (degree, minute and second, seperated by comma) to float coordinates
	 * 
	 * @param dms
	 * @return
	 */
	public static float parseDmsToDegrees(String dms) {
		Double degree = 0D;
		if(dms != null) {
			// Expects three "num/den" parts, so "30/1,15/1,36/1" gives 30 + 15/60 + 36/3600 =
			// 30.26. Fewer parts or a part without '/' throws, and a null input returns 0.
			String[] parts = dms.split(",", 3);
			String[] pn = parts[0].split("/", 2);
			degree += Double.valueOf(pn[0]) / Double.valueOf(pn[1]);
			pn = parts[1].split("/", 2);
			degree += Double.valueOf(pn[0]) / Double.valueOf(pn[1]) / 60.0;
			pn = parts[2].split("/", 2);
			degree += Double.valueOf(pn[0]) / Double.valueOf(pn[1]) / 3600.0;
		}
		
		return degree.floatValue();
	}
    
    /**
     * Check if provided latitude and longitude values are not 0
     * 
     * @param longitude
     * @param latitude
     * @return
     */
    public static boolean isValidLocation(double longitude, double latitude) {
        // Each coordinate must have a magnitude above 0.0001, so (0, 0) is rejected, and so is any
        // pair where either value is that close to zero.
        return longitude != Double.NaN && Math.abs(longitude) > 0.0001f
                && latitude != Double.NaN && Math.abs(latitude) > 0.0001f;
    }
    
	/**
	 * Join string list by comma
	 * 
	 * @param list
	 * @return
	 */
	public static String joinStrings(List<String> list) {
		StringBuilder sb = new StringBuilder();
		// A comma goes before every element except the first, so ["a","b","c"] gives "a,b,c" and
		// an empty list gives "".
		boolean firstTime = true;
		for(String s : list) {
			if(firstTime) {
				firstTime = false;
			} else {
				sb.append(",");
			}
			
			sb.append(s);
		}
		
		return sb.toString();
	}
	
	public static String joinJsonObjects(List<JSONObject> list) {
		String r = "";
		
		if(list != null) {
			List<String> l = new ArrayList<String>();
			// Null entries are skipped, and a null list yields "".
			for(JSONObject o : list)
				if(o != null) {
					l.add(o.toString());
				}
			
			r = joinStrings(l);
		}
		
		return r;
	}
	
	public static Date parseDate(String s) {
		Date d = null;
		if(!TextUtils.isEmpty(s)) {
			// The date part is separated by colons too, and a parse failure is swallowed so the
			// method returns null, as it does for null or empty input.
			DateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
			try {
				d = df.parse(s);
			} catch (ParseException e) {
			}
		}
		
		return d;
	}

}
