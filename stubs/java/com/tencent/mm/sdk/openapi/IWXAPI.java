// Stand-in for the WeChat SDK (not served by any registry): WeChat is another app on the phone.
// This stand-in sends nothing; it reports WeChat as installed only when the package manager holds
// com.tencent.mm, which it never does under Robolectric unless a test installs it.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

    /** Registers the app id with WeChat; false when WeChat isn't there to take it. */
    boolean registerApp(String appId);

    /** Whether WeChat is installed (the callers use the SDK's short name). */
    boolean a();

    /** The API level of the installed WeChat, 0 when it isn't installed. */
    int getWXAppSupportAPI();

    /** Hands a request to WeChat; false when nothing took it. */
    boolean sendReq(SendMessageToWX.Req req);
}
