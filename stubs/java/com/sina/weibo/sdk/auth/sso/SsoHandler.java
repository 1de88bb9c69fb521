package com.sina.weibo.sdk.auth.sso;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * Stand-in for Weibo's sign-in SDK (not served, a sign-in service of another app): a plain sign-in
 * that lets the app's code run. It signs in the phone's own Weibo account at once, with no page to
 * confirm: the account id, a number as Weibo's are, is made from this device's ANDROID_ID, so the
 * same phone comes back as the same account; the access token is a new random one for each sign-in.
 */
public class SsoHandler {

    /** Called with the access token, the account id and the account's nickname. */
    public interface AuthListener {
        void onComplete(String token, String accountId, String nickname);
    }

    private final Context context;

    public SsoHandler(Context context) {
        this.context = context;
    }

    public void authorize(AuthListener listener) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        listener.onComplete(UUID.randomUUID().toString(), String.valueOf(String.valueOf(device).hashCode() & Integer.MAX_VALUE), "Weibo " + device);
    }
}
