/*
 * Shows one list row per moment waiting in the upload library directory, where each entry name
 * there is taken as a moment id. One Handler, created on the UI thread, receives messages from
 * both the list adapter and the upload manager. The manager is registered only between onResume
 * and onPause. A delete request from a row (what 100) opens a confirmation dialog. A confirmed
 * delete cancels that upload and rebuilds the list from disk. The right navigation button resumes
 * pending uploads. Leaving the screen for good clears finished uploads from the manager.
 */
package com.callarel.vida.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.activity.adapter.UploadSectionAdapter;
import com.callarel.vida.media.FileStorage;
import com.callarel.vida.upload.UploadManager;

import java.io.File;

public class UploadManagerActivity extends BaseActivity implements View.OnClickListener {

    private final static String TAG = UploadManagerActivity.class.getSimpleName();
    private ImageView leftButton;
    private TextView rightButton;
    private UploadSectionAdapter adapter;
    private ListView listView;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        leftButton = (ImageView) findViewById(R.id.upload_navi_left);
        rightButton = (TextView) findViewById(R.id.upload_navi_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // The Handler binds to the looper of the thread running onCreate, so callbacks run on the
        // UI thread and can touch views.
        handler = new Handler(new MessageHandler());

        listView = (ListView) findViewById(R.id.upload_list);
        listView.setCacheColorHint(0);
        listView.setDividerHeight(0);
        // 0xFFFFFF has alpha 0, so the row selector draws nothing.
        Drawable drawable = new ColorDrawable(0xFFFFFF);
        listView.setSelector(drawable);
        adapter = new UploadSectionAdapter(this, handler);
        listView.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upload_navi_left:
                finish();
                break;

            case R.id.upload_navi_right:
                UploadManager.getInstance().resumePending();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Messages arrive only while the screen is in front. The list is then reread from disk,
        // because the directory may have changed while paused.
        UploadManager.getInstance().registerListener(TAG, handler);
        reloadUploads();
    }

    @Override
    public void onPause() {
        super.onPause();
        UploadManager.getInstance().unregisterListener(TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        UploadManager.getInstance().clearUploaded();
    }

    public void reloadUploads() {
        File dir = FileStorage.getDirectory("upload_library");
        // File.list returns null when the path is not a readable directory. That case is treated
        // as an empty list.
        String[] momentIds = dir.list();
        if (momentIds == null) momentIds = new String[0];
        // The adapter is emptied first so that repeated reloads do not add duplicate rows.
        adapter.clearItems();
        for (String momentId : momentIds) {
            adapter.addItem(momentId);
        }

        adapter.notifyDataSetChanged();
    }

    private class MessageHandler implements Handler.Callback {

        private void refreshAdapter() {
            adapter.notifyDataSetChanged();
        }

        private void confirmDelete(final String momentId) {
            new AlertDialog.Builder(UploadManagerActivity.this)
                    .setTitle(R.string.upload_delete_tip_title)
                    .setMessage(R.string.upload_delete_tip_msg)
                    .setPositiveButton(R.string.upload_delete_tip_confim, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // The upload is cancelled before the reload, so the list reflects the
                            // directory after cancellation.
                            UploadManager.getInstance().cancelUpload(momentId);
                            reloadUploads();
                        }
                    })
                    .setNegativeButton(R.string.upload_delete_tip_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        }

        @Override
        public boolean handleMessage(Message msg) {
            // 501 has no break, so it sets RESULT_OK and then refreshes the list exactly like 502.
            switch (msg.what) {
                // delete request, msg.obj holds the moment id
                case 100:
                    Object delObj = msg.obj;
                    if (delObj != null) {
                        // The message object is turned into a string before being used as the
                        // moment id. A null object is ignored.
                        confirmDelete(String.valueOf(delObj));
                    }
                    break;

                case 500:
                    refreshAdapter();
                    break;

                case 501:
                    setResult(RESULT_OK);
                case 502:
                    adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
            // Returning false means Handler's own handleMessage still runs after this callback.
            return false;
        }

    }

}
