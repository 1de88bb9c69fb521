package com.callarel.vida.v2.image;

import android.net.Uri;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * What one LoadTask needs: the URI, the target view and size, the listener and the per-URI lock.
 * cacheOnly marks a cache-only fetch (a preload with no view): the file is only fetched into the disk
 * cache and the listener gets a null bitmap.
 */
public class LoadInfo {

    public final int id;
    public final Uri uri;
    public final ImageView view;
    public final ImageSize size;
    public final ImageListener listener;
    public final ReentrantLock lock;
    public final boolean fadeIn;
    public final boolean cacheOnly;

    private LoadInfo(int id, String uri, ImageView view, ImageSize size,
                     ImageListener listener, ReentrantLock lock, boolean fadeIn, boolean cacheOnly) {
        this.id = id;
        this.uri = Uri.parse(uri);
        this.view = view;
        this.size = size;
        this.listener = listener;
        this.lock = lock;
        this.fadeIn = fadeIn;
        this.cacheOnly = cacheOnly;
    }

    /**
     * A load into a view. An id above 0 is a MediaStore image id, whose thumbnail is shown for a
     * file URI.
     */
    public static LoadInfo create(int id, String uri, ImageView view, ImageSize size,
                                  ImageListener listener, ReentrantLock lock, boolean fadeIn) {
        return new LoadInfo(id, uri, view, size, listener, lock, fadeIn, false);
    }

    /**
     * A cache-only fetch with no view.
     */
    public static LoadInfo create(String uri, ImageListener listener, ReentrantLock lock) {
        return new LoadInfo(0, uri, null, null, listener, lock, false, true);
    }
}
