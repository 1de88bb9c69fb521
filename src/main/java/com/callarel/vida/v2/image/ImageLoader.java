/*
 * Singleton entry point that shows images in ImageViews or fetches them ahead of time. display
 * records which URI each view currently wants and serves a live bitmap from a weak-reference
 * memory cache at once. Otherwise it clears the view and hands a LoadTask to the TaskDispatcher;
 * LoadTask and DisplayTask later read and clear the view-to-URI map to discard stale results.
 * Per-URI locks serialize concurrent loads of the same URI. init must run before display, preload
 * and the memory-cache and lock methods, since it creates the maps and the dispatcher.
 */
package com.callarel.vida.v2.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.callarel.cache.CacheManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class ImageLoader {

    private final boolean loggingEnabled;

    private Context context;

    private TaskDispatcher dispatcher;

    /**
     * Bitmaps are held weakly so the garbage collector can reclaim them; an entry whose bitmap was
     * reclaimed stays in the map and reads as null.
     */
    private Map<String, WeakReference<Bitmap>> memoryCache;
    /**
     * Keyed weakly by the URI string, so an entry can vanish once its key string is no longer
     * strongly reachable; all access goes through the synchronized getLock.
     */
    private Map<String, ReentrantLock> locks;
    /**
     * Keyed by the view's hashCode, so the latest display call for a view overwrites the URI it
     * wants; loads compare against this to detect stale work.
     */
    private Map<Integer, String> viewUrls;

    /**
     * LoadTask waits on this object before starting work while it reads true.
     */
    private final AtomicBoolean pauseMonitor = new AtomicBoolean(false);
    /**
     * Read through isPaused, which LoadTask checks during a download.
     */
    private final AtomicBoolean paused = new AtomicBoolean(false);

    private static volatile ImageLoader instance;

    /**
     * Double-checked locking; the volatile field makes a fully constructed instance visible to
     * threads that skip the synchronized block.
     */
    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null)
                    instance = new ImageLoader();
            }
        }
        return instance;
    }

    /**
     * Public, so instances apart from the shared one can be built; each needs its own init.
     */
    public ImageLoader() {
        loggingEnabled = false;
    }

    /**
     * Each call replaces the maps and the dispatcher, dropping earlier cached bitmaps, locks and
     * view mappings.
     */
    public void init(Context context) {
        this.context = context;
        dispatcher = new TaskDispatcher();
        viewUrls = new ConcurrentHashMap<Integer, String>();
        memoryCache = new ConcurrentHashMap<String, WeakReference<Bitmap>>();
        locks = new WeakHashMap<String, ReentrantLock>();
    }

    public void display(String uri, ImageView view) {
        display(uri, view, false);
    }

    public void display(String uri, ImageView view, boolean fadein) {
        display(uri, view, null, fadein);
    }

    public void display(String uri, ImageView view,
                        ImageListener listener, boolean fadein) {
        display(0, uri, view, listener, fadein);
    }

    /**
     * The other overloads pass id 0; LoadTask treats a positive id on a file URI as a MediaStore
     * image id and loads its thumbnail.
     */
    public void display(int id, final String uri, ImageView view,
                        ImageListener listener, boolean fadein) {
        // A null view or a null or empty URI returns with no listener callback.
        if (view == null || TextUtils.isEmpty(uri)) {
            return;
        }

        // Recorded before the cache lookup, so a load still running for this view's previous URI
        // is seen as stale.
        setViewUrl(view, uri);
        Bitmap bitmap = null;
        if (memoryCache.get(uri) != null) {
            bitmap = memoryCache.get(uri).get();
        }
        // A bitmap can be recycled while still cached, so it is checked before being set.
        if (bitmap != null && !bitmap.isRecycled()) {
            view.setImageBitmap(bitmap);
            if (listener != null) {
                listener.onLoadingComplete(uri, bitmap);
            }
        } else {
            // Clears whatever the view showed before, such as a recycled row's old image, while
            // the new one loads.
            view.setImageBitmap(null);
            if (listener != null) {
                listener.onLoadingStarted();
            }
            LoadInfo info = LoadInfo.create(id, uri, view,
                    createTargetSize(view), listener, getLock(uri), fadein);
            // new Handler() binds to the calling thread's Looper, so DisplayTask and failure
            // callbacks run on that thread; the caller must have a Looper, usually the main
            // thread.
            LoadTask task = new LoadTask(this, info, new Handler());
            dispatcher.dispatch(task);
        }
    }

    public void load(String uri) {
        preload(uri, null);
    }

    /**
     * Unlike display, no view mapping is recorded and the memory cache is not consulted before
     * dispatch.
     */
    public void preload(String uri, ImageListener listener) {
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        if (listener != null) {
            listener.onLoadingStarted();
        }
        LoadInfo info = LoadInfo.create(uri, listener, getLock(uri));
        LoadTask task = new LoadTask(this, info, new Handler());
        dispatcher.dispatch(task);
    }

    boolean isPaused() {
        return paused.get();
    }

    AtomicBoolean getPauseMonitor() {
        return pauseMonitor;
    }

    /**
     * LoadTask may store null here, which yields a reference that always reads null.
     */
    void putMemoryCache(String key, Bitmap value) {
        memoryCache.put(key, new WeakReference<Bitmap>(value));
    }

    Bitmap getMemoryCache(String key) {
        return memoryCache.get(key) != null ? memoryCache.get(key).get() : null;
    }

    /**
     * Looks only at the disk cache file, which comes from CacheManager rather than from init.
     */
    public boolean isCached(String uri) {
        return CacheManager.getFileCacheFile(uri).exists();
    }

    public File getCacheFile(String uri) {
        return CacheManager.getFileCacheFile(uri);
    }

    String getUrlForView(ImageView view) {
        return viewUrls.get(view.hashCode());
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; every caller for the same URI gets the
     * same lock while the entry survives.
     */
    synchronized ReentrantLock getLock(String uri) {
        ReentrantLock lock = locks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            locks.put(uri, lock);
        }
        return lock;
    }

    void removeViewUrl(ImageView view) {
        viewUrls.remove(view.hashCode());
    }

    private void setViewUrl(ImageView view, String uri) {
        viewUrls.put(view.hashCode(), uri);
    }

    /**
     * Each dimension falls back in turn: the measured size unless the param is WRAP_CONTENT, then
     * the param value, then the view's max size, then 640. For example, MATCH_PARENT (-1) before
     * layout gives getWidth() 0, then -1, then no max width, so 640. Without layout params the
     * result is 0 by 0.
     */
    private ImageSize createTargetSize(ImageView imageView) {
        int width = 0;
        int height = 0;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null) {
            width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView
                    .getWidth();
            if (width <= 0)
                width = params.width;
            if (width <= 0)
                width = readMaxSize(imageView, "mMaxWidth");
            if (width <= 0)
                width = 640;

            height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : imageView
                    .getHeight();
            if (height <= 0)
                height = params.height;
            if (height <= 0)
                height = readMaxSize(imageView, "mMaxHeight");
            if (height <= 0)
                height = 640;
        }
        return new ImageSize(width, height);
    }

    /**
     * Reads a private ImageView field by reflection; a missing field, a non-positive value or
     * Integer.MAX_VALUE (no limit) all give 0.
     */
    private int readMaxSize(Object object, String fieldName) {
        int value = 0;
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(object);
            if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                value = fieldValue;
            }
        } catch (Exception e) {
            // field not accessible; fall back to 0
        }
        return value;
    }

}
