/*
 * Background worker that turns one LoadInfo into a bitmap and posts a DisplayTask to the caller's
 * Handler. It first blocks while the loader's pause monitor is set. Then, under the URI's shared
 * lock, it either downloads into the disk cache (cache-only requests) or resolves a bitmap and
 * scales it to the target size. Sources are the memory cache, the disk cache or network for
 * http(s), and a MediaStore thumbnail or local file for file URIs. Repeated checks against the
 * loader's view-to-URI map abandon the work once the view wants another URI.
 */
package com.callarel.vida.v2.image;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.auth.BitmapUtil;
import com.callarel.vida.v2.auth.FileUtil;
import com.callarel.vida.v2.auth.ProgressInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class LoadTask implements Runnable {

    final String encodedUrl;
    final Uri uri;
    final ImageView view;
    final ImageSize size;
    final ImageListener listener;

    private final LoadInfo info;
    private final ImageLoader loader;
    private final Handler handler;

    public LoadTask(ImageLoader loader, LoadInfo info, Handler handler) {
        this.loader = loader;
        this.info = info;
        this.handler = handler;
        this.uri = info.uri;
        // Characters in the allowed list are left as they are, so separators and existing percent
        // escapes in an already formed URL survive; only download uses this string.
        this.encodedUrl = Uri.encode(uri.toString(), "@#&=*+-_.,:!?()/~'%");
        this.view = info.view;
        this.size = info.size;
        this.listener = info.listener;
    }

    @Override
    public void run() {
        // A plain if, not a loop: one notify or a spurious wakeup lets the task proceed. An
        // interrupt while waiting drops the task with no callback.
        AtomicBoolean pause = loader.getPauseMonitor();
        synchronized (pause) {
            if (pause.get()) {
                try {
                    pause.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // Cheap early exit before taking the lock; the check repeats inside, because waiting for
        // the lock can take as long as another task's whole load of the same URI.
        if (info.cacheOnly || !isViewReused()) {
            ReentrantLock lock = info.lock;
            // Shared by all tasks for this URI, so a second task finds the file or memory entry
            // the first one filled instead of downloading again.
            lock.lock();
            Bitmap bitmap = null;
            try {
                // On this path the bitmap stays null, and DisplayTask reports completion with
                // null.
                if (info.cacheOnly) {
                    // only fetch into the disk cache; the display task is still posted
                    File file = loader.getCacheFile(uri.toString());
                    if (!file.exists()) {
                        download(file);
                    }
                } else {
                    if (isViewReused()) {
                        // Returning inside try still unlocks in finally, but posts no DisplayTask
                        // and makes no listener callback.
                        return;
                    }
                    bitmap = loader.getMemoryCache(uri.toString());
                    if (bitmap == null) {
                        // A scheme other than http, https or file leaves the bitmap null, ending
                        // at the null check below.
                        String scheme = uri.getScheme();
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                            bitmap = fetchBitmap(uri.toString());
                        } else if (scheme.equalsIgnoreCase("file")) {
                            if (info.id > 0) {
                                // Loads the small MINI_KIND thumbnail for that MediaStore id
                                // instead of decoding the file.
                                bitmap = MediaStore.Images.Thumbnails.getThumbnail(VidaApp.getInstance().getContentResolver(), info.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            } else {
                                bitmap = BitmapUtil.loadBitmap(uri.getPath());
                            }
                        }
                        // The unscaled bitmap, or null, is cached before scaling, and display
                        // later shows this cached copy directly.
                        loader.putMemoryCache(uri.toString(), bitmap);

                        // Scales to the target size with rotation 0; a null result ends the task
                        // without a DisplayTask, though fetchBitmap may already have posted
                        // onLoadingFailed.
                        bitmap = (bitmap == null) ? null : BitmapUtil.scaleAndRotate(bitmap, size.getWidth(), size.getHeight(), 0);
                        if (bitmap == null) {
                            return;
                        }

                        // Thread.interrupted also clears the thread's interrupt flag.
                        if (isViewReused() || isInterrupted()) {
                            return;
                        }
                    }
                }
            } catch (IOException e) {
                // download failed; the display task is posted anyway
            } finally {
                lock.unlock();
            }
            // Also reached when a cache-only download throws IOException, so the listener still
            // hears completion.
            DisplayTask renderTask = new DisplayTask(bitmap, info, loader);
            handler.post(renderTask);
        }
    }

    /**
     * TaskDispatcher uses this to pick a pool; schemes other than http(s) count as local, and
     * http(s) counts only when its disk cache file exists.
     */
    boolean isLocalOrCached() {
        return uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") ?
                loader.isCached(uri.toString()) : true;
    }

    /**
     * A missing mapping, as after a previous DisplayTask removed it, also counts as reused.
     */
    private boolean isViewReused() {
        String cacheKey = loader.getUrlForView(view);
        return !uri.toString().equals(cacheKey);
    }

    private boolean isInterrupted() {
        return Thread.interrupted();
    }

    /**
     * Tries the disk file first; if it is absent or won't decode, downloads over it and decodes
     * again. A failed decode or any exception posts onLoadingFailed and returns null.
     */
    private Bitmap fetchBitmap(String url) {
        File file = loader.getCacheFile(url);
        Bitmap bitmap = null;
        try {
            if (file.exists()) {
                bitmap = BitmapUtil.loadBitmap(file);
                if (bitmap != null) {
                    return bitmap;
                }
            }

            download(file);
            bitmap = BitmapUtil.loadBitmap(file);
            if (bitmap == null) {
                notifyFailed();
                return bitmap;
            }
            return bitmap;
        } catch (Exception e) {
            notifyFailed();
            return bitmap;
        }
    }

    /**
     * Posted so the callback runs on the Handler's thread, like DisplayTask.
     */
    private void notifyFailed() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadingFailed();
                }
            });
        }
    }

    /**
     * Requests gzip and unwraps the stream only when the response's Content-Encoding says gzip, so
     * the file holds decoded bytes. Connect times out after 5 s and reads after 20 s; streams are
     * closed and the connection dropped in finally, and errors propagate to the caller.
     */
    private void download(File file) throws IOException {
        HttpURLConnection conn = null;
        InputStream in = null;
        ProgressInputStream fin = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(encodedUrl)
                    .openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept-Encoding", "gzip");
            conn.connect();

            String encoding = conn.getContentEncoding();
            in = new BufferedInputStream(conn.getInputStream(), 8192);
            if (loader.isPaused()) {
                fin = new ProgressInputStream(in);
            }

            if (encoding != null && encoding.equalsIgnoreCase("GZIP")) {
                in = new GZIPInputStream(in);
            }

            os = new BufferedOutputStream(new FileOutputStream(file), 8192);
            FileUtil.copyStream(in, os);
        } finally {
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(os);
            FileUtil.closeQuietly(fin);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

}
