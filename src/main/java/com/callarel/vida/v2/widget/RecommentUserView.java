/*
 * A row showing two recommended users side by side, each with an image, a masked avatar, a name
 * and a follow button. The child views are public fields that the caller fills directly; the view
 * itself only styles the follow buttons, through setFollowView. There is no (Context,
 * AttributeSet) constructor, so LayoutInflater cannot build this view from XML.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.widget.ColorFilterImageView;
import com.callarel.vida.widget.MaskAvatarView;

public class RecommentUserView extends LinearLayout{
	
	public RecommentUserView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.v2_featureduser_recommend, this);
		firstImage = (ColorFilterImageView) findViewById(R.id.v2_featureduser_recommend_image1);
		secondImage= (ColorFilterImageView) findViewById(R.id.v2_featureduser_recommend_image2);
		firstAvatar = (MaskAvatarView) findViewById(R.id.v2_featureduser_recommend_avatar1);
		secondAvatar = (MaskAvatarView) findViewById(R.id.v2_featureduser_recommend_avatar2);
		firstName = (TextView) findViewById(R.id.v2_featureduser_recommend_name1);
		secondName = (TextView) findViewById(R.id.v2_featureduser_recommend_name2);
		firstFollow = (TextView) findViewById(R.id.v2_featureduser_recommend_follow1);
		secondFollow = (TextView) findViewById(R.id.v2_featureduser_recommend_follow2);
	}

	/**
	 * Filled by the constructor and left public so the caller can bind the images, avatars and
	 * names itself.
	 */
	public ColorFilterImageView firstImage;
	public ColorFilterImageView secondImage;
	public MaskAvatarView firstAvatar;
	public MaskAvatarView secondAvatar;
	public TextView firstName;
	public TextView secondName;
	public TextView firstFollow;
	public TextView secondFollow;
	
	
	/** 设置每个follow的状态*/
	public void setFollowView(boolean isFollowedFirst,boolean isFollowedSecond){
		// A followed user gets the red background and the unfollow string; otherwise the button
		// gets blue and the follow string. The two buttons are set independently, so (true, false)
		// makes the first red/unfollow and the second blue/follow.
		if(isFollowedFirst){
			firstFollow.setBackgroundResource(R.drawable.v2_rectangle_red);
			firstFollow.setText(getContext().getResources().getString(R.string.v2_featured_unfollow));
		}else{
			firstFollow.setBackgroundResource(R.drawable.v2_rectangle_blue);
			firstFollow.setText(getContext().getResources().getString(R.string.v2_featured_follow));
		}
		if(isFollowedSecond){
			secondFollow.setBackgroundResource(R.drawable.v2_rectangle_red);
			secondFollow.setText(getContext().getResources().getString(R.string.v2_featured_unfollow));
		}else{
			secondFollow.setBackgroundResource(R.drawable.v2_rectangle_blue);
			secondFollow.setText(getContext().getResources().getString(R.string.v2_featured_follow));
		}
	}
	

}
