/*
 * Builds the feed card for one FeedItem: the constructor inflates the preview layout and caches
 * its child views, and bind() fills the name, an info line, a relative time, the like state, the
 * photo rows and the POI and tag children from the item. The POI and tag layouts must already hold
 * at least as many PoiView and TagView children as the item has entries, since bind only fills
 * existing children. Callers reach those layouts through the getters. setCalendar swaps the avatar
 * for a month/day block and needs a bound item. Clicks either open the story screen or run a like
 * animation that then marks the item liked and sends a like request.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.debug.DebugLogger;
import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.StoryShowActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.model.FeedItem;
import com.callarel.vida.v2.model.UserSummary;
import com.callarel.vida.v2.widget.BorderAvatar;
import com.callarel.vida.v2.widget.WrapLayout;

import java.util.Date;

public class AlbumItemView extends FrameLayout implements View.OnClickListener {
    /**
     * The item last passed to bind; while it is null, onClick and setCalendar do nothing.
     */
    private FeedItem album;

    private BorderAvatar avatar;
    private TextView nameView;
    private TextView infoView;
    private TextView durationView;

    private PhotoCombLayout photosLayout;
    private WrapLayout poisLayout;
    private WrapLayout tagsLayout;

    private TextView likeCountView;
    private ImageView likeButton;
    private View calendarView;
    private TextView monthView, dayView;

    private View playView, likeView;

    public AlbumItemView(Context context) {
        this(context, null);
    }

    public AlbumItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Gives 10dp of horizontal padding and 5dp of vertical padding around the card.
        int padding = DeviceUtils.dpToPx(10);
        int paddingTB = DeviceUtils.dpToPx(5);
        setPadding(padding, paddingTB, padding, paddingTB);

        LayoutInflater.from(context).inflate(R.layout.v2_album_preview, this);
        avatar = (BorderAvatar) findViewById(R.id.v2_album_preview_avatar);
        nameView = (TextView) findViewById(R.id.v2_album_preview_name);
        infoView = (TextView) findViewById(R.id.v2_album_preview_info);
        durationView = (TextView) findViewById(R.id.v2_album_preview_duration);

        photosLayout = (PhotoCombLayout) findViewById(R.id.v2_album_preview_photos);

        poisLayout = (WrapLayout) findViewById(R.id.v2_album_preview_pois);
        tagsLayout = (WrapLayout) findViewById(R.id.v2_album_preview_tags);

        likeCountView = (TextView) findViewById(R.id.v2_album_preview_like_count);
        likeButton = (ImageView) findViewById(R.id.v2_album_preview_like_btn);

        calendarView = findViewById(R.id.v2_album_preview_calendar);
        monthView = (TextView) findViewById(R.id.v2_album_preview_month);
        dayView = (TextView) findViewById(R.id.v2_album_preview_day);

        playView = findViewById(R.id.v2_album_preview_play);
        playView.setOnClickListener(this);

        likeView = findViewById(R.id.v2_album_preview_like);
        likeView.setOnClickListener(this);
    }

    public ViewGroup getPhotosView() {
        return photosLayout;
    }

    /**
     * Exposed so callers can add PoiView and TagView children; bind only fills children that
     * already exist.
     */
    public ViewGroup getPoisView() {
        return poisLayout;
    }

    public ViewGroup getTagsView() {
        return tagsLayout;
    }

    /**
     * Needs bind to have set an item with a momentDate. No method in this class shows the avatar
     * again, and bind checks avatar visibility, so later binds skip the avatar and the user name
     * in the info line.
     */
    public void setCalendar() {
        if (album != null && album.momentDate != null) {
            avatar.setVisibility(GONE);
            calendarView.setVisibility(VISIBLE);
            // Month shows in the year.month pattern and day as two digits, so day 7 becomes "07".
            monthView.setText(DateUtils.format(album.momentDate, "yyyy.MM"));
            dayView.setText(DateUtils.format(album.momentDate, "dd"));
        }
    }

    public void bind(FeedItem model) {
        album = model;
        UserSummary avatarUser = null;
        // The first user feeds the avatar only while it is visible; album.users must be non-null.
        if (avatar.getVisibility() == VISIBLE && !album.users.isEmpty()) {
            avatarUser = album.users.get(0);
            avatar.setEntry(avatarUser);
        }

        // An empty or null moment name falls back to the short form of momentDate.
        if (TextUtils.isEmpty(album.momentName)) {
            nameView.setText(DateUtils.formatShortDate(album.momentDate));
        } else {
            nameView.setText(album.momentName);
        }

        StringBuilder sb = new StringBuilder();
        // The user name with " | " is prefixed only when an avatar user exists, then the formatted
        // activity count follows.
        if (avatarUser != null && !TextUtils.isEmpty(avatarUser.userName)) {
            sb.append(avatarUser.userName + " | ");
        }
        sb.append(String.format(getContext().getString(R.string.v2_photo_group_formatter), album.activityCount));
        infoView.setText(sb.toString());

        Date date;
        // The moment date wins over the item date for the relative time.
        if (album.momentDate != null) {
            date = album.momentDate;
        } else {
            date = album.date;
        }
        durationView.setText(DateUtils.timeAgoFromNow(date));

        refreshLikeState();

        photosLayout.setRows(album.rows);

        // Reads child i for POI i; children past the item's count are left as they were.
        for (int i = 0; i < album.pois.size(); i++) {
            PoiView poiView = (PoiView) poisLayout.getChildAt(i);
            poiView.setPoi(album.pois.get(i));
        }

        for (int i = 0; i < album.tags.size(); i++) {
            TagView tagView = (TagView) tagsLayout.getChildAt(i);
            tagView.setTag(album.tags.get(i));
        }
    }

    /**
     * The button's selected state mirrors liked; the count is shown only when it is above zero.
     */
    private void refreshLikeState() {
        if (album != null) {
            likeButton.setSelected(album.liked);
            if (album.likesCount > 0) {
                likeCountView.setVisibility(VISIBLE);
                likeCountView.setText(String.valueOf(album.likesCount));
            } else {
                likeCountView.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (album == null) {
            return;
        }

        switch (v.getId()) {
        case R.id.v2_album_preview_play:
            DebugLogger.trackEventWithParams("StoryShow", "from", "feed");
            Intent intent = new Intent(getContext(), StoryShowActivity.class);
            // The moment id travels under the "story_id" extra.
            intent.putExtra("story_id", album.momentId);
            getContext().startActivity(intent);
            break;
        case R.id.v2_album_preview_like:
            // A user who is not logged in, or a like on an already liked item, ends here with no
            // animation and no request.
            if (!ViewUtil.checkLoggedIn()) {
                return;
            }

            if (album.liked) {
                return;
            }

            // Captures the clicked item, because the view may be rebound to another item before
            // the animation ends.
            final FeedItem liked = album;
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.like_anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    // The update is local and happens before the request, and the request has no
                    // callback, so the result is never applied. For example, likesCount 0 becomes
                    // 1 and the count view appears showing "1". The UI refreshes only if this view
                    // still shows the same item.
                    liked.liked = true;
                    liked.likesCount++;
                    if (album == liked) {
                        refreshLikeState();
                    }

                    RequestParams params = new RequestParams();
                    params.add("type", "moment");
                    params.add("type_id", liked.momentId);
                    RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.LikeAdd, params, null,
                            ApiRequestTask.CachePolicy.Normal, getContext());
                }
            });
            // All state changes wait for onAnimationEnd.
            likeButton.startAnimation(anim);
            break;
        }
    }
}
