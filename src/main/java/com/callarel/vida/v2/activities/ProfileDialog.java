/*
 * Lets the signed-in user edit their name and avatar, then saves both with one multipart PUT.
 * onCreate fills the fields from the "name" and "avatar" extras. A tap on the avatar opens an
 * image picker, and onActivityResult keeps the picked URI in avatarUri. Save trims the name and
 * hands the name and avatarUri to SaveProfileTask. That task resizes the picture and sends the
 * request off the main thread. It then stores the values the server sends back in SessionStore and
 * finishes with RESULT_OK, or shows a toast and leaves the dialog open.
 */
package com.callarel.vida.v2.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.callarel.util.FileUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.media.PhotoExporter;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.upload.BasicAuthHelper;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.JsonHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Edits the signed-in user's name and avatar ("name" and "avatar" extras from the profile header)
 * and sends them to the UserProfile route; RESULT_OK once the server has taken them.
 */
public class ProfileDialog extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the picker, checked in onActivityResult so results of other requests are
     * ignored.
     */
    private static final int ACTIVITY_SELECT_IMAGE = 1;
    /**
     * Used as both the width and the height bound passed to PhotoExporter.resizeForUpload.
     */
    private final int avatarSize = 320;

    private EditText nameEdit;
    private ImageView avatarView;
    /**
     * Stays null until a picture is picked; with null, the request carries the name only and no
     * avatar part.
     */
    private Uri avatarUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_dialog);
        nameEdit = (EditText) findViewById(R.id.profile_dialog_name);
        avatarView = (ImageView) findViewById(R.id.profile_dialog_avatar);
        nameEdit.setText(getIntent().getStringExtra("name"));
        ImageLoader.getInstance().display(getIntent().getStringExtra("avatar"), avatarView);
        avatarView.setOnClickListener(this);
        findViewById(R.id.profile_dialog_cancel).setOnClickListener(this);
        findViewById(R.id.profile_dialog_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_dialog_avatar:
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                // startActivityForResult throws when no installed app can handle the picker
                // intent, and this shows a toast instead of crashing.
                try {
                    startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
                } catch (Exception e) {
                    MessageUtils.showToast(R.string.error_gallery);
                }
                break;
            case R.id.profile_dialog_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.profile_dialog_save:
                // The name is trimmed first, so a name of only spaces becomes empty and is refused
                // with the empty-name toast.
                String name = nameEdit.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    MessageUtils.showToast(R.string.profile_name_empty);
                } else {
                    new SaveProfileTask(name, avatarUri).execute();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no data keeps the earlier avatarUri and the current image.
        if (requestCode == ACTIVITY_SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
            avatarUri = data.getData();
            avatarView.setImageURI(avatarUri);
        }
    }

    private class SaveProfileTask extends AsyncTask<Void, Void, String> {
        private final String name;
        private final Uri imageUri;

        SaveProfileTask(String name, Uri imageUri) {
            this.name = name;
            this.imageUri = imageUri;
        }

        @Override
        protected void onPreExecute() {
            MessageUtils.showProgress(ProfileDialog.this, getString(R.string.updating_waiting));
        }

        @Override
        protected String doInBackground(Void... noParams) {
            // The UserProfile route is a format string, and the signed-in user's id is put into
            // it.
            String url = String.format(ApiConfig.getUrl(ApiConfig.ApiType.UserProfile), SessionStore.getUserId());
            List<NameValuePair> fields = new ArrayList<NameValuePair>();
            fields.add(new BasicNameValuePair("name", name));
            // These four lists run in parallel: index i of each describes the same file part. They
            // hold one entry when an avatar was picked and none otherwise.
            List<byte[]> fileDatas = new ArrayList<byte[]>();
            List<String> dataParamNames = new ArrayList<String>();
            List<String> fileNames = new ArrayList<String>();
            List<String> contentTypes = new ArrayList<String>();
            if (imageUri != null) {
                File mediaFile = PhotoExporter.resizeForUpload(imageUri, avatarSize, avatarSize);
                // If resizing fails, the task returns null and nothing is sent, the same result as
                // a failed request.
                if (mediaFile == null) {
                    return null;
                }
                fileDatas.add(FileUtils.readBytes(mediaFile));
                dataParamNames.add("avatar_file");
                fileNames.add("image");
                // Declared as JPEG because this is the file that resizeForUpload produced.
                contentTypes.add("image/jpeg");
            }
            HttpPut httpPut = MultipartRequests.buildPut(url, "", fileDatas, dataParamNames,
                    fileNames, contentTypes, fields, null);
            // The auth header is added to the request once it has been built, before it is sent.
            BasicAuthHelper.addAuthHeader(httpPut);
            try {
                HttpResponse response = HttpManager.getInstance().execute(httpPut);
                // Only an HTTP 200 with a body counts as an answer. Any other status falls through
                // and returns null.
                if (response != null && response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK
                        && response.getEntity() != null) {
                    return EntityUtils.toString(response.getEntity());
                }
            } catch (IOException e) {
            }
            // Reached on a non-200 status, a missing response or entity, or an IOException caught
            // above.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            MessageUtils.dismissProgress();
            JSONObject json = JsonHelper.parseObject(result);
            // The JSON body is checked as well, so a 200 whose JSON is not a success still shows
            // the failure toast and keeps the dialog open.
            if (!JsonHelper.isSuccess(json)) {
                MessageUtils.showToast(R.string.profile_update_failed);
                return;
            }
            JSONObject data = JsonHelper.getObject(json, "data");
            // The stored name and avatar are the ones in the server's reply, not the local input,
            // so the session matches what the server saved.
            SessionStore.saveUserName(JsonHelper.getString(data, "name"));
            SessionStore.saveUserAvatar(JsonHelper.getString(data, "avatar_file"));
            setResult(RESULT_OK);
            finish();
        }
    }
}
