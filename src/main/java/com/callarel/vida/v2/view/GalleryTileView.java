/*
 * Gallery grid tile: a center-cropped CropImageView fills the frame under a selection foreground
 * drawable. Selection lives in the view's selected state. A click toggles it and reports the new
 * state with the photo id to the listener, while setChecked changes it without reporting.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callarel.vida.R;
import com.callarel.vida.v2.activities.GalleryActivity.PhotoElement;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.view.SelectableView.SelectionListener;

public class GalleryTileView extends FrameLayout implements View.OnClickListener {
    private CropImageView imageView;
    private SelectionListener listener;
    private PhotoElement photo;

    public GalleryTileView(Context context) {
        this(context, null);
    }

    public GalleryTileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The foreground is drawn over the image, and setSelected drives its drawable state.
        setForeground(getResources().getDrawable(R.drawable.v2_image_select_status));
        setOnClickListener(this);

        imageView = new CropImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(imageView, params);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void bind(PhotoElement photo, boolean selected) {
        this.photo = photo;
        // Orientation is set before loading so the loaded bitmap arrives rotated.
        imageView.setOrientation(photo.orientation);
        ImageLoader.getInstance().display(photo.id, photo.path, imageView, null, false);
        setSelected(selected);
    }

    /**
     * Unlike a click, this does not call the listener, so programmatic refreshes cause no
     * feedback.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
    }

    @Override
    public void onClick(View arg0) {
        setSelected(!isSelected());
        // The toggle happens even with no listener or photo, but only a bound tile with a listener
        // reports it.
        if (listener != null && photo != null) {
            listener.onSelectionChanged(isSelected(), photo.id);
        }
    }
}
