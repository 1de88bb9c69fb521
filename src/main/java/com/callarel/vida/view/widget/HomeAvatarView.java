/*
 * Shows an avatar image cropped to fill the view, inset by a 3dp padding on a white background.
 * After the image is drawn, a mask drawable is drawn over the image area. The loader fills the
 * image, and onDraw puts the mask on top on every redraw.
 */
package com.callarel.vida.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.widget.ColorFilterImageView;

public class HomeAvatarView extends ColorFilterImageView {
    private int padding;
    private Drawable maskDrawable;

    public HomeAvatarView(Context context) {
        this(context, null);
    }

    public HomeAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The same padding value sets both the image inset and the mask bounds in onDraw, so the
        // two stay aligned.
        padding = DeviceUtils.dpToPx(3);
        setPadding(padding, padding, padding, padding);
        setBackgroundResource(R.drawable.v2_bg_white);
        maskDrawable = getResources().getDrawable(R.drawable.me_avatar_mask);
    }

    public void loadAvatar(String url) {
        ImageLoader.getInstance().display(url, this);
    }

    /* (non-Javadoc)
     * @see android.widget.ImageView#onDraw(android.graphics.Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The mask is drawn after super.onDraw so that it covers the loaded image rather than
        // sitting under it.
        super.onDraw(canvas);
        maskDrawable.setBounds(padding, padding, getWidth()-padding, getHeight()-padding);
        maskDrawable.draw(canvas);
    }
}
