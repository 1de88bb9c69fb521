/*
 * Process-wide slideshow state. One lazily created instance holds the ordered slide list, a cursor
 * into it, the bitmaps decoded for photo slides, the URLs still to fetch, playback flags and the
 * view size. A caller fills the list with addStoryItem and addPhotoItems, then feeds each finished
 * file to onPhotoLoaded, which caches a bitmap sized to the view. The player steps with nextItem
 * until isAtEnd. Events reach the UI through the Handler given to setHandler. reset clears
 * everything except the handler, view size, audio player and background colour.
 */
package com.callarel.vida.view.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.callarel.util.BitmapUtil;
import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.VidaApp;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Story;
import com.callarel.vida.view.slideshow.core.AudioPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class SlideShowManager {

    private static SlideShowManager instance;
    private Handler handler;

    /**
     * Keyed by picture URL. Holds bitmaps already cropped and scaled to their slide's image size.
     */
    private HashMap<String, Bitmap> bitmapCache;
    private ArrayList<SlideItem> items;
    private ArrayList<String> preloadUrls;
    /**
     * nextItem never moves it past items.size(). A value equal to the size means the last slide
     * has been passed.
     */
    private int currentIndex = 0;

    private boolean paused = false;
    private boolean playing = false;
    private boolean audioPlaying = false;
    private boolean videoPlaying = false;

    private Bitmap avatarBitmap;
    private Story currentStory;
    private AudioPlayer audioPlayer;
    private int viewWidth;
    private int viewHeight;
    private int bgColor = Color.BLACK;

    private AudioManager audioManager;

    private SlideShowManager() {
        bitmapCache = new HashMap<String, Bitmap>();
        items = new ArrayList<SlideItem>();
        preloadUrls = new ArrayList<String>();
        this.audioManager = (AudioManager) VidaApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Synchronized so two threads calling it at once cannot create two instances.
     */
    public synchronized static SlideShowManager getInstance() {
        if (instance == null) {
            instance = new SlideShowManager();
        }
        return instance;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void reset() {
        bitmapCache.clear();
        currentIndex = 0;
        items.clear();
        preloadUrls.clear();
        paused = false;
        playing = false;
        audioPlaying = false;
        videoPlaying = false;
        avatarBitmap = null;
        currentStory = null;
    }

    /**
     * Decodes the file for the first slide whose getPictureUrl equals url, sizes it to the view and
     * caches it under url. setViewSize must come first, because fitToScreen uses the stored size.
     */
    public void onPhotoLoaded(String url, File file) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            if (url.equals(items.get(i).getPictureUrl())) {
                // try to load it into memory cache
                Bitmap bitmap = BitmapUtil.decodeFile(file);
                if (bitmap != null) {
                    // Runs before the crop, whose target size comes from getImageWidth and
                    // getImageHeight on the same slide.
                    items.get(i).fitToScreen(bitmap, viewWidth, viewHeight);
                    Bitmap scaleBitmap;
                    try {
                        scaleBitmap = BitmapUtil.cropAndScale(bitmap, items.get(i).getImageWidth(), items.get(i).getImageHeight());
                        // cropAndScale may return the same bitmap. The source is recycled only
                        // when a new bitmap was made, so the cached bitmap is never a recycled
                        // one.
                        if (bitmap != scaleBitmap) {
                            bitmap.recycle();
                        }
                        bitmapCache.put(url, scaleBitmap);
                        return;
                    } catch (OutOfMemoryError e) {
                        bitmapCache.clear();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns null until onPhotoLoaded has cached the URL, and again after an out-of-memory clear
     * or a reset.
     */
    public Bitmap getBitmap(String url) {
        return bitmapCache.get(url);
    }

    public SlideItem getCurrent() {
        return getItem(currentIndex);
    }

    public ArrayList<SlideItem> getItems() {
        return items;
    }

    /**
     * Returns null past the end. A negative index passes the size check, throws inside the try and
     * is logged, and then also gives null.
     */
    public SlideItem getItem(int index) {
        if (index < items.size()) {
            try {
                return items.get(index);
            } catch (Exception e) {
                Log.e("SlideShowManager", e.toString(), e);
            }
        }
        return null;
    }

    public void setItem(int index, SlideItem item) {
        items.set(index, item);
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * True once nextItem has stepped past the last slide. An empty list is at its end from the
     * start, with index 0.
     */
    public boolean isAtEnd() {
        return currentIndex == items.size();
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public ArrayList<String> getPreloadUrls() {
        return preloadUrls;
    }

    public void setPaused(boolean isPause) {
        paused = isPause;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPlaying(boolean isPlaying) {
        playing = isPlaying;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setAudioPlaying(boolean isPlaying) {
        audioPlaying = isPlaying;
    }

    public boolean isAudioPlaying() {
        return audioPlaying;
    }

    public void setVideoPlaying(boolean isPlaying) {
        videoPlaying = isPlaying;
    }

    public boolean isVideoPlaying() {
        return videoPlaying;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    public int getMusicVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Clamps at items.size(). With 3 slides, index 2 becomes 3 and further calls keep it at 3.
     */
    public void nextItem() {
        currentIndex++;
        if (currentIndex >= items.size()) {
            currentIndex = items.size();
        }
    }

    /**
     * Without a handler the message is dropped. Null data sends an empty message carrying only the
     * code; otherwise the data travels as the message's obj.
     */
    public void sendMessage(int messageCode, Object data) {
        if (handler != null) {
            if (data != null) {
                handler.sendMessage(handler.obtainMessage(messageCode, data));
            } else {
                handler.sendEmptyMessage(messageCode);
            }
        }
    }

    /**
     * Stores the pick so getBgColor returns the same colour later. Before any pick, getBgColor
     * returns black.
     */
    public int pickBgColor() {
        Random random = new Random();
        int colorId = SlideShowDefaults.BG_COLORS[random.nextInt(SlideShowDefaults.BG_COLORS.length)];
        bgColor = VidaApp.getAppResources().getColor(colorId);
        return bgColor;
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Always decodes the placeholder first, so there is a result even when the url is empty or its
     * cached file fails to decode; a decoded avatar replaces it. Both are squared to 60 dp and
     * made round by makeCircleBitmap.
     */
    private Bitmap buildRoundAvatar(String url) {
        int size = DeviceUtils.dpToPx(60);
        Bitmap defaultAvatar = BitmapFactory.decodeResource(VidaApp.getAppResources(), R.drawable.avatar_placeholder);
        defaultAvatar = BitmapUtil.cropAndScale(defaultAvatar, size, size);
        defaultAvatar = BitmapUtil.makeCircleBitmap(defaultAvatar, 4, Color.WHITE);

        Bitmap bm = defaultAvatar;
        if (!TextUtils.isEmpty(url)) {
            // Reads the file ImageLoader keeps for the url. When decoding gives null, the
            // placeholder stays.
            Bitmap cachedAvatar = BitmapUtil.decodeSampledFile(ImageLoader.getInstance().getCacheFile(url), 0, 0);
            if (cachedAvatar != null) {
                cachedAvatar = BitmapUtil.cropAndScale(cachedAvatar, size, size);
                bm = BitmapUtil.makeCircleBitmap(cachedAvatar, 4, Color.WHITE);
            }
        }

        return bm;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Appends one type 1 slide with the round avatar, title and description. A story without a
     * user keeps the avatarBitmap from an earlier call, or null after a reset.
     */
    public void addStoryItem(Story story) {
        if (story != null) {
            if (story.user != null) {
                avatarBitmap = buildRoundAvatar(story.user.avatarFile);
            }

            SlideItem storySlide = new SlideItem();
            storySlide.setType(1);
            storySlide.setIcon(avatarBitmap);

            // Title example: story name X and user name Y give X—Y. With no story name the title
            // is just Y, and with no user name it is just X.
            StringBuffer title = new StringBuffer(story.name != null ? story.name : "");
            if (story.user != null && !TextUtils.isEmpty(story.user.name)) {
                if (!TextUtils.isEmpty(story.name)) {
                    title.append("—");
                }
                title.append(story.user.name);
            }

            storySlide.setTitle(title.toString());

            if (!TextUtils.isEmpty(story.description)) {
                storySlide.setContent(story.description);
            }
            items.add(storySlide);
        }
    }

    /**
     * Builds one slide per photo: type 2 when activityType is 1, else type 3. A date slide comes
     * before each run of photos with the same day, and preloadUrls is rebuilt from uncached
     * getPictureUrl and getMediaUrl values.
     */
    public void addPhotoItems(Story story) {
        preloadUrls.clear();
        // Slides are appended to whatever items already holds; only preloadUrls starts empty.
        if (story != null && story.photos != null) {
            int size = story.photos.size();
            for (int i = 0; i < size; i++) {
                String photoDate;
                Photo photo = story.photos.get(i);
                photoDate = DateUtils.format(photo.createdAt, "yyyy/MM/dd");

                boolean needNewDate = false;
                // Example: photos dated A, A, B give date A, photo, photo, date B, photo. The
                // first photo always starts a date slide unless its formatted date is empty.
                if (i - 1 < 0) {
                    needNewDate = true;
                } else {
                    Photo lastPhoto = story.photos.get(i - 1);
                    String lastDate = DateUtils.format(lastPhoto.createdAt, "yyyy/MM/dd");
                    if (!lastDate.equals(photoDate)) {
                        needNewDate = true;
                    }
                }

                if (needNewDate && !TextUtils.isEmpty(photoDate)) {
                    SlideItem dateSlide = new SlideItem();
                    dateSlide.setType(1);
                    dateSlide.setIcon(BitmapFactory.decodeResource(VidaApp.getAppResources(), R.drawable.icon_slideshow_date));
                    dateSlide.setTitle(photoDate);
                    items.add(dateSlide);
                }

                SlideItem photoSlide = new SlideItem();
                if (photo.activityType == 1) {
                    photoSlide.setType(2);
                } else {
                    photoSlide.setType(3);
                }
                photoSlide.setPhoto(photo);
                items.add(photoSlide);

                // A URL is queued only when it is not already in bitmapCache, so photos cached
                // during an earlier run are not fetched again.
                if (!TextUtils.isEmpty(photoSlide.getPictureUrl()) && !bitmapCache.containsKey(photoSlide.getPictureUrl())) {
                    preloadUrls.add(photoSlide.getPictureUrl());
                }

                if (!TextUtils.isEmpty(photoSlide.getMediaUrl()) && !bitmapCache.containsKey(photoSlide.getMediaUrl())) {
                    preloadUrls.add(photoSlide.getMediaUrl());
                }
            }
        }
    }

    /**
     * Created lazily on first use and kept across reset.
     */
    public AudioPlayer getAudioPlayer() {
        if (audioPlayer == null) {
            audioPlayer = AudioPlayer.create(VidaApp.getInstance());
        }

        return audioPlayer;
    }

    public String pickMusicPath() {
        Random random = new Random();
        return SlideShowDefaults.MUSIC_FILES[random.nextInt(SlideShowDefaults.MUSIC_FILES.length)];
    }

    public void setStory(Story story) {
        currentStory = story;
    }

    public Story getStory() {
        return currentStory;
    }

    /**
     * Searches only photo slides (types 2 and 3), so getPhoto is never called on a story or date
     * slide. Returns 0 when no slide matches, the same as a match at index 0.
     */
    public int indexOfPhoto(int photoId) {
        int index = 0;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            SlideItem slide = items.get(i);
            if ((slide.getType() == 2 || slide.getType() == 3) && slide.getPhoto().photoId == photoId) {
                index = i;
                break;
            }
        }
        return index;
    }

}
