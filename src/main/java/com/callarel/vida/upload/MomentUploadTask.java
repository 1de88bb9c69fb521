/*
 * Uploads one moment's folder in the background and reports through a Handler owned by
 * UploadManager. doInBackground lists the folder's activity, image and audio files and stores the
 * summed media size as the moment's data length. It then handles each activity file's PhotoData by
 * its uploadState with uploadPhoto, updatePhoto or removePhoto, deleting that photo's files after
 * each success. Once the photos are done, uploadMoment sends the moment record and the folder is
 * deleted. Messages use what 500 with "momentId#bytes" for progress, 501 for success and 502 for
 * failure; uploadedBytes is shared by every request of the task, so progress grows across photos.
 */
package com.callarel.vida.upload;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.api.JsonResponse;
import com.callarel.util.DateUtils;
import com.callarel.util.FileUtils;
import com.callarel.util.MentionUtils;
import com.callarel.util.NameMatchFilter;
import com.callarel.vida.media.FileStorage;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.net.ProgressCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MomentUploadTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = MomentUploadTask.class.getSimpleName();

    private String momentId;
    private Handler callbackHandler;
    /**
     * Sum of every value the multipart progress callbacks report, across all photo requests of
     * this run; it is posted in 500 messages and compared by listeners against getDataLength.
     */
    private int uploadedBytes;

    /**
     * UploadManager passes its shared callback handler, which parses the 500, 501 and 502 messages
     * this task posts.
     */
    public MomentUploadTask(String momentId, Handler callbackHandler) {
        this.momentId = momentId;
        this.callbackHandler = callbackHandler;
        uploadedBytes = 0;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            File directory = FileStorage.getUploadDirectory(momentId);
            // File.listFiles returns null when the folder is missing or unreadable; a null
            // activity list skips the photo loop and goes straight to the moment record.
            File[] activities = directory.listFiles(new NameMatchFilter("activity-", 0));
            File[] images = directory.listFiles(new NameMatchFilter("image-", 0));
            File[] audios = directory.listFiles(new NameMatchFilter("audio-", 0));
            int size = 0;

            if (activities != null) {
                size = activities.length;
                // length totals image and audio file sizes only; for example, images of 300000 and
                // 500000 bytes plus a 100000-byte audio give 900000, and activity files are not
                // counted.
                int length = 0;

                int n = images.length;
                for (int i = 0; i < n; i++)
                    length += images[i].length();

                n = audios.length;
                for (int i = 0; i < n; i++)
                    length += audios[i].length();

                // Set before any request, so listeners have a denominator for the 500 progress
                // values; the final success message posts this same value.
                UploadManager.getInstance().setDataLength(momentId, length);

                // Photos go in the order listFiles returns, which the File API does not specify;
                // cancellation is checked before each photo, so a cancel takes effect between
                // requests.
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        return false;
                    }
                    // An uploadState other than 0, 1 or 2 matches no branch below, so nothing is
                    // sent and that photo's files stay on disk.
                    PhotoData photo = FileStorage.readPhoto(activities[i]);
                    // An unreadable activity file fails the whole task rather than being skipped.
                    if (photo == null) {
                        return false;
                    }
                    // A failed upload, update or removal stops the whole task, leaving that photo
                    // and later ones on disk for a rerun. Every success deletes that photo's
                    // files, so a rerun only sends what remains.
                    if (photo.uploadState == 0) {
                        boolean result = uploadPhoto(photo);
                        if (result) {
                            deleteLocalFiles(photo);
                        } else {
                            return false;
                        }
                    } else if (photo.uploadState == 2) {
                        boolean result = removePhoto(photo);
                        if (result) {
                            deleteLocalFiles(photo);
                        } else {
                            return false;
                        }
                    } else if (photo.uploadState == 1) {
                        boolean result = updatePhoto(photo);
                        if (result) {
                            deleteLocalFiles(photo);
                        } else {
                            return false;
                        }
                    }
                }
            }

            // A cancel that arrives during the last photo request is caught here, so the moment
            // record is not sent.
            if (isCancelled()) {
                return false;
            }

            // The moment is sent only after all photos. On success, the folder is deleted and a
            // final progress equal to the data length is posted. The task returns true when
            // the moment was sent, and false when uploadMoment failed or the moment file is
            // missing.
            File momentFile = FileStorage.getMomentFile(momentId, "", "moment");
            if (momentFile.exists() && momentFile.isFile()) {
                MomentData moment = FileStorage.readMoment(momentFile);
                boolean result = uploadMoment(moment);
                if (result) {
                    deleteMomentDir();
                    // With the 900000-byte example, this posts "momentId#900000", so progress ends
                    // exactly at the data length whatever uploadedBytes reached.
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(500,
                            momentId + "#" + UploadManager.getInstance().getDataLength(momentId)));
                }
                return result;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // AsyncTask runs this on the main thread only when the task was not cancelled; a cancelled
        // task gets onCancelled instead and posts neither 501 nor 502.
        notifyResult(result);
    }

    /**
     * 501 makes UploadManager mark the moment uploaded and 502 marks it failed; either one also
     * starts the next queued moment there.
     */
    protected void notifyResult(Boolean result) {
        if (result) {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(501, momentId));
        } else {
            callbackHandler.sendMessage(callbackHandler.obtainMessage(502, momentId));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    // upload or check photo
    private boolean uploadPhoto(final PhotoData photo) throws IOException {
        // Returns true when the add request gets a 200 with a successful JSON reply. It also
        // returns true when the add fails but the check request by id and md5 then succeeds, for
        // example for a photo the server already holds. A missing local image counts as done and
        // returns true.
        HttpPost httpPost = null;
        HttpResponse httpResponse = null;

        boolean result = false;

        File file = FileStorage.getMomentFile(momentId, photo.id, "image-");
        if (file.exists() && file.isFile()) {
            String timeFormat = "yyyy-MM-dd HH:mm:ss Z";

            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
            // Non-empty descriptions pass through MentionUtils.decodeMentions; null or empty ones,
            // like the other text fields here, are sent as empty strings.
            listParam.add(new BasicNameValuePair("description", TextUtils.isEmpty(photo.description) ? "" : MentionUtils.decodeMentions(photo.description)));
            // creation_time is always the send time; taking_time falls back to it when the photo
            // has no takingTime.
            listParam.add(new BasicNameValuePair("creation_time", DateUtils.format(new Date(), timeFormat)));
            if (photo.takingTime != null)
                listParam.add(new BasicNameValuePair("taking_time", DateUtils.format(photo.takingTime, timeFormat)));
            else
                listParam.add(new BasicNameValuePair("taking_time", DateUtils.format(new Date(), timeFormat)));
            listParam.add(new BasicNameValuePair("id", TextUtils.isEmpty(photo.id) ? "" : photo.id));
            listParam.add(new BasicNameValuePair("md5", TextUtils.isEmpty(photo.md5) ? "" : photo.md5));
            listParam.add(new BasicNameValuePair("lng", String.valueOf(photo.longitude)));
            listParam.add(new BasicNameValuePair("lat", String.valueOf(photo.latitude)));
            listParam.add(new BasicNameValuePair("filter_info", TextUtils.isEmpty(photo.filterInfo) ? "" : photo.filterInfo));
            listParam.add(new BasicNameValuePair("tags", TextUtils.isEmpty(photo.tags) ? "" : photo.tags));

            // The five poi_ fields are sent only for a nonzero poiId.
            if (photo.poiId != 0) {
                listParam.add(new BasicNameValuePair("poi_id", String.valueOf(photo.poiId)));
                listParam.add(new BasicNameValuePair("poi_name", TextUtils.isEmpty(photo.poiName) ? "" : photo.poiName));
                listParam.add(new BasicNameValuePair("poi_type", TextUtils.isEmpty(photo.poiType) ? "" : photo.poiType));
                listParam.add(new BasicNameValuePair("poi_lng", String.valueOf(photo.poiLongitude)));
                listParam.add(new BasicNameValuePair("poi_lat", String.valueOf(photo.poiLatitude)));
            }

            // These four lists are parallel: index i of each gives the data, form field, file name
            // and content type of the same part, so they must grow together.
            List<byte[]> listData = new ArrayList<byte[]>();
            List<String> listName = new ArrayList<String>();
            List<String> listFileName = new ArrayList<String>();
            List<String> listType = new ArrayList<String>();

            // upload image
            byte[] imageBytes = FileUtils.readBytes(file.getAbsolutePath());
            listData.add(imageBytes);
            listName.add("photo");
            listFileName.add("image");
            listType.add("image/jpeg");

            // upload audio
            File audio = FileStorage.getMomentFile(momentId, photo.id, "audio-");
            // Audio is optional, and audio_duration is sent only when an audio file exists.
            if (audio.exists() && audio.isFile()) {
                listParam.add(new BasicNameValuePair("audio_duration", String.valueOf(photo.audioDuration)));
                byte[] audioBytes = FileUtils.readBytes(audio.getAbsolutePath());
                listData.add(audioBytes);
                listName.add("audio");
                listFileName.add("record.m4a");
                listType.add("application/octet-stream");
            }

            String url = ApiConfig.getUrl(ApiConfig.Endpoint.ActivityAdd);
            // Each progress report adds to the task-wide uploadedBytes and posts
            // "momentId#uploadedBytes" as a 500 message.
            httpPost = MultipartRequests.buildPost(url, "", listData, listName, listFileName, listType, listParam, new ProgressCallback() {
                @Override
                public void onProgress(long read) {
                    uploadedBytes += read;
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(500,
                            momentId + "#" + uploadedBytes));
                }
            });

            // The header is added before execute; with no session token or secret the request goes
            // without it.
            BasicAuthHelper.addAuthHeader(httpPost);
            httpResponse = HttpManager.getInstance().execute(httpPost);

            // A null response or any status other than 200 falls back to the check endpoint, whose
            // result alone decides; a non-200 check leaves result false.
            if (httpResponse == null || httpResponse.getStatusLine().getStatusCode() != 200) {
                listParam = new ArrayList<NameValuePair>();
                listParam.add(new BasicNameValuePair("id", TextUtils.isEmpty(photo.id) ? "" : photo.id));
                listParam.add(new BasicNameValuePair("md5", TextUtils.isEmpty(photo.md5) ? "" : photo.md5));
                url = ApiConfig.getUrl(ApiConfig.Endpoint.ActivityCheck);
                httpPost = MultipartRequests.buildPost(url, "", listParam);

                BasicAuthHelper.addAuthHeader(httpPost);
                httpResponse = HttpManager.getInstance().execute(httpPost);

                if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                    result = parseResponse(httpResponse);
                }
            } else {
                result = parseResponse(httpResponse);
            }
        } else {
            // No image file means there is nothing to add; returning true lets the caller delete
            // the photo's leftover files.
            result = true;
        }
        return result;
    }

    // update photo
    private boolean updatePhoto(PhotoData photo) throws IOException {
        // Always sends id and description, and attaches the image and audio only when they exist
        // locally; with neither, a plain form post without progress reports is used. Only a 200
        // reply with a successful JSON body returns true.
        HttpPost httpPost = null;
        HttpResponse httpResponse = null;

        boolean result = false;

        List<NameValuePair> listParam = new ArrayList<NameValuePair>();
        listParam.add(new BasicNameValuePair("id", TextUtils.isEmpty(photo.id) ? "" : photo.id));
        listParam.add(new BasicNameValuePair("description", TextUtils.isEmpty(photo.description) ? "" : MentionUtils.decodeMentions(photo.description)));

        List<byte[]> listData = new ArrayList<byte[]>();
        List<String> listName = new ArrayList<String>();
        List<String> listFileName = new ArrayList<String>();
        List<String> listType = new ArrayList<String>();

        // update image
        File file = FileStorage.getMomentFile(momentId, photo.id, "image-");
        if (file.exists() && file.isFile()) {
            byte[] imageBytes = FileUtils.readBytes(file.getAbsolutePath());
            listData.add(imageBytes);
            listName.add("photo");
            listFileName.add("image");
            listType.add("image/jpeg");
        }

        // update audio
        File audio = FileStorage.getMomentFile(momentId, photo.id, "audio-");
        if (audio.exists() && audio.isFile()) {
            listParam.add(new BasicNameValuePair("audio_duration", String.valueOf(photo.audioDuration)));
            byte[] audioBytes = FileUtils.readBytes(audio.getAbsolutePath());
            listData.add(audioBytes);
            listName.add("audio");
            listFileName.add("record");
            listType.add("application/octet-stream");
        }

        String url = ApiConfig.getUrl(ApiConfig.Endpoint.ActivityUpdate);

        if (listData.isEmpty()) {
            httpPost = MultipartRequests.buildPost(url, "", listParam);
        } else {
            httpPost = MultipartRequests.buildPost(url, "", listData, listName, listFileName, listType, listParam, new ProgressCallback() {
                @Override
                public void onProgress(long read) {
                    uploadedBytes += read;
                    callbackHandler.sendMessage(callbackHandler.obtainMessage(500,
                            momentId + "#" + uploadedBytes));
                }
            });
        }

        BasicAuthHelper.addAuthHeader(httpPost);
        httpResponse = HttpManager.getInstance().execute(httpPost);

        if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
            result = parseResponse(httpResponse);
        }
        return result;
    }

    // upload moment data
    private boolean uploadMoment(MomentData moment) throws IOException {
        // Builds the moment update from the MomentData fields, leaving out name when it is empty
        // and always sending no_sort as an empty value. Unlike the photo requests, any non-null
        // response is parsed whatever its status code, so the JSON success flag alone decides.
        HttpResponse httpResponse = null;

        boolean result = false;

        List<NameValuePair> listParam = new ArrayList<NameValuePair>();
        listParam.add(new BasicNameValuePair("id", TextUtils.isEmpty(moment.id) ? "" : moment.id));
        if (!TextUtils.isEmpty(moment.name)) {
            listParam.add(new BasicNameValuePair("name", moment.name));
        }
        listParam.add(new BasicNameValuePair("no_sort", ""));
        listParam.add(new BasicNameValuePair("activity_ids", TextUtils.isEmpty(moment.activityIds) ? "" : moment.activityIds));
        listParam.add(new BasicNameValuePair("name_unique", String.valueOf(moment.nameUnique)));
        listParam.add(new BasicNameValuePair("category", TextUtils.isEmpty(moment.category) ? "" : moment.category));
        listParam.add(new BasicNameValuePair("description", TextUtils.isEmpty(moment.description) ? "" : moment.description));
        listParam.add(new BasicNameValuePair("share", TextUtils.isEmpty(moment.share) ? "" : moment.share));

        String url = ApiConfig.getUrl(ApiConfig.Endpoint.MomentUpdate);
        HttpPost httpPost = MultipartRequests.buildPost(url, "", listParam);
        BasicAuthHelper.addAuthHeader(httpPost);

        httpResponse = HttpManager.getInstance().execute(httpPost);
        if (httpResponse != null) {
            result = parseResponse(httpResponse);
        }
        return result;
    }

    // remove photo
    private boolean removePhoto(PhotoData photo) {
        // Sends the photo id as the ids parameter to the remove endpoint; every exception is
        // logged here and turned into false, so the task stops with that photo still on disk.
        try {
            boolean result = false;
            HttpResponse httpResponse = null;
            List<NameValuePair> listParam = new ArrayList<NameValuePair>();
            listParam.add(new BasicNameValuePair("ids", photo.id));

            String url = ApiConfig.getUrl(ApiConfig.Endpoint.ActivityRemove);
            HttpPost httpPost = MultipartRequests.buildPost(url, "", listParam);
            BasicAuthHelper.addAuthHeader(httpPost);

            httpResponse = HttpManager.getInstance().execute(httpPost);
            result = parseResponse(httpResponse);
            return result;
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }

    private void deleteLocalFiles(PhotoData data) {
        // Removing the activity file keeps a later run from listing this photo again; the image
        // and audio files are removed with it.
        FileUtils.deleteFile(FileStorage.getMomentFile(momentId, data.id, "activity-").getAbsolutePath());
        FileUtils.deleteFile(FileStorage.getMomentFile(momentId, data.id, "image-").getAbsolutePath());
        FileUtils.deleteFile(FileStorage.getMomentFile(momentId, data.id, "audio-").getAbsolutePath());
    }

    private void deleteMomentDir() {
        // Deletes the whole moment folder, including the moment record, once the record is sent.
        FileUtils.deletePath(FileStorage.getUploadDirectory(momentId).getAbsolutePath());
    }

    private boolean parseResponse(HttpResponse response) {
        // Buffers the body, reads it as text and parses it with JsonResponse. When the reply has a
        // data object, the cached MomentShow entry for its id is invalidated; for example, data.id
        // 42 invalidates MomentShow 42. Returns the reply's success flag, or false on an
        // IOException.
        boolean ret = false;
        HttpEntity entity = null;

        try {
            HttpEntity ent = response.getEntity();

            if (ent != null)
                entity = new BufferedHttpEntity(ent);

            String content = EntityUtils.toString(entity);

            if (content != null) {
                JsonResponse result = JsonResponse.parse(content);
                if (result != null && result.getObject("data") != null) {
                    int id = result.getObject("data").optInt("id");
                    ApiManager.getInstance().invalidate(ApiConfig.Endpoint.MomentShow, id);
                }
                ret = result.isSuccess();
            }
        } catch (IOException e) {}

        return ret;
    }
}
