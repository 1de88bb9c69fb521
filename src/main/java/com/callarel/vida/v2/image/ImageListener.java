/*
 * Callbacks a caller supplies to hear when an image load starts, completes or fails.
 */
package com.callarel.vida.v2.image;

import android.graphics.Bitmap;

public interface ImageListener {
    void onLoadingStarted();

    void onLoadingComplete(String uri, Bitmap bitmap);

    void onLoadingFailed();
}
