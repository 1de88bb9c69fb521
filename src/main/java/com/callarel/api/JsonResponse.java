/*
 * Extends org.json's JSONObject so that parse failures and absent values come back as null, empty
 * lists or empty strings instead of exceptions. Nested objects are parsed again into the same
 * wrapper type. getResult and isSuccess read the server's "result" code.
 */
package com.callarel.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse extends JSONObject {
    public static JsonResponse parse(String rawResponse) {
        if (rawResponse != null) {
            try {
                return new JsonResponse(rawResponse);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    private JsonResponse(String rawResponse) throws JSONException {
        super(rawResponse);
    }

    public JsonResponse getObject(String key) {
        if (key != null) {
            JSONObject json = optJSONObject(key);
            if (json != null) {
                // The child is serialized and parsed again because the private constructor accepts
                // only a string.
                return parse(json.toString());
            }
        }

        return null;
    }

    public List<JsonResponse> getObjectList(String key) {
        JSONArray array = optJSONArray(key);
        List<JsonResponse> list = new ArrayList<JsonResponse>();
        if (array != null) {
            int size = array.length();
            for (int i = 0; i < size; ++i) {
                list.add(parse(array.optJSONObject(i).toString()));
            }
        }
        return list;
    }

    @Override
    public String optString(String key) {
        Object r = opt(key);
        // A missing key and a JSON null both yield the empty string.
        return (r == null || r == JSONObject.NULL) ? "" : r.toString();
    }

    public int getResult() {
        // optInt returns 0 when "result" is absent or not numeric, so isSuccess counts such a
        // response as a success.
        return optInt("result");
    }

    public boolean isSuccess() {
        return getResult() == 0;
    }
}
