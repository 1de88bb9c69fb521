/*
 * Applies one finished load on the thread its Handler belongs to. A cache-only load only reports
 * completion to the listener, with no bitmap. A display load is dropped unless the loader still
 * maps the view to this URI; otherwise it sets the bitmap, optionally fades it in, notifies the
 * listener and clears the view's mapping.
 */
package com.callarel.vida.v2.image;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class DisplayTask implements Runnable {

    private final String uri;
    private final Bitmap bitmap;
    private final ImageView view;
    private final ImageLoader loader;
    private final ImageListener listener;
    private final boolean fadeIn;
    private final boolean cacheOnly;

    public DisplayTask(Bitmap bitmap, LoadInfo info, ImageLoader loader) {
        this.bitmap = bitmap;
        this.loader = loader;
        this.view = info.view;
        this.uri = info.uri.toString();
        this.listener = info.listener;
        this.fadeIn = info.fadeIn;
        this.cacheOnly = info.cacheOnly;

    }

    @Override
    public void run() {
        if (cacheOnly) {
            if (listener != null)
                listener.onLoadingComplete(uri, null);
        } else {
            // The view may have been handed a newer URI while loading ran, as a recycled list row
            // is, and then the result is discarded silently with no callback.
            if(uri.equals(loader.getUrlForView(view))){
                showBitmap();
                if (listener != null)
                    listener.onLoadingComplete(uri, bitmap);
                // Clearing the mapping makes any later task for this view see the view as reused.
                loader.removeViewUrl(view);
            }
        }
    }

    private void showBitmap() {
        view.setImageBitmap(bitmap);
        if (fadeIn) {
            // Fades from fully transparent to opaque over 2000 ms, slowing toward the end.
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(2000);
            anim.setInterpolator(new DecelerateInterpolator());
            view.startAnimation(anim);
        }
    }

}
