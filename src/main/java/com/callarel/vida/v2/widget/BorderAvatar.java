/*
 * Shows a user's avatar cropped to fill, with a mask drawable painted over it on every draw, and
 * opens that user's profile screen when tapped. setEntry supplies the user, starts the image load
 * through the shared ImageLoader and gives the click something to act on.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.UserSummary;
import com.callarel.vida.widget.ColorFilterImageView;

public class BorderAvatar extends ColorFilterImageView implements View.OnClickListener {

    private UserSummary entry;

    private Drawable maskDrawable;

    public BorderAvatar(Context context) {
        this(context, null);
    }

    public BorderAvatar(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The 5dp padding insets the image inside the mask, which is drawn across the full view
        // bounds.
        int padding = DeviceUtils.dpToPx(5);
        setPadding(padding, padding, padding, padding);
        maskDrawable = getResources().getDrawable(R.drawable.avatar_mask);
        // Opaque placeholder shown until the loader supplies the avatar.
        setImageDrawable(new ColorDrawable(0xffe2e0de));
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setOnClickListener(this);
    }

    public void setEntry(UserSummary entry) {
        this.entry = entry;
        // entry must be non-null, since its avatarFile is read here.
        ImageLoader.getInstance().display(entry.avatarFile, this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bounds are set on each draw so the mask follows the current view size.
        maskDrawable.setBounds(0, 0, getWidth(), getHeight());
        maskDrawable.draw(canvas);
    }

    @Override
    public void onClick(View v) {
        if (entry != null) {
            Intent i = new Intent(getContext(), UserActivity.class);
            i.putExtra("id", entry.userId);
            getContext().startActivity(i);
        }
    }
}
