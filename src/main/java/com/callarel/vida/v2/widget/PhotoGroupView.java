/*
 * Card for one PhotoGrid. It has a header with avatar, title and info line, a WaterFallLayout of
 * photos, a WrapLayout of POI and tag buttons, a play button and a like control. bind copies the
 * model into the child views and keeps a reference to it, so clicks can report its momentId
 * through the play and like callbacks. Liking plays an animation, and only when the animation ends
 * is the model marked liked, its count raised and the display refreshed. bind fills the buttons
 * already in the tag layout but does not create them.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.auth.ResultCallback;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.model.PhotoGrid;
import com.callarel.vida.v2.model.UserSummary;

public class PhotoGroupView extends FrameLayout implements View.OnClickListener {

	/**
	 * Null until bind runs. onClick reads it, and the like animation updates it in place.
	 */
	private PhotoGrid item;
	
	private BorderAvatar avatarView;
	private TextView nameView;
	private TextView infoView;
	private WaterFallLayout photosLayout;
	private WrapLayout tagsLayout;	
	private View playButton;
	private View likeView;
	private ImageView likeIcon;
	private TextView likeCountView;
	private ResultCallback<Integer> playListener;
	private ResultCallback<Integer> likeListener;
	
	public PhotoGroupView(Context context) {
		this(context, null);
	}
	
	public PhotoGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		
		int hpadding = DeviceUtils.dpToPx(10);
		int vpadding = DeviceUtils.dpToPx(5);		
		setPadding(hpadding, vpadding, hpadding, vpadding);

		LayoutInflater.from(context).inflate(R.layout.v2_photo_group, this);
		
		avatarView = (BorderAvatar) findViewById(R.id.v2_photo_group_avatar);
		nameView = (TextView) findViewById(R.id.v2_photo_group_name);
		infoView = (TextView) findViewById(R.id.v2_photo_group_info);
		photosLayout = (WaterFallLayout) findViewById(R.id.v2_photo_group_photos);
		
		tagsLayout = (WrapLayout) findViewById(R.id.v2_photo_group_tags);
		playButton = findViewById(R.id.v2_photo_group_play);
		likeView = findViewById(R.id.v2_photo_group_like);
		likeIcon = (ImageView) findViewById(R.id.v2_photo_group_like_btn);
		
		likeCountView = (TextView) findViewById(R.id.v2_photo_group_like_num);
		
		likeView.setOnClickListener(this);
		playButton.setOnClickListener(this);
	}
	
	public void setListener(ResultCallback<Integer> likelisten, 
			ResultCallback<Integer> playlisten) {
		likeListener = likelisten;
		playListener = playlisten;
	}

	public ViewGroup getPhotosView() {
		return photosLayout;
	}
	
	public ViewGroup getTagsView() {
		return tagsLayout;
	}

	public void bind(final PhotoGrid entry) {		
		item = entry;
		nameView.setText(item.title);
		// The avatar and info line come from the first user only. With an empty users list they
		// keep whatever an earlier bind set.
		if (!item.users.isEmpty()) {
			UserSummary user = item.users.get(0);
			avatarView.setEntry(user);
			if (user.userName == null) {
				// Text is the resource string followed by activityCount, prefixed by "userName | " when
				// a name is present.
				infoView.setText(getContext().getString(R.string.v2_photo_group_info) + item.activityCount);
			} else {
				infoView.setText(user.userName + " | " + getContext().getString(R.string.v2_photo_group_info) + item.activityCount);
			}
		}
		refreshLikeCount();
		// liked drives the liked look of the icon; a successful like in onClick sets it to true.
		likeIcon.setSelected(item.liked);
		
		photosLayout.setRows(item.rows);
		
		// The first pois.size() children of the tag layout show the POIs, in order. Each of them
		// must already exist and be a FeedsButton, because getChildAt is cast directly.
		for(int i = 0; i < item.pois.size(); i++) {
			FeedsButton btn = (FeedsButton)tagsLayout.getChildAt(i);
			btn.setPoi(item.pois.get(i));
		}
		
		// Tags fill the children right after the POIs, with i as the child index and j as the tag
		// index. Example: 2 POIs and 3 tags put tags 0, 1 and 2 into children 2, 3 and 4.
		int size = item.pois.size() + item.tags.size();		
		int j = 0;
		for(int i = item.pois.size(); i < size; i++,j++) {
			FeedsButton btn = (FeedsButton)tagsLayout.getChildAt(i);
			btn.setTag(item.tags.get(j));
		}
	}
	
	private void refreshLikeCount() {
		// likesCount is shown as the like count only when positive; zero or less hides it.
		if (item.likesCount > 0) {
			likeCountView.setVisibility(View.VISIBLE);
			likeCountView.setText(String.valueOf(item.likesCount));
		} else {
			likeCountView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v2_photo_group_play:
			if (item != null && playListener != null) {
				playListener.onResult(item.momentId);
			}
			break;
		case R.id.v2_photo_group_like:
			// Likes only when logged in and not already liked.
			if (item != null && ViewUtil.checkLoggedIn() && !item.liked) {
				// likedItem holds the model from the moment of the click. If the view is rebound
				// before the animation ends, the clicked item is still updated, and the check
				// before the icon refresh keeps the new item's display untouched.
				final PhotoGrid likedItem = item;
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
						// The model changes only here, at the end of the animation. After that the
						// like callback receives the clicked item's momentId.
						likedItem.liked = true;
						likedItem.likesCount++;
						if (item == likedItem) {
							likeIcon.setSelected(true);
							refreshLikeCount();
						}
						if (likeListener != null) {
							likeListener.onResult(likedItem.momentId);
						}
					}
				});			
				likeIcon.startAnimation(anim);
			}
			break;
		}
	}

	/**
	 * Hiding the avatar with GONE gives the name and info lines a 5dp left padding. Any other
	 * visibility, INVISIBLE included, sets that padding back to zero.
	 */
	public void setAvatarVisibility(int visibility) {
		avatarView.setVisibility(visibility);
		if(visibility == GONE) {			
			int padding = DeviceUtils.dpToPx(5);
			nameView.setPadding(padding, 0, 0, 0);
			infoView.setPadding(padding, 0, 0, 0);
		} else {
			nameView.setPadding(0, 0, 0, 0);
			infoView.setPadding(0, 0, 0, 0);
		}		
	}
	
}
