/*
 * Shows one story's photos either as an automatic slideshow with background music, voice notes and
 * video, or as a swipeable pager with like, comment, edit, remove and share controls. The story
 * and the flat list of slide items live in the SlideShowManager singleton, and both modes read
 * that shared list through its current index. loadMorePhotos fetches pages of up to 20 photos,
 * merges them into the story, renumbers them and rebuilds the items. Slideshow frames are drawn on
 * the main thread through PlaybackHandler messages, and a download that a frame waits for reposts
 * MSG_UPDATE_FRAME once the file is cached.
 */
package com.callarel.vida.v2.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.callarel.media.AudioPlayer;
import com.callarel.debug.DebugLogger;
import com.callarel.util.BitmapUtil;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MentionUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.media.SyncSiteMap;
import com.callarel.vida.v2.adapter.StoryShowPagerAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.api.ResponseHandler;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageListener;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.JsonHelper;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Story;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.widget.FeedsButton;
import com.callarel.vida.v2.widget.LoadingDialog;
import com.callarel.vida.v2.widget.MutilTouchViewPager;
import com.callarel.vida.v2.widget.SoundWave;
import com.callarel.vida.v2.widget.WrapLayout;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.SlideShowPhotoView;
import com.callarel.vida.view.slideshow.core.StateMachine;
import com.callarel.vida.web.UriRouter;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class StoryShowActivity
        extends BaseActivity {
    private static final String TAG = StoryShowActivity.class.getSimpleName();

    /**
     * Message codes handled by PlaybackHandler. This class posts only MSG_UPDATE_FRAME itself; the
     * same handler is also given to SlideShowManager in onCreate.
     */
    private static final int MSG_UPDATE_FRAME = 100;
    private static final int MSG_SHOW_MEDIA = 101;
    private static final int MSG_TOGGLE_CHROME = 102;
    private static final int MSG_FADE_IN_INFO = 103;
    private static final int MSG_FADE_OUT_INFO = 104;

    /**
     * Main-thread handler wrapping PlaybackHandler. It is created in onCreate before it is passed
     * to SlideShowManager.setHandler.
     */
    private Handler handler;
    /**
     * URL of a voice note or video that the current frame is waiting on. onPhotoDownloaded
     * compares each finished download with it and with pendingPhotoUrl, redraws on a match and
     * then clears the field. Both fields are set in onCreate before any download can finish, so
     * the equals calls never run on null.
     */
    private String pendingMediaUrl;
    private String pendingPhotoUrl;
    /**
     * Plays a slide's voice note during the slideshow. It is separate from SlideShowManager's
     * looping background music and from the com.callarel.media.AudioPlayer singleton that plays
     * voice notes in pager mode. It is reset when the activity finishes and released in onDestroy.
     */
    private com.callarel.vida.view.slideshow.core.AudioPlayer audioPlayer;
    /**
     * scheduleVolumeChange passes a random entry of this table to slidePhotoView every 100 ms
     * while a voice note plays.
     */
    private final int[] volumeLevels = new int[]{255, 511, 1023, 2047, 4095, 6143, 8191,
            10239, 12287, 14335, 16383, 18431, 20479, 24575, 28671, 32767};

    private View naviBar;
    private Button backBtn;
    private View detailBtn;
    private ImageView shareBtn;

    private View indexView;
    private TextView indexText;
    private VideoView videoView;
    private FrameLayout slideShowFrame;
    private ImageView musicBtn;
    private SlideShowPhotoView slidePhotoView;
    private MutilTouchViewPager photoPager;

    private View infoView;
    private TextView descText;
    private View audioPlayView;
    private ImageView audioPlayBtn;
    private TextView audioLengthText;
    private SoundWave soundWave;
    private WrapLayout tagLayout;
    private ImageView likeBtn;
    private TextView likeCountText;
    private ImageView playBtn;
    private View commentBtn;
    private TextView commentCountText;

    private View bottomBar;
    private View editBtn;
    private View removeBtn;

    /**
     * Both come from the launch intent, and at least one must be positive or onCreate finishes.
     * photoId also anchors the first page request and names the photo to land on after it.
     */
    private int storyId = 0;
    private int photoId = 0;
    /**
     * isSlideShowMode selects between the slideshow frame and the pager. isFirstPage and
     * isLastPage hold the is_first_page and is_last_page flags of the latest response and gate
     * paging in each direction. They start true, so scrolling starts no paging before the first
     * response.
     */
    private boolean isSlideShowMode = true;
    private boolean isLastPage = true;
    private boolean isFirstPage = true;
    private boolean musicOn = true;
    /**
     * loadingMore is true while a page request is in flight, and loadMorePhotos drops calls until
     * the response or the error clears it. audioPlaybackActive tracks the pager voice note,
     * chromeVisible tracks the bars that toggleChrome flips, and loadingShown mirrors the loading
     * dialog for onBackPressed.
     */
    private boolean loadingMore = false;
    private boolean audioPlaybackActive = false;
    private boolean chromeVisible = true;
    private boolean loadingShown = false;
    /**
     * Set in onCreate and cleared by the first story response. It keeps onResume from starting
     * playback early and lets that response start the music in slideshow mode.
     */
    private boolean firstLoad;

    private IWXAPI wxApi;

    private LoadingDialog loadingDialog;

    /**
     * Created on first use, then detached and reattached instead of being recreated; onBackPressed
     * counts an attached instance as open.
     */
    private StoryDetailFragment mediaFragment;

    private StoryEditFragment editFragment;

    /**
     * Receives the manager's item list after every rebuild and is notified each time.
     */
    private StoryShowPagerAdapter photoAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_story_show);

        // Keeps the display from timing out while this window is visible, so a running slideshow
        // goes on without a touch.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Registers with the WX API before showShareDialog and shareToWeixin use wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        // Must exist before setHandler below and before any listener posts to it.
        handler = new Handler(new PlaybackHandler());

        pendingPhotoUrl = "";
        pendingMediaUrl = "";

        // Views are bound first: setupListeners attaches listeners to them, and bindViews places
        // slidePhotoView inside slideShowFrame.
        bindViews();
        setupListeners();

        // Background music comes from a path that SlideShowManager picks and loops until onPause
        // resets the player on finish.
        SlideShowManager.getInstance().getAudioPlayer().loadAsset(SlideShowManager.getInstance().pickMusicPath());
        SlideShowManager.getInstance().getAudioPlayer().setLooping(true);

        SlideShowManager.getInstance().setViewSize(DeviceUtils.screenWidth, DeviceUtils.screenHeight - 25);
        SlideShowManager.getInstance().setHandler(handler);

        // Built on the application context and released in onDestroy.
        audioPlayer = com.callarel.vida.view.slideshow.core.AudioPlayer.create(VidaApp.getInstance());

        Bundle bundle = getIntent().getExtras();
        // A launch carries story_id and/or photo_id extras, or else a URI whose id parameter is
        // the story id. With no extras at all, neither is read and both stay 0, so the activity
        // finishes below.
        if (bundle != null) {
            if (bundle.containsKey("story_id") || bundle.containsKey("photo_id")) {
                storyId = bundle.getInt("story_id", 0);
                photoId = bundle.getInt("photo_id", 0);
            } else {
                storyId = UriRouter.getIntParam(getIntent().getData(), "id", 0);
            }
        }

        // The window takes a background color that SlideShowManager picks; advanceSlide picks a
        // new one for each frame.
        if (storyId > 0 || photoId > 0) {
            int color = SlideShowManager.getInstance().pickBgColor();
            Drawable colorDrawable = new ColorDrawable(color);
            getWindow().setBackgroundDrawable(colorDrawable);

            // Music starts here and the branch then decides. Without a photo id the screen opens
            // as a slideshow and pauses the music again until the first page response resumes it.
            // With a photo id it opens in pager mode on that photo, and setSlideShowMode(false)
            // pauses the music.
            SlideShowManager.getInstance().getAudioPlayer().play();

            if (photoId == 0) {
                setSlideShowMode(true);
                SlideShowManager.getInstance().getAudioPlayer().pause();
            } else {
                setSlideShowMode(false);
            }

            // The first request goes forward. With no story loaded yet, loadMorePhotos sends
            // activity_id when photoId is set and otherwise asks MomentShow for storyId.
            firstLoad = true;
            loadMorePhotos(true);
            showLoading(true, getString(R.string.v2_story_show_loading));
        } else {
            // With neither id there is nothing to show.
            finish();
        }
    }

    /**
     * Looks up the layout's views and adds a new SlideShowPhotoView into slideShowFrame, where
     * slideshow frames are drawn.
     */
    private void bindViews() {
        naviBar = findViewById(R.id.v2_story_show_navi_bar);
        backBtn = (Button) findViewById(R.id.v2_story_show_back_btn);
        detailBtn = findViewById(R.id.v2_story_show_detail_btn);
        shareBtn = (ImageView) findViewById(R.id.v2_story_show_share_btn);

        indexView = findViewById(R.id.v2_story_show_index_view);
        indexText = (TextView) findViewById(R.id.v2_story_show_index);

        videoView = (VideoView) findViewById(R.id.v2_story_show_video);
        slideShowFrame = (FrameLayout) findViewById(R.id.v2_story_slide_show);
        musicBtn = (ImageView) findViewById(R.id.v2_story_slide_show_music);

        photoPager = (MutilTouchViewPager) findViewById(R.id.v2_story_show_photo_list);

        bottomBar = findViewById(R.id.v2_story_show_bottom);
        editBtn = findViewById(R.id.v2_story_show_edit_btn);
        removeBtn = findViewById(R.id.v2_story_show_remove_btn);
        infoView = findViewById(R.id.v2_story_show_info_view);
        descText = (TextView) findViewById(R.id.v2_story_show_desc);
        audioPlayView = findViewById(R.id.v2_story_show_audio_play);
        audioPlayBtn = (ImageView) findViewById(R.id.v2_story_show_audio_play_btn);
        audioLengthText = (TextView) findViewById(R.id.v2_story_show_audio_length);
        soundWave = (SoundWave) findViewById(R.id.v2_story_show_wave_view);
        tagLayout = (WrapLayout) findViewById(R.id.v2_story_show_poi_and_tag);
        likeBtn = (ImageView) findViewById(R.id.v2_story_show_like);
        likeCountText = (TextView) findViewById(R.id.v2_story_show_like_count);
        playBtn = (ImageView) findViewById(R.id.v2_story_show_play);
        commentBtn = findViewById(R.id.v2_story_show_cmt);
        commentCountText = (TextView) findViewById(R.id.v2_story_show_cmt_count);

        slidePhotoView = new SlideShowPhotoView(this);
        slideShowFrame.addView(slidePhotoView);
    }

    /**
     * Wires the pager, buttons and video view. The listeners read the current item from
     * SlideShowManager, so the pager position and the manager's current index must stay in step;
     * onPageSelected and the explicit setCurrentItem calls keep them together.
     */
    private void setupListeners() {
        photoAdapter = new StoryShowPagerAdapter(this);
        photoPager.setAdapter(photoAdapter);
        photoPager.setOnPageSelectedListener(
                new MutilTouchViewPager.OnPageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
                // A voice note from the previous page is stopped so it does not play on under the
                // new page.
                if (audioPlaybackActive) {
                    AudioPlayer.getInstance().stop();
                }

                int total = SlideShowManager.getInstance().getItems().size();

                SlideShowManager.getInstance().setCurrentIndex(position);

                SlideItem photo = SlideShowManager.getInstance().getCurrent();

                // Paging starts within three items of either edge. With 20 items, position 17 (17
                // >= 20 - 3) fetches the next page if one exists, and position 2 fetches the
                // previous page. The previous direction is checked first, so a list short enough
                // to be near both edges loads earlier photos first.
                if (position <= 2
                        && !isFirstPage) {
                    loadMorePhotos(false);
                } else if (position >= total - 3
                        && !isLastPage) {
                    loadMorePhotos(true);
                }

                bindPhoto(photo);

                // Reaching an end item while a page is still loading shows the spinner, and the
                // response hides it.
                if ((position == 0 || position == total - 1)
                        && loadingMore) {
                    showLoading(true, getString(R.string.v2_story_show_loading));
                }
            }
        });

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        detailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Guarded because the story stays null until the first response arrives.
                if (SlideShowManager.getInstance().getStory() != null) {
                    Intent intent = new Intent(StoryShowActivity.this,
                            StoryDetailActivity.class);
                    // The detail screen gets the paging flags, and its RESULT_OK is handled under
                    // request code 100 in onActivityResult.
                    intent.putExtra("is_first_page", isFirstPage);
                    intent.putExtra("is_last_page", isLastPage);

                    startActivityForResult(intent, 100);
                }
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLogger.trackEventWithParams("StoryShow", "button", "share");

                // Sharing needs stored credentials and a loaded story; without credentials the
                // user gets a sign-in toast.
                if (SessionStore.hasCredentials()) {
                    if (SlideShowManager.getInstance().getStory() != null) {
                        showShareDialog();
                    }
                } else {
                    MessageUtils.showToast(getString(R.string.no_signin_opt_story));
                }
            }
        });

        slideShowFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the slideshow leaves it for the pager at the same item; with no items
                // yet the tap is ignored.
                if (SlideShowManager.getInstance().getItems().size() > 0) {
                    setSlideShowMode(false);
                    photoPager.setCurrentItem(SlideShowManager.getInstance().getCurrentIndex());

                    bindPhoto(SlideShowManager.getInstance().getCurrent());
                }
            }
        });

        musicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // musicOn also decides whether music resumes in setPlaybackPaused, in advanceSlide
                // and in the voice note completion listener.
                musicOn = !musicOn;

                if (musicOn) {
                    DebugLogger.trackEventWithParams("StoryShow", "button", "music_on");
                    musicBtn.setImageResource(R.drawable.icon_toolbar_music_on);
                    SlideShowManager.getInstance().getAudioPlayer().play();
                } else {
                    DebugLogger.trackEventWithParams("StoryShow", "button", "music_off");
                    musicBtn.setImageResource(R.drawable.icon_toolbar_music_off);
                    SlideShowManager.getInstance().getAudioPlayer().pause();
                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SlideShowManager.getInstance().getStory() != null) {
                    showEditFragment(SlideShowManager.getInstance().getCurrent());
                }
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // bindPhoto shows this button only to the story's owner. When the whole story is
                // loaded, meaning both the first and the last page, and it holds one photo, the
                // prompt warns that the story itself is removed.
                if (SlideShowManager.getInstance().getCurrent() != null) {
                    String msg = getString(R.string.v2_story_show_remove_msg);

                    if (isFirstPage
                            && isLastPage
                            && SlideShowManager.getInstance().getStory().photos.size() == 1) {
                        msg = getString(R.string.v2_story_show_remove_story_msg);
                    }

                    AlertDialog dlg = new AlertDialog.Builder(StoryShowActivity.this)
                        .setTitle(R.string.v2_story_show_tip)
                        .setMessage(msg)
                        .setPositiveButton(R.string.v2_story_show_confirm,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SlideItem item = SlideShowManager.getInstance().getCurrent();

                                // nextId is the photo to show after the removal: the following
                                // photo, or the preceding one when the last photo goes. For ids
                                // [5, 8, 9], removing 8 gives 9 and removing 9 gives 8; a single
                                // photo leaves 0.
                                int photoId = item.getPhoto().photoId;
                                int nextId = 0;
                                int size = SlideShowManager.getInstance().getStory().photos.size();

                                for (int i = 0; i < size; i++) {
                                    if (SlideShowManager.getInstance().getStory().photos.get(i).photoId == photoId) {
                                        if ((i + 1) < size) {
                                            nextId = SlideShowManager.getInstance().getStory().photos.get(i + 1).photoId;
                                        } else if ((i - 1) >= 0) {
                                            nextId = SlideShowManager.getInstance().getStory().photos.get(i - 1).photoId;
                                        }
                                    }
                                }

                                if (item != null) {
                                    removePhoto(photoId, nextId);
                                }
                            }
                        })
                        .setNegativeButton(R.string.v2_story_show_cancel,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();

                    dlg.show();
                }
            }
        });

        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SessionStore.hasCredentials()) {
                    MessageUtils.showToast(getString(R.string.no_signin_opt_story));
                } else {
                    try {
                        // The like shows at once: the photo is marked liked and its count is
                        // raised locally before the LikeAdd request returns, and addLike ignores
                        // the reply. Tapping a photo that is already liked only shows a toast.
                        // Exceptions are only logged.
                        SlideItem item = SlideShowManager.getInstance().getCurrent();

                        Photo pm = item.getPhoto();

                        if (pm.liked) {
                            MessageUtils.showToast(getString(R.string.liked_error));
                        } else {
                            addLike(pm.photoId, "Activity");

                            int index = SlideShowManager.getInstance().getCurrentIndex();

                            item.getPhoto().liked = true;
                            item.getPhoto().likesCount++;

                            SlideShowManager.getInstance().setItem(index, item);

                            likeBtn.setImageResource(R.drawable.v2_icon_like_on);

                            likeCountText.setVisibility(View.VISIBLE);
                            likeCountText.setText(String.valueOf(item.getPhoto().likesCount));
                        }
                    } catch (Exception e1) {
                        Log.d(TAG, e1.toString(), e1);
                    }
                }
            }
        });

        likeCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // show user list
                Intent i = new Intent(StoryShowActivity.this, LikeListActivity.class);
                i.putExtra("type", "Moment");
                i.putExtra("id", SlideShowManager.getInstance().getStory().storyId);
                startActivity(i);
            }
        });

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the slideshow from the current item, and MSG_UPDATE_FRAME draws it
                // right away.
                if (audioPlaybackActive) {
                    AudioPlayer.getInstance().stop();
                }

                if (SlideShowManager.getInstance().getItems().size() > 0) {
                    setSlideShowMode(true);

                    handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
                }
            }
        });

        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLogger.trackEventWithParams("StoryShow", "button", "comment");

                SlideItem photo = SlideShowManager.getInstance().getCurrent();

                if (photo.getPhoto() != null) {
                    Intent i = new Intent(StoryShowActivity.this, CommentListActivity.class);
                    i.putExtra("commentableId", photo.getPhoto().photoId);
                    i.putExtra("commentableType", "Activity");
                    startActivityForResult(i, 101);
                }
            }
        });

        // A finished video moves the slideshow one item on and draws the new current item.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                SlideShowManager.getInstance().nextItem();

                handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
            }
        });

        // Hides any loading dialog and starts playback once the file is prepared; playVideo only
        // sets the path.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                showLoading(false, "");

                mp.start();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume comes before the first page arrives and is skipped, because that
        // response starts the music itself. Pager mode resumes nothing here.
        if (!firstLoad && isSlideShowMode) {
            setPlaybackPaused(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Slideshow mode pauses both music and voice note; pager mode stops a pager voice note.
        if (isSlideShowMode) {
            setPlaybackPaused(true);
        } else if (audioPlaybackActive) {
            AudioPlayer.getInstance().stop();
        }

        // Finishing resets the shared singletons so the next story screen starts fresh: the
        // players, any playing video, the manager's state and the state machine. The music stream
        // volume is set to the level that SlideShowManager.getMusicVolume reports.
        if (isFinishing()) {
            SlideShowManager.getInstance().getAudioPlayer().reset();
            audioPlayer.reset();

            if (SlideShowManager.getInstance().isVideoPlaying()) {
                videoView.stopPlayback();
                videoView.setZOrderMediaOverlay(false);

                SlideShowManager.getInstance().setVideoPlaying(false);
            }

            SlideShowManager.getInstance().reset();

            StateMachine.getInstance().stop();

            int volume = SlideShowManager.getInstance().getMusicVolume();
            SlideShowManager.getInstance().getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                    AudioManager.FLAG_VIBRATE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This screen's own player (the voice notes') is not a singleton.
        audioPlayer.release();
    }

    @Override
    public void onBackPressed() {
        // Back closes overlays in order: the media fragment, then the edit fragment, then the
        // loading dialog. Only then does it leave the activity. A fragment counts as open while it
        // is attached.
        if (mediaFragment != null && !mediaFragment.isDetached()) {
            hideMediaFragment();
        } else if (editFragment != null && !editFragment.isDetached()) {
            hideEditFragment();
        } else if (loadingShown) {
            showLoading(false, "");
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Return from StoryDetailActivity. isFirstPage is forced true before refreshPhotoData, so
        // the rebuilt list begins with the addStoryItem entry. The selection then moves to the
        // returned photo_id, or to item 0 when none comes back.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                isFirstPage = true;

                refreshPhotoData();

                int photoId = 0;

                if (data != null) {
                    isLastPage = data.getBooleanExtra("is_last_page", true);
                    photoId = data.getIntExtra("photo_id", 0);
                }

                // The adapter gets the rebuilt list before setCurrentItem, so the index refers to
                // the new items.
                photoAdapter.setImages(SlideShowManager.getInstance().getItems());
                photoAdapter.notifyDataSetChanged();

                if (photoId > 0) {
                    int index = SlideShowManager.getInstance().indexOfPhoto(photoId);
                    SlideShowManager.getInstance().setCurrentIndex(index);
                    photoPager.setCurrentItem(index);
                } else {
                    SlideShowManager.getInstance().setCurrentIndex(0);
                    photoPager.setCurrentItem(0);
                }

                bindPhoto(SlideShowManager.getInstance().getCurrent());
            }
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    int activityId = data.getIntExtra("activity_id", 0);
                    int newCommentCount = data.getIntExtra("comment_count", 0);

                    if (activityId > 0) {
                        // update photo list comment count
                        int size = SlideShowManager.getInstance().getStory().photos.size();

                        for (int i = 0; i < size; i++) {
                            if (activityId == SlideShowManager.getInstance().getStory().photos.get(i).photoId) {
                                SlideShowManager.getInstance().getStory().photos.get(i).commentsCount = newCommentCount;
                                break;
                            }
                        }

                        if (SlideShowManager.getInstance().getCurrent().getPhoto() != null) {
                            SlideShowManager.getInstance().getCurrent().getPhoto().commentsCount = newCommentCount;
                            bindPhoto(SlideShowManager.getInstance().getCurrent());
                        }
                    }
                }
            }
        } else if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                MessageUtils.showProgress(StoryShowActivity.this,
                        getString(R.string.share_waiting));
                int vendor = data.getIntExtra("result_id", 0);
                String content = data.getStringExtra("result_content");
                String targetSite = SyncSiteMap.getSiteKey(vendor);

                RequestParams params = new RequestParams();
                params.add("moment_id", SlideShowManager.getInstance().getStory().storyId);

                params.add("to", targetSite);
                params.add("content", MentionUtils.decodeMentions(content));

                RequestExecutor.getInstance().requestApi(
                        ApiConfig.ApiType.MomentShare,
                        params, shareCallback, this);
            }
        }
    }

    /**
     * Rebuilds the flat item list from the story that SlideShowManager holds. The addStoryItem
     * entry leads the list only while the first page is loaded, so with isFirstPage false the
     * pager starts at the first loaded photo. Type 2 items whose bitmap is already cached get its
     * width and height, which showSlidePhoto uses to place the voice note view. The method
     * synchronizes on the activity, as onPhotoDownloaded does.
     */
    private synchronized void refreshPhotoData() {
        SlideShowManager.getInstance().clearItems();

        if (isFirstPage) {
            SlideShowManager.getInstance().addStoryItem(SlideShowManager.getInstance().getStory());
        }

        SlideShowManager.getInstance().addPhotoItems(SlideShowManager.getInstance().getStory());

        int size = SlideShowManager.getInstance().getItems().size();

        for (int i = 0; i < size; i++) {
            SlideItem item = SlideShowManager.getInstance().getItem(i);

            if (item.getType() == 2) {
                Bitmap bitmap = SlideShowManager.getInstance().getBitmap(item.getPictureUrl());

                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    SlideShowManager.getInstance().getItem(i).setImageSize(width, height);
                }
            }
        }
    }

    /**
     * A single LoadingDialog is created lazily and reused, and later titles are applied with
     * setMessage after show. loadingShown records the requested state even when hiding finds the
     * dialog already closed.
     */
    private void showLoading(boolean show, String title) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(StoryShowActivity.this,
                    title, false);
        }

        loadingShown = show;

        if (show) {
            loadingDialog.show();
            loadingDialog.setMessage(title);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
    }

    /**
     * Flips the bars. The index counter comes back only when the current item is not type 1, which
     * matches bindPhoto hiding it for type 1.
     */
    private void toggleChrome() {
        chromeVisible = !chromeVisible;

        if (chromeVisible) {
            naviBar.setVisibility(View.VISIBLE);

            if (SlideShowManager.getInstance().getCurrent() != null
                    && SlideShowManager.getInstance().getCurrent().getType() != 1) {
                indexView.setVisibility(View.VISIBLE);
            }

            bottomBar.setVisibility(View.VISIBLE);
        } else {
            naviBar.setVisibility(View.GONE);
            indexView.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the two presentations and pauses or resumes playback to match. The music
     * button is hidden in both branches.
     */
    private void setSlideShowMode(boolean show) {
        isSlideShowMode = show;

        if (show) {
            // slide show mode ...
            setPlaybackPaused(false);

            slideShowFrame.setVisibility(View.VISIBLE);
            musicBtn.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            naviBar.setVisibility(View.GONE);
            indexView.setVisibility(View.GONE);
            photoPager.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        } else {
            // image list mode ....
            setPlaybackPaused(true);

            slideShowFrame.setVisibility(View.GONE);
            musicBtn.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            naviBar.setVisibility(View.VISIBLE);

            if (SlideShowManager.getInstance().getCurrent() != null
                    && SlideShowManager.getInstance().getCurrent().getType() != 1) {
                indexView.setVisibility(View.VISIBLE);
            }

            photoPager.setVisibility(View.VISIBLE);

            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the pager overlay for one item, and does nothing for null. A type 1 item hides the
     * index and every per-photo control. Other items show edit and remove only to the story's
     * owner, an index counter from the photo's story-wide index, and like and comment counts only
     * when they are positive. The info panel appears only when there is a description, a voice
     * note, a place or tags.
     */
    private void bindPhoto(SlideItem photo) {
        if (photo != null) {
            if (photo.getType() == 1) {
                indexView.setVisibility(View.GONE);
                editBtn.setVisibility(View.GONE);
                removeBtn.setVisibility(View.GONE);
                infoView.setVisibility(View.GONE);

                likeBtn.setVisibility(View.GONE);
                likeCountText.setVisibility(View.GONE);
                commentBtn.setVisibility(View.GONE);
            } else {
                if (SessionStore.getUserId() == SlideShowManager.getInstance().getStory().userId) {
                    editBtn.setVisibility(View.VISIBLE);
                    removeBtn.setVisibility(View.VISIBLE);
                } else {
                    editBtn.setVisibility(View.GONE);
                    removeBtn.setVisibility(View.GONE);
                }

                likeBtn.setVisibility(View.VISIBLE);
                commentBtn.setVisibility(View.VISIBLE);

                boolean showInfo = false;

                final Photo pm = photo.getPhoto();

                int totalCount = SlideShowManager.getInstance().getStory().itemsCount;

                // index is zero based and counts across the whole story, so index 4 in a story
                // with itemsCount 12 reads 5/12.
                indexText.setText((pm.index + 1) + "/" + totalCount);

                if (chromeVisible) {
                    indexView.setVisibility(View.VISIBLE);
                }

                if (pm.commentsCount > 0) {
                    commentCountText.setVisibility(View.VISIBLE);
                    commentCountText.setText(String.valueOf(pm.commentsCount));
                } else {
                    commentCountText.setVisibility(View.GONE);
                }

                if (pm.liked) {
                    likeBtn.setImageResource(R.drawable.v2_icon_like_on);
                } else {
                    likeBtn.setImageResource(R.drawable.v2_icon_like_unselected);
                }

                if (pm.likesCount > 0) {
                    likeCountText.setVisibility(View.VISIBLE);
                    likeCountText.setText(String.valueOf(pm.likesCount));
                } else {
                    likeCountText.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(pm.description)) {
                    descText.setText(MentionUtils.encodeMentionsStripIds(pm.description));
                    descText.setVisibility(View.VISIBLE);
                    showInfo = true;
                } else {
                    descText.setVisibility(View.GONE);
                }

                if (pm.audio != null) {
                    audioPlayView.setVisibility(View.VISIBLE);

                    soundWave.setVisibility(View.GONE);
                    audioLengthText.setVisibility(View.VISIBLE);
                    audioPlayBtn.setVisibility(View.VISIBLE);
                    audioLengthText.setText(DeviceUtils.formatSeconds(pm.audio.duration));
                    // The listener captures this photo. A tap is ignored while a voice note is
                    // already playing, and a voice note that is not yet in the image cache only
                    // shows a toast.
                    audioPlayView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!audioPlaybackActive) {
                                File file = ImageLoader.getInstance().getCacheFile(pm.audio.filename);

                                if (file != null && file.exists()) {
                                    soundWave.setVisibility(View.VISIBLE);
                                    audioLengthText.setVisibility(View.GONE);
                                    audioPlayBtn.setVisibility(View.GONE);

                                    // The wave animation replaces the length text and the play
                                    // icon. onPlayStop restores them and clears
                                    // audioPlaybackActive, which the other handlers check before
                                    // they call stop.
                                    AudioPlayer.getInstance().play(
                                            new AudioPlayer.PlaybackListener() {
                                        @Override
                                        public void onPlayStart() {
                                            audioPlaybackActive = true;

                                            soundWave.start();
                                        }

                                        @Override
                                        public void onPlayStop() {
                                            audioPlaybackActive = false;

                                            soundWave.stop();
                                            soundWave.setVisibility(View.GONE);
                                            audioLengthText.setVisibility(View.VISIBLE);
                                            audioPlayBtn.setVisibility(View.VISIBLE);
                                        }
                                    }, file);
                                } else {
                                    MessageUtils.showToast(R.string.v2_story_show_audio_loading);
                                }
                            }
                        }
                    });

                    showInfo = true;
                } else {
                    audioPlayView.setVisibility(View.GONE);
                }

                // Each place and tag button gets wrap-content width and a fixed 25 dp height. The
                // layout is emptied first because this panel is refilled for every photo shown.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        DeviceUtils.dpToPx(25));

                tagLayout.removeAllViews();

                if (pm.poi != null) {
                    FeedsButton fb = new FeedsButton(this);
                    fb.setPoi(pm.poi);
                    tagLayout.addView(fb, lp);
                    tagLayout.invalidate();

                    showInfo = true;
                }

                if (pm.tags != null
                        && pm.tags.size() > 0) {
                    for (Tag tag : pm.tags) {
                        FeedsButton fb = new FeedsButton(this);
                        fb.setTag(tag);
                        tagLayout.addView(fb, lp);
                    }

                    tagLayout.invalidate();

                    showInfo = true;
                }

                if (showInfo) {
                    infoView.setVisibility(View.VISIBLE);
                } else {
                    infoView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Requests one page of up to 20 photos in either direction and merges it into the story; calls
     * made while a request is in flight are dropped. A next request pages after the last loaded
     * photo, or around photoId before any story exists, and a previous request pages before the
     * first loaded photo. With no anchor at all it fetches the story itself by storyId.
     */
    private void loadMorePhotos(final boolean next) {
        if (!loadingMore) {
            int lastId = -1;
            int firstId = -1;
            int id = -1;

            if (next) {
                if (SlideShowManager.getInstance().getStory() != null
                        && SlideShowManager.getInstance().getStory().photos != null) {
                    int size = SlideShowManager.getInstance().getStory().photos.size();

                    if (size > 0) {
                        Photo pm = SlideShowManager.getInstance().getStory().photos.get(size - 1);

                        lastId = pm.photoId;
                    }
                } else if (photoId > 0){
                    id = photoId;
                }
            } else {
                // The previous direction reads the first photo directly, so it may run only after
                // a story with photos is loaded. Callers check isFirstPage, which stays true until
                // a response says otherwise.
                firstId = SlideShowManager.getInstance().getStory().photos.get(0).photoId;
            }

            RequestParams params = new RequestParams();

            if (lastId > 0) {
                params.add("after_activity_id", lastId);
            } else if (firstId > 0) {
                params.add("before_activity_id", firstId);
            } else if (id > 0) {
                params.add("activity_id", id);
            }

            params.add("activity_limit", 20);

            ResponseHandler handler = new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, String content) {
                    // Cleared first so that the paging checks below and in later callbacks can
                    // start another request.
                    loadingMore = false;

                    showLoading(false, "");

                    try {
                        JSONObject data = JsonHelper.parseObject(content);

                        // Both flags are taken from every response, whichever direction was
                        // requested.
                        isLastPage = JsonHelper.getInt(data, "is_last_page") == 1;
                        isFirstPage = JsonHelper.getInt(data, "is_first_page") == 1;

                        Story story = Story.fromJson(JsonHelper.getObject(data, "data"));

                        if (story != null) {
                            // The music held back in onCreate starts with the first story, but
                            // only in slideshow mode.
                            if (firstLoad && isSlideShowMode) {
                                SlideShowManager.getInstance().getAudioPlayer().play();
                            }

                            firstLoad = false;

                            int itemIndex = JsonHelper.getInt(data, "item_index");
                            int itemId = story.photos.get(0).photoId;

                            // This is the photo to stay on after the merge. On the first load it
                            // is photoId; after a page, the photo shown before the merge, or the
                            // old last or first photo when the current item has none. The view
                            // does not jump when the list grows.
                            int currentPhotoId = photoId;

                            // The first response becomes the story, and later ones append or
                            // prepend their photos to it.
                            if (SlideShowManager.getInstance().getStory() == null) {
                                SlideShowManager.getInstance().setStory(story);
                            } else {
                                SlideItem current = SlideShowManager.getInstance().getCurrent();

                                if (next) {
                                    int total = SlideShowManager.getInstance().getStory().photos.size();
                                    currentPhotoId = SlideShowManager.getInstance().getStory().photos.get(total - 1).photoId;

                                    SlideShowManager.getInstance().getStory().addPhotos(story.photos);
                                } else {
                                    currentPhotoId = SlideShowManager.getInstance().getStory().photos.get(0).photoId;

                                    SlideShowManager.getInstance().getStory().insertPhotos(0, story.photos);
                                }

                                if (current != null && current.getPhoto() != null) {
                                    currentPhotoId = current.getPhoto().photoId;
                                }
                            }

                            // Renumbers every loaded photo so that the first photo of this
                            // response gets item_index and the others count up and down from it in
                            // list order.
                            int pindex = 0;

                            for (int i = 0, size = SlideShowManager.getInstance().getStory().photos.size();
                                    i < size; i++) {
                                if (SlideShowManager.getInstance().getStory().photos.get(i).photoId == itemId) {
                                    pindex = i;
                                    break;
                                }
                            }

                            // For a previous page, 20 photos loaded at 20..39 receive 20 more with
                            // item_index 0, inserted at 0; the first new photo sits at pindex 0,
                            // startIndex is 0, and the list runs 0..39. For a next page, 20 photos
                            // at 0..19 receive 20 with item_index 20, pindex is 20, startIndex is
                            // 0, and the indexes run 0..39.
                            int startIndex = itemIndex - pindex;

                            for (int i = 0, size = SlideShowManager.getInstance().getStory().photos.size(); i < size; i++) {
                                SlideShowManager.getInstance().getStory().photos.get(i).index = startIndex;

                                startIndex++;
                            }

                            // Order matters. The items are rebuilt before preloading and before
                            // the adapter gets them, and the current index is restored by photo id
                            // because prepending shifts every position.
                            refreshPhotoData();
                            preloadImages();

                            photoAdapter.setImages(SlideShowManager.getInstance().getItems());
                            photoAdapter.notifyDataSetChanged();

                            int index = SlideShowManager.getInstance().indexOfPhoto(currentPhotoId);

                            SlideShowManager.getInstance().setCurrentIndex(index);

                            // In slideshow mode the frame is redrawn, which also continues a
                            // slideshow that was waiting at the end for this page.
                            if (isSlideShowMode) {
                                StoryShowActivity.this.handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
                            } else {
                                photoPager.setCurrentItem(SlideShowManager.getInstance().getCurrentIndex());
                                bindPhoto(SlideShowManager.getInstance().getCurrent());
                            }
                        } else {
                            // A missing story ends the screen only when nothing was loaded before;
                            // a failed later page leaves the loaded photos in place, and the catch
                            // and onError below follow the same rule.
                            if (SlideShowManager.getInstance().getStory() == null) {
                                MessageUtils.showToast(data.optString("message"));
                                finish();
                            }
                        }
                    } catch (Exception e1) {
                        Log.d(TAG, e1.toString(), e1);

                        if (SlideShowManager.getInstance().getStory() == null) {
                            finish();
                        }
                    }
                }

                @Override
                public void onError(int statusCode) {
                    super.onError(statusCode);

                    showLoading(false, "");

                    loadingMore = false;

                    if (SlideShowManager.getInstance().getStory() == null) {
                        finish();
                    }
                }
            };

            loadingMore = true;

            // With no anchor, the MomentShow request carries storyId as its extra argument;
            // anchored requests go to MomentActivityShow with none.
            if (lastId == -1 && firstId == -1 && id == -1) {
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentShow,
                        params, handler, ApiRequestTask.CachePolicy.ForceRefresh,
                        this, storyId);
            } else {
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.MomentActivityShow,
                        params, handler, ApiRequestTask.CachePolicy.ForceRefresh,
                        this, new Object[0]);
            }
        }
    }

    /**
     * Lists the user's linked share targets plus the WX entries and routes the choice. vendorList
     * is comma separated: a saved list k1 with both WX entries becomes k1,weixin,timeline, which
     * gives three titles in the same order as vendors, so which indexes both arrays. An empty list
     * shows a toast instead.
     */
    private void showShareDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String vendorList = SessionStore.getUserVendor();

        if (wxApi.a()) {
            if (!TextUtils.isEmpty(vendorList)) {
                vendorList += ",";
            }

            // timeline is offered only when the installed app reports an API level at least this
            // constant; otherwise only weixin is added.
            if (wxApi.getWXAppSupportAPI() >= 553779201) {
                vendorList += "weixin,timeline";
            } else {
                vendorList += "weixin";
            }
        }

        if (TextUtils.isEmpty(vendorList)) {
            MessageUtils.showToast(getString(R.string.no_sns_message));
        } else {
            final String[] vendors = vendorList.split(",");
            String[] titles = new String[vendors.length];

            for (int i = 0; i < vendors.length; i++) {
                titles[i] = SyncSiteMap.getSiteName(vendors[i]);
            }

            builder.setTitle(getString(R.string.share_to_sns));
            builder.setItems(titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String v = vendors[which];

                    if (v.equals("weixin")) {
                        shareToWeixin(false);
                    } else if (v.equals("timeline")) {
                        shareToWeixin(true);
                    } else {
                        // Any other target is mapped to its site index and passed to
                        // openShareInput.
                        int vendor = SyncSiteMap.getSiteIndex(v);
                        openShareInput(vendor);
                    }
                }
            });

            builder.create().show();
        }
    }

    /**
     * Builds the app's moment-show URI with activity_id set to photoId and id set to the story id.
     * It becomes the payload of the WX app message, and onCreate reads its id parameter when
     * launched from a URI.
     */
    private String buildMomentUrl(int photoId) {
        String s1 = "activity_id=" + photoId;
        String s2 = "&id=" + SlideShowManager.getInstance().getStory().storyId;

        return "vida://moment-show?" + s1 + s2;
    }

    /**
     * Sends the last loaded photo, read from the image cache, as the message thumbnail; when it is
     * not cached yet, only a toast appears. The title is the story name, or the owner's name when
     * the story is unnamed. The description is the photo's description followed by the formatted
     * item count.
     */
    private void shareToWeixin(boolean isTimeLine) {
        int size = SlideShowManager.getInstance().getStory().photos.size();

        if (size > 0) {
            Photo photo = SlideShowManager.getInstance().getStory().photos.get(size - 1);

            // just send last photo
            Bitmap bmp = BitmapUtil.decodeFile(
                    ImageLoader.getInstance().getCacheFile(photo.picture.largeUrl));
            if (bmp == null) {
                MessageUtils.showToast(getString(R.string.waiting_for_downloaded));
            } else {
                // createScaledBitmap can return the source itself when no scaling is needed, so
                // the original is recycled only when a new bitmap was made.
                Bitmap thumb = Bitmap.createScaledBitmap(bmp, 150, 150, true);

                if (bmp != thumb) {
                    bmp.recycle();
                }

                WXMediaMessage msg = new WXMediaMessage();
                SendMessageToWX.Req req = new SendMessageToWX.Req();

                if (TextUtils.isEmpty(SlideShowManager.getInstance().getStory().name)) {
                    msg.title = SlideShowManager.getInstance().getStory().user.name;
                } else {
                    msg.title = SlideShowManager.getInstance().getStory().name;
                }

                String countStr = String.format(getString(R.string.total_count),
                        SlideShowManager.getInstance().getStory().itemsCount);

                if (!TextUtils.isEmpty(photo.description)) {
                    countStr = photo.description + countStr;
                }

                msg.description = countStr;
                msg.setThumbImage(thumb);

                req.message = msg;

                // Timeline posts link a web page for the story, while chat messages carry the
                // payload from buildMomentUrl. Each transaction id appends the current time so
                // that requests differ.
                if (isTimeLine) {
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = "http://app.example/moments/" + SlideShowManager.getInstance().getStory().storyId;

                    msg.mediaObject = webpage;
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.scene = 1;
                } else {
                    WXAppExtendObject appData = new WXAppExtendObject();
                    appData.extInfo = this.buildMomentUrl(photo.photoId);
                    msg.mediaObject = appData;
                    req.transaction = "appdata" + System.currentTimeMillis();
                    req.scene = 0;
                }

                wxApi.sendReq(req);
            }
        }
    }

    /**
     * Prefills the share text for the user to edit in InputActivity, and the result returns under
     * request code 102. A named story appears as #name#; an unnamed one leaves the name slot
     * empty.
     */
    private void openShareInput(int vendor) {
        String name = SlideShowManager.getInstance().getStory().name;

        if (!TextUtils.isEmpty(name)) {
            name = "#" + name + "#";
        }

        String content = String.format(getString(R.string.share_format),
                name,
                SlideShowManager.getInstance().getStory().url, SlideShowManager.getInstance().getStory().user.name);

        Intent intent = new Intent(this, InputActivity.class);
        intent.putExtra("input_id", vendor);
        intent.putExtra("input_hint", content);

        startActivityForResult(intent, 102);
        overridePendingTransition(R.anim.v2_push_up, R.anim.hold);
    }

    /**
     * Handles the MomentShare reply. Success closes the progress shown in onActivityResult and
     * shows the server message, and an error only closes the progress.
     */
    private ResponseHandler shareCallback = new ResponseHandler() {
        @Override
        public void onSuccess(int statusCode, final String content) {
            MessageUtils.dismissProgress();

            JSONObject json = JsonHelper.parseObject(content);

            MessageUtils.showToast(JsonHelper.getMessage(json));
        }

        @Override
        public void onError(int statusCode) {
            MessageUtils.dismissProgress();
        }
    };

    /**
     * Pauses or plays only the slideshow voice note player; setPlaybackPaused handles the
     * background music.
     */
    private void setSlideShowPaused(boolean paused) {
        if (paused) {
            audioPlayer.pause();
        } else {
            audioPlayer.play();
        }
    }

    /**
     * Sets the slideshow's paused state and applies it to both sound sources. The voice note
     * follows it only while one is playing. Pausing always pauses the music, but resuming starts
     * music only if musicOn and no voice note is playing, so it does not start over a voice note;
     * the voice note's completion listener restarts the music later.
     */
    private void setPlaybackPaused(boolean paused) {
        SlideShowManager.getInstance().setPaused(paused);

        if (SlideShowManager.getInstance().isAudioPlaying()) {
            setSlideShowPaused(paused);
        }

        if (paused) {
            SlideShowManager.getInstance().getAudioPlayer().pause();
        } else {
            if (musicOn) {
                if (!SlideShowManager.getInstance().isAudioPlaying()) {
                    SlideShowManager.getInstance().getAudioPlayer().play();
                }
            }
        }
    }

    /**
     * Called from preload callbacks once a file is in the cache. The file goes to
     * SlideShowManager, and if the slideshow waits on exactly this URL as its picture or its
     * media, the frame is redrawn and the wait cleared. A picture URL match is checked first.
     * Downloads that nothing waits for, or that finish in pager mode, only register the file.
     */
    private synchronized void onPhotoDownloaded(String url, File file) {
        if (file.exists()) {
            SlideShowManager.getInstance().onPhotoLoaded(url, file);

            if (isSlideShowMode) {
                if (pendingPhotoUrl.equals(url)) {
                    handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
                    pendingPhotoUrl = "";
                } else if (pendingMediaUrl.equals(url)) {
                    handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
                    pendingMediaUrl = "";
                }
            }
        }
    }

    /**
     * Starts cache downloads for the URLs that SlideShowManager lists after each page merge.
     * Completions go through onPhotoDownloaded, and failures are ignored.
     */
    private void preloadImages() {
        ArrayList<String> urls = SlideShowManager.getInstance().getPreloadUrls();

        for (String url : urls) {
            ImageLoader.getInstance().preload(url, new ImageListener() {
                @Override
                public void onLoadingStarted() {

                }

                @Override
                public void onLoadingComplete(String url, Bitmap bitmap) {
                    File file = ImageLoader.getInstance().getCacheFile(url);

                    onPhotoDownloaded(url, file);
                }

                @Override
                public void onLoadingFailed() {

                }
            });
        }
    }

    /**
     * Sends a LikeAdd request and leaves the reply unused, since the UI was already updated;
     * errors go to the base ResponseHandler.onError.
     */
    private void addLike(int photoId, final String type) {
        RequestParams params = new RequestParams();
        params.add("type", type);
        params.add("type_id", photoId);

        RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.LikeAdd, params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {

            }

            @Override
            public void onError(int statusCode) {
                super.onError(statusCode);
            }
        }, ApiRequestTask.CachePolicy.ForceRefresh, StoryShowActivity.this, new Object[0]);
    }

    /**
     * Deletes one photo on the server, then updates the loaded story in place and moves the pager
     * to nextId. A voice note playing in the pager is stopped first.
     */
    private void removePhoto(final int photoId, final int nextId) {
        if (audioPlaybackActive) {
            AudioPlayer.getInstance().stop();
        }

        RequestParams params = new RequestParams();
        params.add("ids", photoId);

        showLoading(true, getString(R.string.v2_story_show_remove_ing));

        RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.ActivityRemove, params,
                new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                showLoading(false, "");

                // Keeps the removed photo's story-wide index for the renumbering below.
                int removeItemIndex = 0;

                for (int i = 0, size = SlideShowManager.getInstance().getStory().photos.size(); i < size; i++) {
                    Photo pm = SlideShowManager.getInstance().getStory().photos.get(i);

                    if (pm.photoId == photoId) {
                        removeItemIndex = pm.index;
                        SlideShowManager.getInstance().getStory().photos.remove(i);
                        break;
                    }
                }

                // An empty photo list ends the screen.
                if (SlideShowManager.getInstance().getStory().photos.size() == 0) {
                    finish();
                } else {
                    int totalCount = SlideShowManager.getInstance().getStory().itemsCount;
                    SlideShowManager.getInstance().getStory().itemsCount = totalCount - 1;

                    // Indexes stay consecutive from the smaller of the new first index and the
                    // removed index. With 10, 11, 12 loaded, removing 10 leaves 11, 12, which
                    // restart from 10 as 10, 11; removing 12 leaves 10, 11 unchanged.
                    int startIndex = SlideShowManager.getInstance().getStory().photos.get(0).index;

                    if (startIndex > removeItemIndex) {
                        startIndex = removeItemIndex;
                    }

                    for (int i = 0, size = SlideShowManager.getInstance().getStory().photos.size();
                            i < size; i++) {
                        SlideShowManager.getInstance().getStory().photos.get(i).index = startIndex + i;
                    }

                    refreshPhotoData();

                    photoAdapter.setImages(SlideShowManager.getInstance().getItems());
                    photoAdapter.notifyDataSetChanged();

                    // nextId is looked up among the rebuilt items, and when nothing matches, the
                    // index stays 0.
                    int index = 0;

                    for (int i = 0, size = SlideShowManager.getInstance().getItems().size(); i < size; i++) {
                        SlideItem item = SlideShowManager.getInstance().getItems().get(i);

                        if (item.getPhoto() != null) {
                            if (item.getPhoto().photoId == nextId) {
                                index = i;
                            }
                        }
                    }

                    photoPager.setCurrentItem(index);
                    SlideShowManager.getInstance().setCurrentIndex(index);
                    bindPhoto(SlideShowManager.getInstance().getCurrent());

                    // Three or fewer photos left triggers a fetch, earlier pages first, so that
                    // the pager is not left nearly empty.
                    if (SlideShowManager.getInstance().getStory().photos.size() <= 3) {
                        if (!isFirstPage) {
                            loadMorePhotos(false);
                        } else if (!isLastPage) {
                            loadMorePhotos(true);
                        }
                    }

                    if (index == 0
                            || index == (SlideShowManager.getInstance().getItems().size() - 1)) {
                        if (loadingMore) {
                            showLoading(true, getString(R.string.v2_story_show_loading));
                        }
                    }
                }
            }

            @Override
            public void onError(int statusCode) {
                showLoading(false, "");

                super.onError(statusCode);
            }
        }, ApiRequestTask.CachePolicy.ForceRefresh, StoryShowActivity.this, new Object[0]);
    }

    /**
     * Handles slideshow messages on the main thread. Returning false lets the Handler's own
     * handleMessage run as well, and that method does nothing on a plain Handler.
     */
    private class PlaybackHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case StoryShowActivity.MSG_UPDATE_FRAME:
                    advanceSlide();
                    break;
                case StoryShowActivity.MSG_TOGGLE_CHROME:
                    toggleChrome();
                    break;
                case StoryShowActivity.MSG_SHOW_MEDIA:
                    // Opens the media fragment with the current item's activity type and media
                    // URL.
                    SlideItem videoItem = SlideShowManager.getInstance().getCurrent();
                    showMediaFragment(videoItem.getPhoto().activityType, videoItem.getMediaUrl());
                    break;
                case StoryShowActivity.MSG_FADE_IN_INFO:
                    // msg.obj carries the overlay's bottom margin as an Integer, and a message
                    // without one is ignored.
                    Object margin = msg.obj;
                    if (margin != null) {
                        int bottomMargin = ((Integer) margin).intValue();
                        setPhotoOverlay(true, bottomMargin);
                    }
                    break;
                case StoryShowActivity.MSG_FADE_OUT_INFO:
                    setPhotoOverlay(false, 0);
                    break;
            }

            return false;
        }

        /**
         * Draws the current item; it moves the index itself only when the current item is null.
         * Nothing happens while paused. Each call first clears the previous frame's overlay,
         * spinner, voice note view and any video, resumes music if musicOn and picks a new
         * background color. It then either handles the end of the list or dispatches on the item
         * type.
         */
        private void advanceSlide() {
            if (!SlideShowManager.getInstance().isPaused()) {
                setPhotoOverlay(false, 0);

                showLoading(false, "");

                slidePhotoView.setAudioVisible(false, 0, 0);

                if (SlideShowManager.getInstance().isVideoPlaying()) {
                    videoView.stopPlayback();
                    videoView.setZOrderMediaOverlay(false);

                    SlideShowManager.getInstance().setVideoPlaying(false);
                }

                if (musicOn) {
                    SlideShowManager.getInstance().getAudioPlayer().play();
                }

                int color = SlideShowManager.getInstance().pickBgColor();
                Drawable colorDrawable = new ColorDrawable(color);
                getWindow().setBackgroundDrawable(colorDrawable);

                // At the end with a page still loading, the slideshow waits behind the spinner,
                // and loadMorePhotos redraws when the page arrives. Otherwise the slideshow ends:
                // the pager shows the item before the end position, and StoryDetailActivity opens
                // with slide_show_end.
                if (SlideShowManager.getInstance().isAtEnd()) {
                    if (loadingMore) {
                        showLoading(true, getString(R.string.v2_story_show_loading));
                    } else {
                        // slide show end
                        setSlideShowMode(false);

                        int index = SlideShowManager.getInstance().getCurrentIndex();
                        SlideShowManager.getInstance().setCurrentIndex(index - 1);

                        photoPager.setCurrentItem(SlideShowManager.getInstance().getCurrentIndex());
                        bindPhoto(SlideShowManager.getInstance().getCurrent());

                        Intent intent = new Intent(StoryShowActivity.this,
                                StoryDetailActivity.class);
                        intent.putExtra("is_first_page", isFirstPage);
                        intent.putExtra("is_last_page", isLastPage);
                        intent.putExtra("slide_show_end", true);

                        startActivityForResult(intent, 100);
                    }
                } else {
                    int index = SlideShowManager.getInstance().getCurrentIndex();
                    int total = SlideShowManager.getInstance().getItems().size();

                    // Unlike the pager's range check, this fires only at exactly three items from
                    // the end.
                    if (index == total - 3
                            && !isLastPage) {
                        loadMorePhotos(true);
                    }

                    SlideItem currentPhoto = SlideShowManager.getInstance().getCurrent();

                    // A missing item is skipped by advancing and redrawing.
                    if (currentPhoto == null) {
                        SlideShowManager.getInstance().nextItem();

                        handler.sendEmptyMessage(StoryShowActivity.MSG_UPDATE_FRAME);
                    } else {
                        // Type 1 shows the control state, type 2 a picture with an optional voice
                        // note and type 3 a video; any other type draws nothing.
                        switch (currentPhoto.getType()) {
                            case 1:
                                showImagePhoto();
                                break;
                            case 2:
                                showSlidePhoto(currentPhoto);
                                break;
                            case 3:
                                showVideoPhoto(currentPhoto);
                        }
                    }
                }
            }
        }

        private void showImagePhoto() {
            slidePhotoView.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);

            StateMachine.getInstance().switchState(StateMachine.SHOW_CONTROL);
        }

        /**
         * Needs the picture bitmap, and with a media URL also the cached voice note file.
         * Whichever is missing first is preloaded behind the spinner and its URL is stored as
         * pending; onPhotoDownloaded redraws on arrival, and the next call checks the remaining
         * file. With everything at hand the picture shows and, for a voice note, the player
         * starts.
         */
        private void showSlidePhoto(SlideItem item) {
            Bitmap bitmap = SlideShowManager.getInstance().getBitmap(item.getPictureUrl());

            if (!TextUtils.isEmpty(item.getMediaUrl())) {
                File mediaFile = ImageLoader.getInstance().getCacheFile(item.getMediaUrl());

                if (bitmap == null) {
                    showLoading(true, getString(R.string.v2_story_show_loading));

                    pendingPhotoUrl = item.getPictureUrl();

                    ImageLoader.getInstance().preload(item.getPictureUrl(), new ImageListener() {
                        @Override
                        public void onLoadingStarted() {

                        }

                        @Override
                        public void onLoadingComplete(String url, Bitmap bitmap) {
                            File file = ImageLoader.getInstance().getCacheFile(url);

                            onPhotoDownloaded(url, file);
                        }

                        @Override
                        public void onLoadingFailed() {

                        }
                    });
                } else if (!mediaFile.exists()) {
                    showLoading(true, getString(R.string.v2_story_show_loading));

                    pendingMediaUrl = item.getMediaUrl();

                    ImageLoader.getInstance().preload(item.getMediaUrl(), new ImageListener() {
                        @Override
                        public void onLoadingStarted() {

                        }

                        @Override
                        public void onLoadingComplete(String url, Bitmap bitmap) {
                            File file = ImageLoader.getInstance().getCacheFile(url);

                            onPhotoDownloaded(url, file);
                        }

                        @Override
                        public void onLoadingFailed() {

                        }
                    });
                } else {
                    slidePhotoView.setVisibility(View.VISIBLE);
                    videoView.setVisibility(View.GONE);

                    StateMachine.getInstance().switchState(StateMachine.SHOW_PROGRESSBAR);

                    int offSet = DeviceUtils.dpToPx(25);

                    // At density 1.5 the offset is a fixed 25 instead of dpToPx(25).
                    if (DeviceUtils.density == 1.5f) {
                        offSet = 25;
                    }

                    // The voice note view is centred on the picture and then lifted by half of its
                    // 60 dp height, clamped at 0. With a view height of 1255, offSet 50 and an
                    // image height of 705, the result is (1255 - 50 - 705) / 2 = 250; if
                    // dpToPx(60) returns 120, the margin becomes 250 - 60 = 190.
                    int topMargin = (SlideShowManager.getInstance().getViewHeight()
                            - offSet
                            - item.getImageHeight()) / 2;
                    int audioViewHalfHeight = DeviceUtils.dpToPx(60) / 2;

                    topMargin = topMargin - audioViewHalfHeight;

                    if (topMargin < 0) {
                        topMargin = 0;
                    }

                    slidePhotoView.setAudioVisible(true,
                            topMargin, SlideShowManager.getInstance().getBgColor());

                    // setAudioPlaying(true) marks the voice note for setPlaybackPaused and
                    // scheduleVolumeChange. The completion listener clears it and hands playback
                    // back to the music if musicOn.
                    SlideShowManager.getInstance().setAudioPlaying(true);

                    audioPlayer.loadFile(mediaFile, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            SlideShowManager.getInstance().setAudioPlaying(false);

                            if (musicOn) {
                                SlideShowManager.getInstance().getAudioPlayer().play();
                            }
                        }
                    });

                    // Music pauses for the voice note, which plays at system volume. If the
                    // slideshow is already paused, the voice note is paused at once so that the
                    // state and the sound agree.
                    SlideShowManager.getInstance().getAudioPlayer().pause();

                    audioPlayer.playAtSystemVolume();

                    if (SlideShowManager.getInstance().isPaused()) {
                        audioPlayer.pause();
                    }

                    scheduleVolumeChange();
                }
            } else if (bitmap == null) {
                showLoading(true, getString(R.string.v2_story_show_loading));

                pendingPhotoUrl = item.getPictureUrl();

                ImageLoader.getInstance().preload(item.getPictureUrl(), new ImageListener() {
                    @Override
                    public void onLoadingStarted() {

                    }

                    @Override
                    public void onLoadingComplete(String url, Bitmap bitmap) {
                        File file = ImageLoader.getInstance().getCacheFile(url);

                        onPhotoDownloaded(url, file);
                    }

                    @Override
                    public void onLoadingFailed() {

                    }
                });
            } else {
                slidePhotoView.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                StateMachine.getInstance().switchState(StateMachine.SHOW_PROGRESSBAR);
            }
        }

        /**
         * Plays the cached video in the video view with the music paused, or preloads the video
         * behind the spinner and waits for onPhotoDownloaded to redraw.
         */
        private void showVideoPhoto(SlideItem item) {
            File video = ImageLoader.getInstance().getCacheFile(item.getMediaUrl());

            if (video.exists()) {
                SlideShowManager.getInstance().getAudioPlayer().pause();

                slidePhotoView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);

                playVideo(video);
            } else {
                showLoading(true, getString(R.string.v2_story_show_loading));

                pendingMediaUrl = item.getMediaUrl();

                ImageLoader.getInstance().preload(item.getMediaUrl(), new ImageListener() {
                    @Override
                    public void onLoadingStarted() {

                    }

                    @Override
                    public void onLoadingComplete(String url, Bitmap bitmap) {
                        File file = ImageLoader.getInstance().getCacheFile(url);
                        onPhotoDownloaded(url, file);
                    }

                    @Override
                    public void onLoadingFailed() {

                    }
                });
            }
        }

        /**
         * Only sets the path: the prepared listener from setupListeners starts playback, and the
         * completion listener moves on. setVideoPlaying(true) lets advanceSlide and onPause stop
         * the video later, and the view draws as a media overlay while it plays.
         */
        private void playVideo(File video) {
            SlideShowManager.getInstance().setVideoPlaying(true);

            MediaController mc = new MediaController(StoryShowActivity.this);
            videoView.setMediaController(mc);
            videoView.setZOrderMediaOverlay(true);
            videoView.setVideoPath(video.getAbsolutePath());
            videoView.requestFocus();
        }

        /**
         * Passes a random level from volumeLevels to slidePhotoView and reposts itself on the
         * handler after 100 ms. The loop ends by itself once the voice note stops or the slideshow
         * is paused; showSlidePhoto starts it.
         */
        private void scheduleVolumeChange() {
            Random random = new Random();
            int volume = volumeLevels[random.nextInt(volumeLevels.length)];

            slidePhotoView.setAudioVolume(volume);

            if (SlideShowManager.getInstance().isAudioPlaying() && !SlideShowManager.getInstance().isPaused()) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scheduleVolumeChange();
                    }
                }, 100L);
            }
        }

        /**
         * Shows the current photo's info on the slideshow view above the given bottom margin, or
         * hides that info.
         */
        private void setPhotoOverlay(boolean enable, int bottomMargin) {
            if (enable) {
                SlideItem photo = SlideShowManager.getInstance().getCurrent();
                if (photo != null) {
                    slidePhotoView.bindPhoto(photo.getPhoto(), bottomMargin);
                }
            } else {
                slidePhotoView.hideInfoViews();
            }
        }
    }

    /**
     * Adds the fragment on first use and reattaches it afterwards, setting the new source each
     * time. hideMediaFragment detaches it, and onBackPressed checks for that detached state.
     */
    public void showMediaFragment(int activityType, String url) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (mediaFragment == null) {
            mediaFragment = new StoryDetailFragment();
            mediaFragment.setSource(activityType, url);

            ft.add(R.id.v2_story_show_root, mediaFragment).commit();
        } else {
            mediaFragment.setSource(activityType, url);
            ft.attach(mediaFragment).commit();
        }
    }

    public void hideMediaFragment() {
        if (mediaFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(mediaFragment).commit();
        }
    }

    /**
     * Uses the same add-then-attach pattern for editing, with the photo set each time; updatePhoto
     * hides the fragment before it applies the returned photo.
     */
    private void showEditFragment(SlideItem photo) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (editFragment == null) {
            editFragment = new StoryEditFragment();
            editFragment.setPhoto(photo);

            ft.add(R.id.v2_story_show_root, editFragment).commit();
        } else {
            editFragment.setPhoto(photo);
            ft.attach(editFragment).commit();
        }
    }

    public void hideEditFragment() {
        if (editFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.detach(editFragment).commit();
        }
    }

    /**
     * Takes an edited photo, closes the editor and starts caching its voice note so that the pager
     * can play it. It replaces the matching photo in the story and sets the photo on the current
     * item before rebinding. It expects the current item to be the edited photo, because that item
     * receives it.
     */
    public void updatePhoto(Photo photo) {
        hideEditFragment();

        if (photo.audio != null
                && !TextUtils.isEmpty(photo.audio.filename))  {
            ImageLoader.getInstance().load(photo.audio.filename);
        }

        for (int i = 0, size = SlideShowManager.getInstance().getStory().photos.size(); i < size; i++) {
            if (photo.photoId == SlideShowManager.getInstance().getStory().photos.get(i).photoId) {
                SlideShowManager.getInstance().getStory().photos.set(i, photo);
                break;
            }
        }

        int index = SlideShowManager.getInstance().getCurrentIndex();
        SlideItem item = SlideShowManager.getInstance().getCurrent();

        item.setPhoto(photo);

        SlideShowManager.getInstance().setItem(index, item);

        bindPhoto(item);
    }

    /**
     * Returns a new, uncommitted transaction that already removes the fragment with this tag if
     * one exists; the caller commits it.
     */
    public android.support.v4.app.FragmentTransaction removeFragmentTransaction(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);

        if (prev != null) {
            ft.remove(prev);
        }

        return ft;
    }

    /**
     * Dismisses the dialog fragment found under the tag, and does nothing when there is none. The
     * fragment under the tag must be a DialogFragment or the cast throws.
     */
    public void dismissDialogByTag(String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);

        if (prev != null) {
            prev.dismiss();
            ft.remove(prev);
        }
    }
}
