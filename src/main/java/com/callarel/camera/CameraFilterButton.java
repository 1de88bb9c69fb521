/*
 * A filter tile: a square icon button with the filter name beneath it and a "new" badge over its
 * top, placed by hand in onLayout from the tile's width. Clicks on the inner icon are passed on as
 * clicks on the tile, so listeners receive the CameraFilterButton. Selecting a tile whose effect
 * is an ActivityFilter marks it as seen: the filter is disabled, the badge hidden and its id
 * appended to the comma-separated list in CameraPrefs.
 */
package com.callarel.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.widget.HelveTextView;

@SuppressLint("ViewConstructor")
public class CameraFilterButton extends FrameLayout {
    protected ImageButton iconButton;
    protected HelveTextView nameLabel;
    protected ImageView notifyIcon;

    /**
     * The constructors set this before initViews, which reads the effect's name and icon.
     */
    protected Effect cameraFilter;

    /**
     * Horizontal padding in pixels on each side of the icon.
     */
    private static int iconPadding = 2;
    
    /**
     * Reused for measuring the label text on every layout rather than allocating a new Rect.
     */
    private Rect textBounds = new Rect();

    public CameraFilterButton(Context context, AttributeSet attr, Effect filter) {
        super(context, attr);
        cameraFilter = filter;
        initViews();
    }

    public CameraFilterButton(Context context, Effect filter) {
        super(context);
        cameraFilter = filter;
        initViews();
    }

    public Effect getCameraFilter() {
        return cameraFilter;
    }

    public String getFilterName() {
        return cameraFilter.getDisplayName();
    }

    public Drawable getFilterIcon() {
        return cameraFilter.getIcon();
    }

    protected void initViews() {
        iconButton = new ImageButton(getContext());
        iconButton.setScaleType(ImageView.ScaleType.FIT_XY);
        iconButton.setImageDrawable(getFilterIcon());
        iconButton.setBackgroundResource(R.drawable.effect_button_bg);
        iconButton.setPadding(iconPadding, 0, iconPadding, 0);

        nameLabel = new HelveTextView(getContext());
        nameLabel.setText(getFilterName());
        nameLabel.setTextColor(Color.WHITE);

        notifyIcon = new ImageView(getContext());
        notifyIcon.setImageResource(R.drawable.cf_notify_filter);
        // INVISIBLE rather than GONE, so the badge keeps its place and only setNewNotify(true)
        // shows it.
        notifyIcon.setVisibility(View.INVISIBLE);

        setBackgroundResource(R.color.transparent);

        addView(iconButton);
        addView(nameLabel);
        addView(notifyIcon);
    }

    public void setTextSize(int textSize) {
        nameLabel.setTextSize(textSize);
    }

    public void setNewNotify(boolean visible) {
        if (visible) {
            notifyIcon.setVisibility(View.VISIBLE);
        } else {
            notifyIcon.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed only when the tile's bounds change; otherwise their earlier
        // positions are kept.
        if (changed) {
            super.onLayout(changed, l, t, r, b);
            
            // The icon is a square whose side is the tile width, placed at the top.
            int size = r - l;
            iconButton.layout(0, 0, size, size);

            nameLabel.getPaint().getTextBounds(nameLabel.getText().toString(), 0, nameLabel.getText().length(), textBounds);
            // Centres the text: a 120px tile with 60px of text gives (120 - 60) >> 1 = 30px on the
            // left; the label sits below the icon and is 15dp (adjusted) tall.
            int textpadding = (size - textBounds.width()) >> 1;
            nameLabel.layout(textpadding, size, size, size + DeviceUtils.dpToPxAdjusted(15));

            // The badge is 60% of the width, with height at 5/8 of that, rounded: a 120px tile
            // gives 72 by 45, with 24px on each side, and it is raised 3px.
            int notifywidth = (int) (size * 0.6 + 0.5);
            int notifyheight = (int) (notifywidth * 5d / 8 + 0.5);
            int notifypadding = (size - notifywidth) >> 1;
            // slight adjustment
            notifyIcon.layout(notifypadding, -3, notifypadding + notifywidth, notifyheight - 3);
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // Sets the listener on the icon instead of calling super, and passes the tile itself as
        // the clicked view.
        iconButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(CameraFilterButton.this);
            }
        });
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected) {
            iconButton.setBackgroundResource(R.drawable.effect_button_bg_selected);
            // if this is activity filter
            if (selected && cameraFilter != null && cameraFilter instanceof ActivityFilter) {
                ActivityFilter activityFilter = (ActivityFilter) cameraFilter;
                // Turning enabled off is what stops CameraFilterBar.addFilters from showing the
                // badge for this filter again.
                activityFilter.setEnabled(false);
                setNewNotify(false);
                // save information for not showing new notify again
                String filters = CameraPrefs.getSeenFilterIds();
                // Builds a comma-separated id list: existing "4,7" with id 9 becomes "4,7,9", and
                // an empty list becomes "9".
                if (filters.length() > 0) {
                    filters += "," + activityFilter.getEffectId();
                } else {
                    filters = String.valueOf(activityFilter.getEffectId());
                }
                CameraPrefs.setSeenFilterIds(filters);
            }
        } else {
            // Deselecting only restores the background; the filter's enabled state and the badge
            // stay as they are.
            iconButton.setBackgroundResource(R.drawable.effect_button_bg);
        }
    }
}
