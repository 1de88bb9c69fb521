/*
 * Shows the slide's icon, title and optional content as a fading caption. Each draw advances the
 * state, then paints all three at the current alpha, with the icon at a y that moves between two
 * limits. The caption fades in by 12 per frame while the icon moves down, holds at full alpha,
 * then fades out while the icon moves back up. It finishes when alpha returns to 0 during the
 * fade-out.
 */
package com.callarel.vida.view.slideshow.animation;

import android.text.TextUtils;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class TextAnimation extends SlideShowAnimation {

    private BitmapWrapper image;
    private String title;
    private String description;

    private int textY;
    private int alpha;
    private int yStep;
    private int alphaStep;
    private int centerX;
    private int minY;
    private int maxY;
    private int titleX;
    private int titleY;
    private int titleWidth;
    private int descriptionX;
    private int descriptionY;
    private int descriptionWidth;
    private boolean fadingOut;
    private boolean holding;

    private int holdFrames;

    public TextAnimation(SlideItem item) {
        super(item);
    }

    @Override
    public boolean isFinished() {
        finished = fadingOut && alpha == 0;

        return finished;
    }

    @Override
    public void draw(Painter painter) {
        advance();

        painter.drawImageAlpha(image, 0, 0, image.getWidth(), image.getHeight(), centerX, textY, image.getWidth(), image.getHeight(), 48, alpha);

        painter.drawText(title, titleX, titleY, 4, 0xFFFFFF, DeviceUtils.dpToPx(18), alpha, titleWidth);

        // TextUtils.isEmpty is true for null or an empty string, so the content line is skipped in
        // both cases, and init uses the same test when laying out.
        if (!TextUtils.isEmpty(description)) {
            painter.drawText(description, descriptionX, descriptionY, 4, 0xFFFFFF, DeviceUtils.dpToPx(14), alpha, descriptionWidth);
        }
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            // holding marks the hold phase. It is set once alpha reaches 255, and
            // fadingOut follows after 51 held frames.
            if (fadingOut) {
                int nextAlpha = alpha - alphaStep;
                if (nextAlpha < 0) {
                    alpha = 0;
                } else {
                    alpha = nextAlpha;
                }

                if (image != null) {
                    int nextTextY = textY - yStep;
                    if (nextTextY < minY) {
                        textY = minY;
                    } else {
                        textY = nextTextY;
                    }
                }
            } else if (holding) {
                holdFrames++;
                if(holdFrames > 50){
                    fadingOut = true;
                }
            } else {
                // Alpha goes 12, 24 ... 252, then clamps to 255 on the 22nd frame and starts the
                // hold. Fading out also takes 22 frames, down through 3 to 0.
                int nextAlpha = alpha + alphaStep;
                if (nextAlpha > 255) {
                    alpha = 255;
                    holding = true;
                } else {
                    alpha = nextAlpha;
                }

                if (image != null) {
                    int nextTextY = textY + yStep;
                    if (nextTextY > maxY) {
                        textY = maxY;
                    } else {
                        textY = nextTextY;
                    }
                }
            }
            isFinished();
        }
    }

    @Override
    public void init() {
        image = new BitmapWrapper(slide.getIcon());
        title = slide.getTitle();
        description = slide.getContent();

        alphaStep = 12;

        titleX = DeviceUtils.dpToPx(55);
        // The title and content are wrapped to the view width less a 55 dp or a 35 dp margin on
        // each side.
        titleWidth = SlideShowManager.getInstance().getViewWidth() - DeviceUtils.dpToPx(55) * 2;
        descriptionX = DeviceUtils.dpToPx(35);
        descriptionWidth = SlideShowManager.getInstance().getViewWidth() - DeviceUtils.dpToPx(35) * 2;

        alpha = 0;
        fadingOut = false;
        holding = false;
        holdFrames = 0;
        // Moves the icon about 1/20 of its travel per frame. For a 100 px icon the travel is 150
        // px and the step is 7, so the icon reaches its limit after 22 frames, where it is
        // clamped.
        yStep = (int) (image.getHeight() * 1.5f / 20);
        centerX = SlideShowManager.getInstance().getViewWidth()/2;

        int titleHeight = Painter.measureTextHeight(title, DeviceUtils.dpToPx(18), titleWidth);
        int totalHeight = image.getHeight() + DeviceUtils.dpToPx(10) + titleHeight;

        int descriptionHeight = 0;
        if (!TextUtils.isEmpty(description)) {
            descriptionHeight = Painter.measureTextHeight(description, DeviceUtils.dpToPx(14), descriptionWidth);
            totalHeight += DeviceUtils.dpToPx(25) + descriptionHeight;
        }

        // Centres the whole block of icon, title and content in the view, then adds half the icon
        // height. For an 800 px view, a 300 px block and a 100 px icon, maxY is 300 and minY is
        // 150, where the icon starts.
        maxY = (SlideShowManager.getInstance().getViewHeight() - totalHeight + image.getHeight()) / 2;
        minY = maxY - (int) (image.getHeight() * 1.5f);
        textY = minY;
        titleY = maxY + image.getHeight() / 2 + DeviceUtils.dpToPx(10);
        descriptionY = titleY + titleHeight + DeviceUtils.dpToPx(25);

    }
}
