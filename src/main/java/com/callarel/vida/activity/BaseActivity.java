/*
 * Base for the older activities. It keeps one lazily created image loader in step with the
 * activity lifecycle: resumed in onResume, paused in onPause, destroyed and dropped in onDestroy.
 * It also defines a background task that decodes a screen-sized bitmap from an Intent, puts it in
 * the memory cache and hands it to an image view. A running task is cancelled when the activity is
 * destroyed.
 */
package com.callarel.vida.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.callarel.cache.CacheManager;
import com.callarel.media.ImageLoader;
import com.callarel.util.BitmapUtil;
import com.callarel.util.DeviceUtils;

import java.io.File;

public abstract class BaseActivity extends com.callarel.vida.v2.activities.BaseActivity {

    private BitmapLoadTask loadTask;
    private ImageLoader loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A finishing activity will not be shown again, so its loader is left paused.
        if (!isFinishing()) {
            ImageLoader loader = getLoader();
            if (loader != null) {
                loader.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getLoader builds a loader when none exists, so this call never returns null.
        ImageLoader loader = getLoader();
        if (loader != null) {
            loader.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoader loader = getLoader();
        if (loader != null) {
            loader.destroy();
            // Clearing the field means any later getLoader call creates a new loader instead of
            // reusing the destroyed one.
            this.loader = null;
        }

        if (loadTask != null) {
            // After cancel(true), isCancelled() is true, so showBitmap will not touch the view
            // even if decoding finishes.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private ImageLoader getLoader() {
        if (loader == null) {
            loader = new ImageLoader();
        }
        return loader;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Declared static, so the task holds no reference to the enclosing activity.
     */
    static class BitmapLoadTask extends AsyncTask<Intent, Void, Bitmap> {

        private ImageView imageView;

        @Override
        protected Bitmap doInBackground(Intent... params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }

        /**
         * A data URI takes precedence over a "file" extra. The target size is the screen width and
         * height. The result is null when neither source is present, when the extra is empty, or
         * when decoding fails.
         */
        protected Bitmap decodeBitmap(Intent... params) {
            Intent intent = params[0];
            Bitmap bitmap = null;
            int reqW = DeviceUtils.screenWidth;
            int reqH = DeviceUtils.screenHeight;

            if (intent.getData() != null) {
                bitmap = BitmapUtil.decodeUri(intent.getData(), reqW, reqH);

                // cache the decoded bitmap
                if (bitmap != null) {
                    // Cached under the URI's path, while the file branch below uses the raw extra
                    // string as its key.
                    BitmapUtil.getMemoryCache().put(intent.getData().getPath(), bitmap);
                }
            } else if (intent.hasExtra("file")) {
                String file = intent.getStringExtra("file");
                if (!TextUtils.isEmpty(file)) {
                    // The extra is a cache key, resolved to a File through the file cache manager
                    // before decoding.
                    File cacheFile = CacheManager.getFileCacheFile(file);
                    bitmap = BitmapUtil.decodeSampledFile(cacheFile, reqW, reqH);

                    // cache the decoded bitmap
                    if (bitmap != null) {
                        BitmapUtil.getMemoryCache().put(file, bitmap);
                    }
                }
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result) {
            // A null bitmap or a cancelled task leaves the view unchanged.
            if (result != null && !isCancelled()) {
                imageView.setImageBitmap(result);
            }
        }
    }

}
