/*
 * Shows a debug screen reporting native heap use, hit and miss counters of the api response cache
 * and the bitmap memory cache, and per-category transfer totals from DebugRecorder, all gathered
 * once when the screen is created. One button kills the process; another lets the user enter a new
 * server address. Confirming that address unsubscribes push, unbinds the device, clears the
 * session and camera preferences and wipes the cache and file folders, and only then points
 * ApiConfig at the new host. The ApiCallback methods are empty, so any response delivered to this
 * screen is ignored.
 */
package com.callarel.debug;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.callarel.api.ApiCallback;
import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.api.JsonResponse;
import com.callarel.camera.CameraPrefs;
import com.callarel.util.BitmapUtil;
import com.callarel.util.FileUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.activity.BaseActivity;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.view.NaviBar;

import java.util.Set;

public class DebugActivity extends BaseActivity implements ApiCallback {

    private NaviBar naviBar;
    private TextView outputView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        // Index 0 of the navigation bar closes the screen as cancelled, the same as the back key.
        naviBar = (NaviBar) findViewById(R.id.debug_navibar);
        naviBar.setOnNaviClickListener(new NaviBar.OnNaviClickListener() {
            @Override
            public void onNaviClick(int idx) {
                if (idx == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        });

        outputView = (TextView) findViewById(R.id.debug_output);

        showStats();
    }

    // ===========================================================
    // Listeners
    // ===========================================================

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Acts on the view id; ids other than the two listed do nothing.
     */
    public void onClickHandler(View v) {
        switch (v.getId()) {
            case R.id.debug_quitbutton:
                // Ends the whole process at once, not just this screen.
                System.exit(0);
                break;

            case R.id.debug_server_switch:
                final EditText editText = new EditText(this);
                // The field starts with the current host and port so it can be edited in place.
                editText.setText(ApiConfig.hostPort);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("server address:").setIcon(android.R.drawable.ic_dialog_info)
						.setView(editText).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Push, the device binding and the session are torn down before
								// files are wiped and the address changes, so no state from the
								// old server carries over.
								VidaApp.getInstance().unsubscribePush();
								VidaApp.getInstance().unbindDevice();
								SessionStore.clearSession();
								// delete camera shared preferences
								CameraPrefs.clearPrefs();
								// delete cache and files in external
								if (VidaApp.isExternalStorageWritable()) {
									// External folders are deleted only when external storage is
									// writable.
									FileUtils.deletePath(VidaApp.getInstance().getExternalCacheDir().getAbsolutePath());
									FileUtils.deletePath(VidaApp.getInstance().getExternalFilesDir(null).getAbsolutePath());
								}
								// delete cache and files in internal
								FileUtils.deletePath(VidaApp.getInstance().getCacheDir().getAbsolutePath());
								FileUtils.deletePath(VidaApp.getInstance().getFilesDir().getAbsolutePath());
								// The typed address takes effect for the requests from now on.
								ApiConfig.hostPort = editText.getText().toString().trim();
								ApiConfig.host = ApiConfig.hostPort.split(":")[0];
								ApiConfig.baseUrl = "http://" + ApiConfig.hostPort;
							}
						}).setNegativeButton(R.string.cancel, null).show();

                break;
        }
    }

    // ===========================================================
    // Implements Interfaces
    // ===========================================================

    @Override
    public void onSuccess(ApiConfig.Endpoint method, JsonResponse respond) {
    }

    @Override
    public void onError(ApiConfig.Endpoint method, String error) {
    }

    @Override
    public void onStatusResponse(ApiConfig.Endpoint api, int statusCode, JsonResponse respond) {
    }

    // ===========================================================
    // Methods
    // ===========================================================
    
    private void appendDebugDataSection(String key, StringBuilder sb){
        // A category with no record set adds nothing to the output.
        Set<DebugData> debugDatas = DebugRecorder.getInstance().getRecords(key);
        if(debugDatas != null){
            long totalsize = 0, totaltime = 0;
            int hitCacheCount = 0;
            for(DebugData data: debugDatas){
                totalsize += data.getLongValue("bytes");
                totaltime += data.getElapsedTime();
                if(data.isCacheHit()) {
                    hitCacheCount++;
                }
            }
            // Bytes per second over the summed elapsed times, taken as milliseconds; a total time
            // of zero gives Infinity, or NaN when no bytes were counted either.
            float speed = totalsize / (totaltime / 1000.0f);
            
            sb.append(key+"\n");
            // Hit rate with two decimals, e.g. 3 hits out of 4 records prints 75.00%.
            sb.append("Count: "+debugDatas.size() + " (Hit Cache: "+String.format("%.2f", hitCacheCount * 100.0d /debugDatas.size()) +"%)\n");
            sb.append("Totally Load Bytes: "+DebugData.formatSize(totalsize)+"\n");
            // These totals use DebugData.formatSize, which counts in powers of 1000, unlike this
            // class's own formatSize.
            sb.append("Average Speed: "+DebugData.formatSize(speed)+"/s \n\n");
        }
    }
    
    private void appendApiManagerStats(StringBuilder sb){
        LruCache<String, JsonResponse> cache = ApiManager.getInstance().responseCache;
        // The response cache weighs each entry as one, so its size here is a count of entries.
        sb.append(String.format("ApiManager: size - %d, hit - %d, miss - %d, evict - %d \n\n", cache.size(), cache.hitCount(), cache.missCount(), cache.evictionCount()));
    }
    
    private void appendBitmapCacheStats(StringBuilder sb){
        LruCache<String, Bitmap> cache = BitmapUtil.getMemoryCache();
        // The bitmap cache's size() value is printed as B, KB or MB by the local formatSize.
        sb.append(String.format("BitmapCache: size - %s, hit - %d, miss - %d, evict - %d \n\n", formatSize(cache.size()), cache.hitCount(), cache.missCount(), cache.evictionCount()));
    }
    
    private void appendNativeMemoryStats(StringBuilder sb){
        sb.append(String.format("Native Memory: %.2fM\n\n", Debug.getNativeHeapAllocatedSize() / (1024.0f * 1024.0f)));
    }

    private void showStats() {
        StringBuilder sb = new StringBuilder();

        appendNativeMemoryStats(sb);

        appendApiManagerStats(sb);
        appendBitmapCacheStats(sb);
        
        // Sections appear in this fixed order, and each key must match the one used when the data
        // was recorded.
        appendDebugDataSection("UploadPhoto", sb);
        appendDebugDataSection("ApiRequest1", sb);
        appendDebugDataSection("ApiRequest2", sb);
        appendDebugDataSection("Avatar", sb);
        appendDebugDataSection("MediumImage", sb);
        appendDebugDataSection("LargeImage", sb);
        appendDebugDataSection("Cover", sb);

        outputView.setText(sb);
    }


    /**
     * Divides by 1024 step by step and truncates to an integer; e.g. 5,000,000 becomes 4882.8,
     * then 4.77, and prints as 4 MB. Values of 1024 MB or more print with the Too big prefix.
     */
    private static String formatSize(float size) {
        String ret = null;
        if (size < 1024.0f) {
            ret = String.format("%d B", (int) size);
        } else if ((size /= 1024.0f) < 1024.0f) {
            ret = String.format("%d KB", (int) size);
        } else if ((size /= 1024.0f) < 1024.0f) {
            ret = String.format("%d MB", (int) size);
        } else {
            ret = String.format("Too big: %d MB", (int) size);
        }
        return ret;
    }

}
