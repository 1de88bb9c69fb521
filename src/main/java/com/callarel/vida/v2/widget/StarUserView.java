/*
 * Inflates a featured-user card into itself and exposes its image, avatar and text views as public
 * fields for callers to fill; setFollowView only switches the follow button between its two looks.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.widget.ColorFilterImageView;
import com.callarel.vida.widget.MaskAvatarView;

public class StarUserView extends LinearLayout {
	
	public ColorFilterImageView image;
	public MaskAvatarView avatar;
	public TextView nameView, likeCountView, storyCountView, followView;

	public StarUserView(Context context) {
		super(context);
		// Inflating with this view as parent attaches the layout directly, so the findViewById
		// calls below search the card itself.
		LayoutInflater.from(context).inflate(R.layout.v2_featureduser_star, this);
		image = (ColorFilterImageView) findViewById(R.id.v2_featureduser_star_image);
		avatar = (MaskAvatarView) findViewById(R.id.v2_featureduser_star_avatar);
		nameView = (TextView) findViewById(R.id.v2_featureduser_star_name);
		likeCountView = (TextView) findViewById(R.id.v2_featureduser_star_like_count);
		storyCountView = (TextView) findViewById(R.id.v2_featureduser_star_story_count);
		followView = (TextView) findViewById(R.id.v2_featureduser_star_follow);
	}
	
	/**
	 * True gives the red background with the unfollow label, false the blue one with the follow
	 * label, so the button offers the action opposite to the current state.
	 */
	public void setFollowView(boolean isFollowed) {
		if(isFollowed) {
			followView.setBackgroundResource(R.drawable.v2_rectangle_red);
			followView.setText(getContext().getResources().getString(R.string.v2_featured_unfollow));
		} else {
			followView.setBackgroundResource(R.drawable.v2_rectangle_blue);
			followView.setText(getContext().getResources().getString(R.string.v2_featured_follow));
		}
	}

}
