// Stand-in for the WeChat SDK: see IWXAPI. Holds the request fields the app sets.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

    public static class Req {
        public String transaction;
        public WXMediaMessage message;
        /** 0 is a chat, 1 the timeline. */
        public int scene;
    }
}
