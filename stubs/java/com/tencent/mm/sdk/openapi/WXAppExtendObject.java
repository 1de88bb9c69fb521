// Stand-in for the WeChat SDK: see IWXAPI.
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    /** The app's link that WeChat hands back when the message is opened. */
    public String extInfo;
}
