/*
 * Lets the user edit an existing story's description, tags, place and voice note, then sends the
 * edits to the server as a multipart POST. setPhoto must run before the fragment first resumes,
 * because that onResume calls loadStory, which fills the views from the story and sets the temp
 * file that the hold-to-record button writes into. Tags live in one list fed by the story's own
 * tags, the tag dialog and the recommendations fetched after a place is picked; only selected ones
 * are uploaded. StoryUploadTask reads the form on the UI thread, posts it in the background and
 * hands the returned Photo to StoryShowActivity.
 */
package com.callarel.vida.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.callarel.cache.CacheManager;
import com.callarel.util.AppUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.util.FileUtils;
import com.callarel.util.MentionUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.net.HttpManager;
import com.callarel.vida.net.MultipartRequests;
import com.callarel.vida.upload.BasicAuthHelper;
import com.callarel.vida.v2.activities.TagInputDialog.TagListener;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiConfig.ApiType;
import com.callarel.vida.v2.api.ApiRequestTask.CachePolicy;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.PhotoDraft.SelectableTag;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.widget.LoadingDialog;
import com.callarel.vida.v2.widget.SoundRecorder;
import com.callarel.vida.v2.widget.SoundRecorder.OnRecordRemovedListener;
import com.callarel.vida.v2.widget.TagButton;
import com.callarel.vida.v2.widget.WrapLayout;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.widget.HelveTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class StoryEditFragment extends Fragment {

  private static final String TAG = StoryEditFragment.class.getSimpleName();
  private SlideItem photo;
  private SoundRecorder recorder;
  private ImageView modeIcon;
  private HelveTextView voiceButton;
  private EditText descriptionInput;
  private ImageView saveButton;
  private WrapLayout tagLayout;
  private View addTagView;
  private TextView locationText;
  /**
   * Every tag shown in tagLayout, in display order; each one's selected flag decides whether it is
   * uploaded. Null until loadStory runs.
   */
  private ArrayList<SelectableTag> tags;
  /**
   * True shows the hold-to-record button and false the text input; loadStory starts in record
   * mode.
   */
  private boolean recordMode;
  private View bottomView;
  /**
   * Local recording target, audio_temp_<photoId> in the file cache; set by loadStory.
   */
  private File audioFile;
  /**
   * Chosen place id; any value <= 0 makes the upload send empty poi_id and poi_name.
   */
  private int poiId = -1;
  private String poiName = "";
  /**
   * Set only by a place picked in UploadPoiActivity; while null the upload leaves out poi_type,
   * poi_lat and poi_lng.
   */
  private String poiType;
  private float poiLat;
  private float poiLng;
  private Photo story;
  /**
   * Set when a take is started or the story's existing audio is removed; if no local file exists
   * at upload time, audio_duration 0 is sent.
   */
  private boolean hasRecording = false;
  /**
   * Makes onResume fill the views once per created view; onCreateView sets it again so a new view
   * is filled too.
   */
  private boolean needsLoad = true;
  private LoadingDialog loadingDialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated without a parent, so layout params on the layout's root are not applied.
    View view = inflater.inflate(R.layout.v2_photo_edit, null);
    recorder = (SoundRecorder) view.findViewById(R.id.v2_photo_edit_recorder);
    modeIcon = (ImageView) view.findViewById(R.id.v2_photo_edit_txt_icon);
    voiceButton = (HelveTextView) view.findViewById(R.id.v2_photo_edit_voice_recorder);
    descriptionInput = (EditText) view.findViewById(R.id.v2_photo_edit_input);
    saveButton = (ImageView) view.findViewById(R.id.v2_photo_edit_save);
    tagLayout = (WrapLayout) view.findViewById(R.id.v2_photo_edit_item);
    addTagView = view.findViewById(R.id.v2_photo_edit_add_tag);
    bottomView = view.findViewById(R.id.v2_photo_edit_bottom);
    locationText = (TextView) view.findViewById(R.id.v2_photo_edit_location);

    modeIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        recordMode = !recordMode;
        // The icon shows the mode a tap switches to: the char icon while recording, the recorder
        // icon while typing.
        if (recordMode) {
          modeIcon.setImageResource(R.drawable.v2_icon_char);
          voiceButton.setVisibility(View.VISIBLE);
          descriptionInput.setVisibility(View.GONE);
        } else {
          modeIcon.setImageResource(R.drawable.v2_icon_recorder);
          voiceButton.setVisibility(View.GONE);
          descriptionInput.setVisibility(View.VISIBLE);
        }
      }
    });

    voiceButton.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Pressing deletes any earlier take and records a new one into audioFile; release or
        // cancel ends it.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          recorder.setVisibility(View.VISIBLE);
          voiceButton.setPressed(true);
          hasRecording = true;
          FileUtils.deleteFile(audioFile.getAbsolutePath());
          recorder.showIdle();
          recorder.startRecording(audioFile);
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          voiceButton.setPressed(false);
          // finishRecording returns the take's length; a value <= 0 hides the recorder and shows a
          // too-short toast. If the recorder later reports the take removed, the file is deleted,
          // so the upload sends audio_duration 0.
          float recordLength = recorder.finishRecording(audioFile,
              new OnRecordRemovedListener() {
                @Override
                public void onRecordRemoved(File audioFile) {
                  FileUtils.deleteFile(audioFile.getAbsolutePath());
                  recorder.setVisibility(View.INVISIBLE);
                }
              });
          if (recordLength <= 0) {
            recorder.setVisibility(View.INVISIBLE);
            Toast.makeText(getActivity(), R.string.v2_story_edit_record_too_short,
                Toast.LENGTH_SHORT).show();
          }
          break;
        }
        // Returning true keeps the up and cancel events of this gesture coming to this listener.
        return true;
      }
    });

    saveButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        uploadStory();
      }
    });

    addTagView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Position 0 is only handed back in onTagEntered and not used there.
        TagInputDialog fragment = TagInputDialog.newInstance(0);
        fragment.setListener(new TagListener() {

          @Override
          public void onTagEntered(int position, String tag) {
            // The dialog sends an empty string for empty input, which leaves it open; a non-empty
            // tag arrives with a leading '#', is added selected and closes the dialog.
            if (!TextUtils.isEmpty(tag)) {
              ((StoryShowActivity) getActivity()).dismissDialogByTag("tag_dialog");
              SelectableTag t = new SelectableTag(tag, true);
              // Typed tags are appended directly, without the duplicate check addTagIfAbsent
              // applies to recommendations.
              tags.add(t);
              TagButton tb = new TagButton(getActivity());
              tb.bind(t);
              ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(30));
              tb.setLayoutParams(lp);
              tagLayout.addView(tb);
              tagLayout.invalidate();
            }
          }
        });
        fragment.show(((StoryShowActivity) getActivity()).removeFragmentTransaction("tag_dialog"),
            "tag_dialog");
      }
    });

    bottomView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent i = new Intent(getActivity(), UploadPoiActivity.class);
        i.putExtra("id", 0);
        // Request code 100 is matched in onActivityResult, where the picked place arrives.
        startActivityForResult(i, 100);
      }
    });
    
    // Consume touches so they do not reach the views underneath.
    view.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        return true;
      }
    });

    needsLoad = true;
    return view;
  }

  /**
   * Must be called before the fragment resumes, because loadStory reads story's fields without
   * null checks.
   */
  public void setPhoto(SlideItem photo) {
    this.photo = photo;
    this.story = photo.getPhoto();
  }

  private void loadStory() {
    File dir = CacheManager.getCacheDir("file_cache");
    // For photoId 42 the path is <file_cache>/audio_temp_42, so each story has its own take file.
    String path = dir.getAbsolutePath() + File.separator + "audio_temp_"
        + story.photoId;
    audioFile = new File(path);

    recordMode = true;
    modeIcon.setImageResource(R.drawable.v2_icon_char);
    recorder.setVisibility(View.INVISIBLE);
    voiceButton.setVisibility(View.VISIBLE);
    descriptionInput.setVisibility(View.GONE);

    // A place counts only with a non-empty name; otherwise the failed text is shown and poiId
    // keeps its value.
    if (story.poi != null && !TextUtils.isEmpty(story.poi.name)) {
      poiId = story.poi.poiId;
      poiName = story.poi.name;
      locationText.setText(poiName);
    } else {
      locationText.setText(R.string.v2_geocoding_failed);
    }

    tags = new ArrayList<SelectableTag>();
    // The story's existing tags all start selected, so they are uploaded again unless deselected.
    if (story.tags != null && story.tags.size() > 0) {
      for (Tag t : story.tags) {
        SelectableTag tag = new SelectableTag(t.name, true);
        tags.add(tag);
        TagButton tb = new TagButton(getActivity());
        tb.bind(tag);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(30));
        tb.setLayoutParams(lp);
        tagLayout.addView(tb);
      }
      tagLayout.invalidate();
    }

    // Existing audio is played from the image loader's cache file; removing it sets hasRecording,
    // so without a new take the upload sends duration 0.
    if (story.audio != null && !TextUtils.isEmpty(story.audio.filename)) {
      recorder.setVisibility(View.VISIBLE);
      File audioFile = ImageLoader.getInstance().getCacheFile(story.audio.filename);
      recorder.showPlayback(audioFile, story.audio.duration, new OnRecordRemovedListener() {
        @Override
        public void onRecordRemoved(File audioFile) {
          hasRecording = true;
          recorder.setVisibility(View.INVISIBLE);
        }
      });
    }

    // A null or empty description clears the field.
    if (!TextUtils.isEmpty(story.description)) {
      descriptionInput.setText(MentionUtils.encodeMentionsStripIds(story.description));
    } else {
      descriptionInput.setText("");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (needsLoad) {
      needsLoad = false;
      loadStory();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Stops playback when the screen leaves the foreground.
    recorder.stopPlayback();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only OK results are handled; a cancelled pick keeps the previous place.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case 100: {
        poiId = data.getIntExtra("poi_id", -1);
        // An id <= 0 shows the failed text and returns with poiId holding that value, so the
        // upload sends empty place fields.
        if (poiId <= 0) {
          locationText.setText(R.string.v2_geocoding_failed);
          return;
        }
        poiName = data.getStringExtra("poi_name");
        poiType = data.getStringExtra("poi_type");
        // Missing coordinates become NaN, which String.valueOf later sends as "NaN".
        poiLat = data.getFloatExtra("poi_lat", Float.NaN);
        poiLng = data.getFloatExtra("poi_lng", Float.NaN);
        locationText.setText(poiName);
        // Recommended tags for the new place are merged into the current tag list.
        loadRecommendedTags(poiId);
        break;
      }
      }
    }
  }

  private void loadRecommendedTags(int id) {
    RequestParams params = new RequestParams();
    params.add("poi_id", id);
    RequestExecutor.getInstance().requestApi(ApiType.TagRecommend, params,
        tagCallback, CachePolicy.ForceRefresh, getActivity());
  }

  private ResponseHandler tagCallback = new ResponseHandler() {

    @Override
    public void onSuccess(int status, String response) {
      JSONObject data = JsonHelper.getObject(
          JsonHelper.parseObject(response), "data");
      // Nothing is added while the layout field is unset.
      if (tagLayout == null)
        return;
      // Server-selected tags come first and start selected, plain recommendations follow
      // unselected. With tags holding "x", selected ["y"] and tags ["x","z"] add "y" selected and
      // "z" unselected, skipping "x".
      List<SelectableTag> list = new ArrayList<SelectableTag>();
      for (JSONObject obj : JsonHelper.getObjectList(data, "selected_tags")) {
        Tag t = new Tag(obj);
        list.add(new SelectableTag(t.name, true));
      }
      for (JSONObject obj : JsonHelper.getObjectList(data, "tags")) {
        Tag t = new Tag(obj);
        list.add(new SelectableTag(t.name, false));
      }
      for (SelectableTag tag : list) {
        if (addTagIfAbsent(tag)) {
          TagButton tb = new TagButton(getActivity());
          tb.bind(tag);
          ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(30));
          tb.setLayoutParams(lp);
          tagLayout.addView(tb);
        }
      }
      tagLayout.invalidate();
    }

    // Failures leave the tag list as it was.
    @Override
    public void onError(int status) {
    }
  };

  /**
   * Exact, case-sensitive name match by linear scan; returns true only when the tag was appended,
   * so the caller adds a button just for new names. A null list adds nothing and returns false.
   */
  private boolean addTagIfAbsent(SelectableTag tag) {
    if (tags != null) {
      for (SelectableTag t : tags) {
        if (t.tagName.equals(tag.tagName)) {
          return false;
        }
      }
      tags.add(tag);
      return true;
    }
    return false;
  }

  /**
   * The dialog is created on first use and reused for each show and dismiss.
   */
  private void showLoading(boolean isShow) {
    if (loadingDialog == null) {
      loadingDialog = new LoadingDialog(getActivity(),
          getString(R.string.v2_story_edit_ing));
    }
    if (isShow) {
      loadingDialog.show();
    } else {
      loadingDialog.dismiss();
    }
  }

  private void uploadStory() {
    StoryUploadTask task = new StoryUploadTask();
    task.execute();
  }

  /**
   * Form values are read from the views in onPreExecute on the UI thread; doInBackground only
   * builds and sends the request. Its string result means the response body when uploadSucceeded
   * is true and a localized error message otherwise.
   */
  private class StoryUploadTask extends AsyncTask<Void, Integer, String> {
    private ArrayList<NameValuePair> formParams;
    /**
     * Parallel lists: index i of each describes one file part; at most one audio entry is ever
     * added.
     */
    private ArrayList<byte[]> audioBytes;
    private ArrayList<String> audioPartNames;
    private ArrayList<String> audioFileNames;
    private ArrayList<String> audioMimeTypes;
    private boolean uploadSucceeded = false;

    @Override
    protected void onPreExecute() { // form setting
      showLoading(true);

      formParams = new ArrayList<NameValuePair>();
      audioBytes = new ArrayList<byte[]>();
      audioPartNames = new ArrayList<String>();
      audioFileNames = new ArrayList<String>();
      audioMimeTypes = new ArrayList<String>();

      formParams.add(new BasicNameValuePair("id", String.valueOf(story.photoId)));
      formParams.add(new BasicNameValuePair("description", descriptionInput
          .getText().toString()));

      // Only selected tags are joined; the tags field is always sent, as an empty string when the
      // join result is empty or null.
      ArrayList<String> tags = new ArrayList<String>();
      for (SelectableTag t : StoryEditFragment.this.tags) {
        if (t.selected) {
          tags.add(t.tagName);
        }
      }

      String tagText = AppUtils.join(tags);
      if(!TextUtils.isEmpty(tagText)){
        formParams.add(new BasicNameValuePair("tags", tagText));
      }else{
        formParams.add(new BasicNameValuePair("tags", ""));
      }
      
      // A valid place sends its id and name; type and coordinates are added only after a pick in
      // UploadPoiActivity.
      if (poiId > 0) {
        formParams.add(new BasicNameValuePair("poi_id", String.valueOf(poiId)));
        formParams.add(new BasicNameValuePair("poi_name", poiName));
        if (poiType != null) {
          formParams.add(new BasicNameValuePair("poi_type", poiType));
          formParams.add(new BasicNameValuePair("poi_lat", String.valueOf(poiLat)));
          formParams.add(new BasicNameValuePair("poi_lng", String.valueOf(poiLng)));
        }
      }else {
        formParams.add(new BasicNameValuePair("poi_id", ""));
        formParams.add(new BasicNameValuePair("poi_name", ""));
      }

      // Three cases: with hasRecording set and no local file, audio_duration 0 with no file part;
      // with a local file, its length plus an "audio" part named record.m4a; otherwise no audio
      // field at all.
      if (hasRecording && (audioFile == null || !audioFile.exists())) {
        formParams.add(new BasicNameValuePair("audio_duration", "0"));

      } else if (audioFile != null && audioFile.exists()) {
        // The duration comes from the recorder, not from the file.
        float audioLength = recorder.getAudioLength();
        formParams.add(new BasicNameValuePair("audio_duration", String
            .valueOf(audioLength)));

        // The whole take is read into memory here, on the UI thread.
        byte[] audioData = FileUtils.readBytes(audioFile.getAbsolutePath());
        audioBytes.add(audioData);
        audioPartNames.add("audio");
        audioFileNames.add("record.m4a");
        audioMimeTypes.add("application/octet-stream");
      }
    }

    @Override
    protected String doInBackground(Void... arg0) {
      String s = null;
      try {
        String url = ApiConfig.getUrl(ApiConfig.ApiType.ActivityUpdate);
        HttpPost httpPost;
        // Without audio the overload that takes only form fields is used.
        if (audioBytes.isEmpty()) {
          httpPost = MultipartRequests.buildPost(url, "", formParams);
        } else {
          httpPost = MultipartRequests.buildPost(url, "", audioBytes,
              audioPartNames, audioFileNames, audioMimeTypes, formParams);
        }
        
        BasicAuthHelper.addAuthHeader(httpPost);
        
        HttpResponse response = HttpManager.getInstance().execute(httpPost);
        int status = response.getStatusLine().getStatusCode();
        
        // Only 200 counts as success; its body is buffered and read as a string for onUploadResult
        // to parse.
        if (status == HttpStatus.SC_OK) {
          uploadSucceeded = true;
          HttpEntity entity = null;
          HttpEntity temp = response.getEntity();
          if (temp != null) {
            entity = new BufferedHttpEntity(temp);
          }
          s = EntityUtils.toString(entity);
        } else if (status == 600) { // network error status
          uploadSucceeded = false;
          s = VidaApp.getInstance().getString(R.string.network_error);
        } else {
          uploadSucceeded = false;
          s = VidaApp.getInstance().getString(R.string.server_error);
        }
      } catch (Exception e) {
        Log.e(TAG, e.toString(), e);
        // A failed request is reported to the user as a network error.
        uploadSucceeded = false;
        s = VidaApp.getInstance().getString(R.string.network_error);
      }
      return s;
    }

    @Override
    protected void onPostExecute(String result) {
      onUploadResult(result);
    }

    protected void onUploadResult(String result) { // upload result
      showLoading(false);

      // An empty result only closes the loading dialog. On success the "data" object becomes a
      // Photo handed to StoryShowActivity; on failure the message is toasted.
      if (!TextUtils.isEmpty(result)) {
        if (uploadSucceeded) {
          JSONObject data = JsonHelper.getObject(
              JsonHelper.parseObject(result), "data");
          Photo newPm = Photo.fromJson(data);
          if (newPm != null) {
            if (getActivity() instanceof StoryShowActivity) {
              StoryShowActivity activity = (StoryShowActivity) getActivity();
              activity.updatePhoto(newPm);
            }
          }
        } else {
          MessageUtils.showToast(result);
        }
      }
    }

    @Override
    protected void onCancelled() {
      // Closes the loading dialog if the task is cancelled before onPostExecute.
      showLoading(false);
      super.onCancelled();
    }
  }
}
