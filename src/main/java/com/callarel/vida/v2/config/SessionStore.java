/*
 * Persists the signed-in user's session in one SharedPreferences file: the main token and secret,
 * per-vendor third-party tokens, profile fields, flags and a message counter. Every accessor goes
 * through getPrefs, which opens the file lazily, and every write uses commit, so the value is on
 * disk when the call returns. saveVendors turns a server vendor list into a comma-joined
 * "user_vendor" string and also stores the tokens for weiboer and qq-weibo entries. hasVendor and
 * FriendSyncTask later read that string.
 */
package com.callarel.vida.v2.config;

import android.content.SharedPreferences;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.model.JsonHelper;

import java.util.List;

import org.json.JSONObject;

public class SessionStore {

    /**
     * Cached handle shared by every static accessor; null until the first getPrefs call.
     */
    private static SharedPreferences prefs;

    /**
     * Opens the preferences named "com.callarel.vida.europa" in mode 0 (private) on first use, so
     * VidaApp's instance must already exist.
     */
    public static SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = VidaApp.getInstance().getSharedPreferences(
                    "com.callarel.vida.europa", 0);
        }
        return prefs;
    }

    public static void saveVendors(List<JSONObject> vendors) {
        // A null or empty list returns before any write, so the previous "user_vendor" string is
        // kept rather than cleared.
        if (vendors == null || vendors.isEmpty())
            return;

        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (JSONObject obj : vendors) {
            // Entries whose "status" is not 0 are skipped entirely: they are not joined and their
            // tokens are not stored. For example, weiboer with status 0 and qq-weibo with status 1
            // yields "weiboer".
            if (JsonHelper.getInt(obj, "status") != 0) {
                continue;
            }
            // The flag puts commas only between kept entries, so skipped entries never leave a
            // leading or doubled comma: three entries with the middle one skipped give "a,c".
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            final String vendor = JsonHelper.getString(obj, "vendor");
            sb.append(vendor);
            // For weiboer the entry's "user_id" is stored as sina_uid. For qq-weibo the "secret"
            // field goes into tencent_secret, which FriendSyncTask later sends as openid.
            if (vendor.equals("weiboer")) {
                saveSinaCredentials(JsonHelper.getString(obj, "token"),
                        JsonHelper.getString(obj, "user_id"));
            } else if (vendor.equals("qq-weibo")){
                saveTencentCredentials(JsonHelper.getString(obj, "token"),
                        JsonHelper.getString(obj, "secret"));
            }
        }
        // Written even when every entry was skipped, in which case it stores "".
        getPrefs().edit().putString("user_vendor", sb.toString()).commit();
    }

    public static String getTencentToken() {
        return getPrefs().getString("tencent_token", null);
    }

    public static String getTencentSecret() {
        return getPrefs().getString("tencent_secret", null);
    }

    public static void saveTencentCredentials(String token, String secret) {
        getPrefs().edit().putString("tencent_token", token)
                .putString("tencent_secret", secret).commit();
    }

    public static void saveSinaCredentials(String token, String uid) {
        getPrefs().edit().putString("sina_token", token)
                .putString("sina_uid", uid).commit();
    }

    public static String getSinaToken() {
        return getPrefs().getString("sina_token", null);
    }

    public static String getSinaUid() {
        return getPrefs().getString("sina_uid", null);
    }

    public static String getUserVendor() {
        // Defaults to "" rather than null, so hasVendor and FriendSyncTask can call contains on it
        // directly.
        return getPrefs().getString("user_vendor", "");
    }

    public static boolean hasVendor(String vendor) {
        // Substring test on the comma-joined string rather than a match against separate entries;
        // "weiboer,qq-weibo" contains "qq-weibo", so it is true.
        return getUserVendor().contains(vendor);
    }

    public static void clearSession() {
        // Removes every key in the file, including activated and first_signin, so isFirstSignin
        // reports true again afterwards.
        getPrefs().edit().clear().commit();
    }

    public static boolean hasCredentials() {
        // Looks only at the main token and secret; vendor tokens don't count.
        return getToken() != null && getSecret() != null;
    }

    public static void saveCredentials(String token, String secret) {
        getPrefs().edit().putString("token", token).putString("secret", secret).commit();
    }

    public static String getToken() {
        return getPrefs().getString("token", null);
    }

    public static String getSecret() {
        return getPrefs().getString("secret", null);
    }

    public static void saveUserId(int userId) {
        getPrefs().edit().putInt("user_id", userId).commit();
    }

    public static int getUserId() {
        // Returns 0 when no id was saved; FriendSyncTask formats this id into the relationships
        // URL.
        return getPrefs().getInt("user_id", 0);
    }

    public static void saveUserName(String name) {
        getPrefs().edit().putString("user_name", name).commit();
    }

    public static String getUserName() {
        return getPrefs().getString("user_name", null);
    }

    public static void saveUserAvatar(String avatar) {
        getPrefs().edit().putString("user_avatar", avatar).commit();
    }

    public static void saveUserCover(String cover) {
        getPrefs().edit().putString("user_cover", cover).commit();
    }

    public static String getUserCover() {
        return getPrefs().getString("user_cover", null);
    }

    public static boolean isActivated() {
        return getPrefs().getBoolean("activated", false);
    }

    public static void setActivated() {
        getPrefs().edit().putBoolean("activated", true).commit();
    }

    public static boolean isFirstSignin() {
        // Stays true until markSigninDone stores false or clearSession removes the key.
        return getPrefs().getBoolean("first_signin", true);
    }

    public static void markSigninDone() {
        getPrefs().edit().putBoolean("first_signin", false).commit();
    }

    public static int getMessageCount() {
        int messages = getPrefs().getInt("message_count", 0);
        // Negative stored values read back as 0, although saveMessageCount stores whatever it is
        // given.
        if (messages < 0) messages = 0;
        return messages;
    }

    public static void saveMessageCount(int newCount) {
        getPrefs().edit().putInt("message_count", newCount).commit();
    }

}
