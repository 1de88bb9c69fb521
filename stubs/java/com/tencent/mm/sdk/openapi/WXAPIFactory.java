// Stand-in for the WeChat SDK: see IWXAPI. Nothing is sent to any app or server.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

public class WXAPIFactory {
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return a();
            }

            @Override
            public boolean a() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                // Always false here, unlike the real SDK, which passes the request on to an
                // installed WeChat.
                return false;
            }
        };
    }
}
