/*
 * Holds one slideshow slide: the picture and media URLs taken from a Photo, its title, content and
 * icon, the size the picture is drawn at, and the animation that draws it. Callers set the photo,
 * text and image size first, then call one of the choose methods, because each animation reads
 * those values once, when it is built. After that, draw hands each frame to the animation and
 * isFinished reports whether it has ended.
 */
package com.callarel.vida.view.slideshow;

import android.graphics.Bitmap;

import com.callarel.vida.v2.model.Photo;
import com.callarel.vida.view.slideshow.animation.SlideShowAnimation;
import com.callarel.vida.view.slideshow.animation.AnimationFactory;
import com.callarel.vida.view.slideshow.core.Painter;

public class SlideItem {

    private SlideShowAnimation animation;

    private int imageWidth;
    private int imageHeight;

    private int type;
    private Bitmap icon;
    private String title;
    private String content;
    private String pictureUrl = "";
    private String mediaUrl = "";
    private Photo photo;

    /**
     * Built with this item, so every animation it creates reads this slide's size, picture URL and
     * text.
     */
    private AnimationFactory animationFactory = new AnimationFactory(this);

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /**
     * Picks only among codes 1 to 6, the contents of AnimationFactory.animationTypes.
     */
    public void chooseRandomAnimation() {
        animation = animationFactory.createRandom();
    }

    /**
     * An unknown type leaves animation null, so draw paints nothing and isFinished stays false.
     */
    public void chooseAnimation(int type) {
        animation = animationFactory.create(type);
    }

    public void chooseDefaultAnimation() {
        animation = animationFactory.createDefault();
    }

    /**
     * Throws if photo is null. pictureUrl is the URL that the animations pass to
     * getBitmap. The video URL wins over the audio file, and otherwise the fields keep their
     * previous values.
     */
    public void setPhoto(Photo photo) {
        this.photo = photo;
        if (photo.picture != null) {
            this.pictureUrl = photo.picture.largeUrl;
        }
        if (photo.video != null) {
            this.mediaUrl = photo.video.urlIphone;
        } else if (photo.audio != null) {
            this.mediaUrl = photo.audio.filename;
        }
    }

    public Photo getPhoto() {
        return photo;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    /**
     * Takes the view width and scales the height by the bitmap's aspect ratio, then caps the
     * height at the view height without changing the width. A 1000x750 bitmap in a 480x800 view
     * gives 480x360, and a 400x1000 bitmap gives 480x1200, capped to 480x800. A bitmap width of 0
     * throws ArithmeticException.
     */
    public void fitToScreen(Bitmap bitmap, int viewWidth, int viewHeight) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        imageWidth = viewWidth;
        imageHeight = imageWidth * bitmapHeight / bitmapWidth;
        if (imageHeight > viewHeight) {
            imageHeight = viewHeight;
        }
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void draw(Painter painter) {
        if (animation != null) {
            animation.draw(painter);
        }
    }

    public boolean isFinished() {
        if (animation != null) {
            return animation.isFinished();
        } else {
            return false;
        }
    }
}
