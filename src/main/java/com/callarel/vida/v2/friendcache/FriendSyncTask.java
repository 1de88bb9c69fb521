/*
 * Refreshes the local friend cache in the background for each source name passed to execute.
 * doInBackground opens a FriendDatabase. For "vida" it fetches the stored user's relationships;
 * "weiboer" and "qq-weibo" run only when SessionStore's vendor string contains them. Each
 * third-party syncer pages through its API, collects every page, then replaces that site's rows.
 * The GET helpers return the body, gunzipped when the server declares gzip, or null on a non-200
 * status or a caught exception, and a null stops that source without touching its cached rows.
 */
package com.callarel.vida.v2.friendcache;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.callarel.vida.media.IoUtils;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.AuthUtil;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.util.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class FriendSyncTask extends AsyncTask<String, Void, Void> {

    /**
     * Opened at the start of doInBackground and closed in its finally; the sync helpers assume it
     * is open.
     */
    private FriendDatabase friendDb;

    @Override
    protected Void doInBackground(String... sources) {
        friendDb = new FriendDatabase();
        friendDb.open();
        try {
        // Read once before the loop, so vendor changes during the run are not seen.
        String vendor = SessionStore.getUserVendor();
        // Sources run in the order given; names that match no branch are skipped silently.
        for (String s : sources) {
            if (s.equals("vida")) {
                // %d formats the stored user id, which is 0 when none is saved.
                final String url = String.format("http://api2.app.example:15097/user/relationships/%d",
                        SessionStore.getUserId());
                RequestParams params = new RequestParams();
                params.add("type", "favourite,following,followed_by");
                // auth true adds the basic Authorization header from AuthUtil; the third-party
                // calls pass false and put their tokens in the query instead.
                String json = httpGet(url, params, true);
                saveVidaFriends(json);
            } else if (s.equals("weiboer") && vendor.contains("weiboer")) {
                syncWeibo();
            } else if (s.equals("qq-weibo") && vendor.contains("qq-weibo")) {
                syncQqWeibo();
            }
        }
        } finally {
            friendDb.close();
        }
        return null;
    }

    private void saveVidaFriends(String json) {
        // A failed request leaves the cached vida rows as they are.
        if (json == null) {
            return;
        }
        List<Friend> friends = new ArrayList<Friend>();
        JSONObject root = JsonHelper.parseObject(json);
        List<JSONObject> users = JsonHelper.getObjectList(root, "data");
        for (JSONObject user: users) {
            friends.add(Friend.fromVida(user));
        }
        friendDb.deleteBySite("vida");
        friendDb.replaceBySite(friends, "vida");
    }

    private void syncWeibo() {
        List<Friend> friends = new ArrayList<Friend>();
        final String url = "https://api.weibo.com/2/friendships/friends.json";
        // Cursor 0 requests the first page; each response's next_cursor becomes the next request's
        // cursor.
        int cursor = 0;
        while(true) {
            RequestParams params = new RequestParams();
            params.add("access_token", SessionStore.getSinaToken());
            params.add("uid", SessionStore.getSinaUid());
            params.add("count", 200);
            params.add("cursor", cursor);
            params.add("trim_status", 1);
            String json = httpGetTrusted(url, params, false);
            // A failed page returns at once, discarding the pages already collected and leaving
            // the cache unchanged.
            if (json == null) {
                return;
            }
            JSONObject root = JsonHelper.parseObject(json);
            List<JSONObject> users = JsonHelper.getObjectList(root, "users");
            for (JSONObject user: users) {
                Friend f = Friend.fromWeibo(user);
                friends.add(f);
            }
            cursor = JsonHelper.getInt(root, "next_cursor");
            // Paging stops once next_cursor is 0 or negative.
            if (cursor <= 0) {
                break;
            }
        }
        // The cache is changed only after every page has been fetched.
        friendDb.deleteBySite("weiboer");
        friendDb.replaceBySite(friends, "weiboer");
    }

    private void syncQqWeibo() {
        List<Friend> friends = new ArrayList<Friend>();
        final String url = "https://open.t.qq.com/api/friends/idollist";
        // startIndex counts pages and is multiplied by reqnum's 30 for startindex, so the third
        // request sends startindex 60.
        int startIndex = 0;
        while (true) {
            RequestParams params = new RequestParams();
            params.add("oauth_consumer_key", "YOUR_QQ_APP_KEY");
            params.add("access_token", SessionStore.getTencentToken());
            // The value stored as tencent_secret is sent as openid.
            params.add("openid", SessionStore.getTencentSecret());
            params.add("clientip", NetworkUtil.getWifiIp());
            params.add("oauth_version", "2.a");
            params.add("scope", "all");
            params.add("format", "json");
            params.add("reqnum", "30");
            params.add("startindex", startIndex * 30);
            params.add("mode", 1);
            String json = httpGetTrusted(url, params, false);
            if (json == null) {
                return;
            }
            // The user list is nested under data.info, and hasnext is read from the same data
            // object.
            JSONObject root = JsonHelper.getObject(JsonHelper.parseObject(json), "data");
            List<JSONObject> users = JsonHelper.getObjectList(root, "info");
            for (JSONObject user: users) {
                Friend f = Friend.fromQqWeibo(user);
                friends.add(f);
            }
            // Any nonzero hasnext ends paging; only 0 moves on to the next page.
            int atEnd = JsonHelper.getInt(root, "hasnext");
            if (atEnd != 0) {
                break;
            }
            startIndex++;
        }
        friendDb.deleteBySite("qq-weibo");
        friendDb.replaceBySite(friends, "qq-weibo");
    }

    /**
     * The HTTPS-only variant. The cast to HttpsURLConnection throws ClassCastException for an http
     * URL, and the broad catch turns that, like any other exception, into a printed stack trace
     * and null.
     */
    private String httpGetTrusted(String urlString, RequestParams params, boolean auth) {
        if (params != null) {
            // Parameters are appended after "?", so urlString must not already carry a query.
            urlString += "?" + params.toQueryString();
        }

        HttpsURLConnection getRequest = null;
        InputStream responseStream = null;
        try {
            URL aURL = new URL(urlString);

            getRequest = (HttpsURLConnection) aURL.openConnection();
            getRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (auth) {
                getRequest.setRequestProperty("Authorization", AuthUtil.basicAuthHeader());
            }
            getRequest.setRequestMethod("GET");
            getRequest.connect();

            // Any status other than 200 falls through to return null without reading the body.
            if (getRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseStream = new BufferedInputStream(getRequest.getInputStream());
                // Only the Content-Encoding header decides whether to unzip; the gzip stream wraps
                // the buffered one.
                if (!TextUtils.isEmpty(getRequest.getContentEncoding())
                        && getRequest.getContentEncoding().equalsIgnoreCase("GZIP")) {
                    responseStream = new GZIPInputStream(responseStream);
                }
                String response = IoUtils.readStream(responseStream);
                return response;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The finally runs on every path, including after the successful return, so the stream
            // is closed and the connection disconnected each time.
            IoUtils.closeQuietly(responseStream);
            if (getRequest != null) {
                getRequest.disconnect();
            }
        }
        return null;
    }

    /**
     * Works for both http and https because HttpsURLConnection extends HttpURLConnection. Only
     * IOException is caught here, so any other exception propagates to doInBackground, whose
     * finally still closes the database.
     */
    private String httpGet(String urlString, RequestParams params, boolean auth) {
        if (params != null) {
            urlString += "?" + params.toQueryString();
        }

        HttpURLConnection getRequest = null;
        InputStream responseStream = null;
        try {
            URL aURL = new URL(urlString);
            getRequest = (HttpURLConnection) aURL.openConnection();
            getRequest.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (auth) {
                getRequest.setRequestProperty("Authorization", AuthUtil.basicAuthHeader());
            }
            getRequest.setRequestMethod("GET");
            getRequest.connect();

            // Non-200 responses return null; an invalid gzip body throws an IOException, which
            // also yields null.
            if (getRequest.getResponseCode() == HttpURLConnection.HTTP_OK) {
                responseStream = new BufferedInputStream(getRequest.getInputStream());
                if (!TextUtils.isEmpty(getRequest.getContentEncoding())
                        && getRequest.getContentEncoding().equalsIgnoreCase("GZIP")) {
                    responseStream = new GZIPInputStream(responseStream);
                }
                String response = IoUtils.readStream(responseStream);
                return response;
            }
        } catch (IOException ex) {
            // I/O failures yield null
        } finally {
            IoUtils.closeQuietly(responseStream);
            if (getRequest != null) {
                getRequest.disconnect();
            }
        }
        return null;
    }

}
