/*
 * Wraps org.json lookups so model classes can read fields without handling exceptions or nulls;
 * each getter accepts a null object and returns a fixed fallback. The fallbacks differ by type,
 * and also by whether the object or only the key is missing, so callers must compare against the
 * right one: for ints, a null object gives -1 but a missing key gives 0. The helpers at the end
 * read the common "result", "message", timestamp and paging fields.
 */
package com.callarel.vida.v2.model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * Returns null both for empty or null text and for text that is not a valid JSON object,
     * logging the parse error in the second case.
     */
    public static JSONObject parseObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static int getInt(JSONObject json, String key) {
        return json == null ? -1 : json.optInt(key);
    }

    /**
     * Returns null for a null object, and an empty string when the key is missing or holds JSON
     * null. Any other value is cast to String, so a numeric value raises ClassCastException.
     */
    public static String getString(JSONObject json, String key) {
        String result = null;
        if (json != null) {
            Object obj =  json.opt(key);
            result = (obj == null || obj == JSONObject.NULL) ? "" : (String) obj;
        }
        return result;
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json == null ? false : json.optBoolean(key);
    }

    public static float getFloat(JSONObject json, String key) {
        // A missing key also gives NaN, because optDouble defaults to NaN.
        return json == null ? Float.NaN : (float)json.optDouble(key);
    }

    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key);
    }

    /**
     * Never returns null: a null object or a missing array gives an empty list. Array entries that
     * are not objects are added as null.
     */
    public static List<JSONObject> getObjectList(JSONObject json, String key) {
        List<JSONObject> items = new ArrayList<JSONObject>();

        if (json != null) {
            JSONArray children = json.optJSONArray(key);
            if (children != null) {
                for (int i = 0; i < children.length(); i++) {
                    items.add(children.optJSONObject(i));
                }
            }
        }

        return items;
    }

    /**
     * Non-string entries are turned into their text by optString, and a null object or missing
     * array gives an empty list.
     */
    public static List<String> getStringList(JSONObject json, String key) {
        List<String> items = new ArrayList<String>();

        if (json != null) {
            JSONArray strings = json.optJSONArray(key);
            if (strings != null) {
                for (int i = 0; i < strings.length(); i++) {
                    items.add(strings.optString(i));
                }
            }
        }

        return items;
    }

    public static JSONObject getObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    /**
     * Parses the slash form yyyy/MM/dd HH:mm:ss with the device locale; empty, missing or
     * unparseable values give null.
     */
    public static Date getDate(JSONObject json, String key) {
        if (json != null) {
            String dateStr = getString(json, key);
            if (!TextUtils.isEmpty(dateStr)) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                try {
                    return formatter.parse(dateStr);
                } catch (ParseException e) {
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Success means result equals 0. A null object yields -1 and so fails, but an object without a
     * "result" key reads 0 and passes.
     */
    public static boolean isSuccess(JSONObject json) {
        return getInt(json, "result") == 0;
    }

    public static String getMessage(JSONObject json) {
        return getString(json, "message");
    }

    public static String getCreatedAt(JSONObject json) {
        return getString(json, "created_at");
    }

    public static String getModifiedAt(JSONObject json) {
        return getString(json, "modified_at");
    }

    /**
     * Only the value 1 marks the last page; a missing key reads 0.
     */
    public static boolean isLastPage(JSONObject json) {
        return getInt(json, "is_last_page") == 1;
    }

}
