// Stand-in for the WeChat SDK: see IWXAPI. Holds the message fields the app sets.
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    /** Keeps the thumbnail as JPEG bytes, the form a message carries it in. */
    public void setThumbImage(Bitmap thumb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    /** What a message carries: a web page or the app's own data. */
    public interface IMediaObject {
    }
}
