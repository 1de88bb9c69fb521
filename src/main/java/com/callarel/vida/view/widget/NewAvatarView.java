/*
 * A fixed 30dp square image centred in a frame whose foreground mask drawable is painted over it.
 * bind() keeps the user and starts loading its avatar file into the image. A tap on the image then
 * opens that user's page, unless it is the signed-in user.
 */
package com.callarel.vida.view.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.TypedUserRef;
import com.callarel.vida.widget.ColorFilterImageView;

public class NewAvatarView extends FrameLayout implements View.OnClickListener {
    private ImageView imageView;
    private TypedUserRef follow;

    public NewAvatarView(Context context) {
        this(context, null);
    }

    public NewAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setForeground(getResources().getDrawable(R.drawable.avatar_mask));
        // The click listener sits on the inner image, not the frame, so only taps inside the 30dp
        // square open the profile.
        imageView = new ColorFilterImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(0xffb3b3b3);
        imageView.setOnClickListener(this);
        LayoutParams p = new LayoutParams(DeviceUtils.dpToPx(30), DeviceUtils.dpToPx(30));
        p.gravity = Gravity.CENTER;
        addView(imageView, p);
    }
    
    public void bind(TypedUserRef follow) {
        this.follow = follow;
        ImageLoader.getInstance().display(this.follow.avatarFile, imageView);
    }

    @Override
    public void onClick(View v) {
        // Comparing against SessionStore's user id keeps a tap on one's own avatar from opening a
        // page. Before bind, follow is null and the tap is ignored.
        if (follow != null && follow.userId != SessionStore.getUserId()) {
            Intent i = new Intent(getContext(), UserActivity.class);
            i.putExtra("id", follow.userId);
            getContext().startActivity(i);
        }
    }
    
}
