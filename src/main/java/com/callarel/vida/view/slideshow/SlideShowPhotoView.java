/*
 * Slide layout for one photo. The inflated view holds the image engine, an audio badge with a
 * volume indicator, and an info panel with a description and place and tag buttons. bindPhoto
 * fills the info panel from a Photo and shows it only when something is present. setAudioVisible
 * shows or hides the round audio badge, and setAudioVolume passes levels on to the indicator. The
 * info parts start hidden and are hidden again at the start of each bind, so a reused view shows
 * nothing stale.
 */
package com.callarel.vida.view.slideshow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.util.MentionUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.widget.FeedsButton;
import com.callarel.vida.v2.widget.WrapLayout;
import com.callarel.vida.view.VolumeIndicator;
import com.callarel.vida.view.slideshow.core.SlideShowEngine;

public class SlideShowPhotoView extends RelativeLayout {

    private Context context;
    private SlideShowEngine imageView;
    private View audioView;
    private VolumeIndicator volumeIndicator;
    private View infoView;
    private TextView descView;
    private WrapLayout tagLayout;

    public SlideShowPhotoView(Context context) {
        this(context,null);
    }
    
    public SlideShowPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with this view as parent, so the layout's children join this RelativeLayout
        // directly and the lookups below find them.
        inflater.inflate(R.layout.view_slide_show_photo_preview, this);
        imageView = (SlideShowEngine) this.findViewById(R.id.slide_show_photo_preview_img);
        audioView = this.findViewById(R.id.slide_show_photo_audio_view);
        volumeIndicator = (VolumeIndicator) this.findViewById(R.id.slide_show_photo_audio);
        infoView = this.findViewById(R.id.slide_show_photo_preview_info);
        descView = (TextView) this.findViewById(R.id.slide_show_photo_preview_desc);
        tagLayout = (WrapLayout) this.findViewById(R.id.slide_show_photo_preview_poi_and_tag);

        this.hideInfoViews();
    }

    public void hideInfoViews() {
        infoView.setVisibility(View.GONE);
        descView.setVisibility(View.GONE);
        tagLayout.setVisibility(View.GONE);
    }

    /**
     * Description, place and tags are each optional. If none is present, the panel stays hidden
     * and bottomMargin is not applied. Example: a photo with a place and two tags but no
     * description shows three buttons, place first, with the description hidden.
     */
    public void bindPhoto(Photo photo,int bottomMargin) {
        this.hideInfoViews();
        boolean showInfo = false;

        if (!TextUtils.isEmpty(photo.description)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(MentionUtils.encodeMentionsStripIds(photo.description));
            showInfo = true;
        }

        // One params object, 25 dp high with wrapped width, is passed to every button added below.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DeviceUtils.dpToPx(25));
        // Old buttons are removed even when the new photo has no place or tags, so none carry
        // over.
        tagLayout.removeAllViews();
        if (photo.poi != null) {
            tagLayout.setVisibility(View.VISIBLE);
            FeedsButton fb = new FeedsButton(context);
            fb.setPoi(photo.poi);
            tagLayout.addView(fb, lp);
            tagLayout.invalidate();
            showInfo = true;
        }
        if (photo.tags != null && photo.tags.size() > 0) {
            tagLayout.setVisibility(View.VISIBLE);
            for (Tag tag : photo.tags) {
                FeedsButton fb = new FeedsButton(context);
                fb.setTag(tag);
                tagLayout.addView(fb, lp);
            }
            tagLayout.invalidate();
            showInfo = true;
        }

        if (showInfo) {
            infoView.setVisibility(View.VISIBLE);
            LayoutParams rlp = (LayoutParams) infoView.getLayoutParams();
            rlp.bottomMargin = bottomMargin; 
            infoView.setLayoutParams(rlp);
        }
    }
    
    private Drawable createCircleDrawable(int color){
        int size = DeviceUtils.dpToPx(60);
        ShapeDrawable shape = new ShapeDrawable(new OvalShape()); 
        shape.getPaint().setColor(color); 
        shape.setBounds(0, 0, size, size); 
        return shape; 
    }
    
    /**
     * Each show builds a new 60 dp oval in the given colour as the badge background and applies
     * marginTop. Hiding uses GONE and leaves the last colour and margin in place.
     */
    public void setAudioVisible(boolean isShow,int marginTop,int color){
        if(isShow){
            Drawable bg = createCircleDrawable(color);
            audioView.setBackgroundDrawable(bg);
            LayoutParams lp = (LayoutParams) audioView.getLayoutParams();
            lp.topMargin = marginTop;
            audioView.setLayoutParams(lp);
            audioView.setVisibility(View.VISIBLE);
        }else{
            audioView.setVisibility(View.GONE);
        }
    }
    
    /**
     * A negative volume hides the level overlay while the microphone stays visible;
     * VolumeIndicator maps volumes to levels.
     */
    public void setAudioVolume(int volume){
        volumeIndicator.setVolume(volume);
    }
    

}
