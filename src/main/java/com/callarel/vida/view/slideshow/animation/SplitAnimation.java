/*
 * Draws the picture as two horizontal bands, one in each half of the photo, that grow from
 * opposite sides. At first both bands are 60 px tall and widen by a step that falls by 1 per frame
 * down to 1. Once they span the photo width, their height grows by a rising step until each fills
 * its half. When left is true the upper band grows from the left edge and the lower band from the
 * right, and otherwise the sides swap. The animation ends at full width and half the photo's
 * height.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class SplitAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int halfHeight;
    private int widthStep;

    private int heightStep;
    private int sliceWidth;
    private int sliceHeight;
    private boolean growingHeight;

    private boolean leftSide;

    public SplitAnimation(SlideItem item, boolean left) {
        super(item);
        // This is assigned after init has run from the super constructor, which works because only
        // draw reads it.
        leftSide = left;
    }

    @Override
    public boolean isFinished() {

        finished = (sliceWidth == photoWidth && sliceHeight == halfHeight);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        int sx;
        int sy;
        int sw;
        int sh;

        int desX;
        int desY;
        int desWidth;
        int desHeight;

        if (leftSide) {
            sx = 0;
            // Centres the band vertically in the upper half, and the lower band uses the same
            // offset below halfHeight. For a 360 tall photo with 60 px bands, the upper band
            // covers rows 60 to 120 and the lower band rows 240 to 300. Both are shifted down by
            // half the spare view height when drawn.
            sy = (halfHeight - sliceHeight) / 2;
            sw = sliceWidth;
            sh = sliceHeight;

            desX = sx;
            desY = sy + (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;
            desWidth = sw;
            desHeight = sh;

            painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);

            sx = photoWidth - sw;
            sy = halfHeight + sy;
            desX = sx;
            desY = sy + (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;

            painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
        } else {
            sx = photoWidth - sliceWidth;
            sy = (halfHeight - sliceHeight) / 2;
            sw = sliceWidth;
            sh = sliceHeight;

            desX = sx;
            desY = sy + (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;
            desWidth = sw;
            desHeight = sh;

            painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);

            sx = 0;
            sy = halfHeight + sy;
            desX = sx;
            desY = sy + (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;

            painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
        }
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            if (growingHeight) {
                // The height step grows by 1 each frame, starting from the value set in init.
                int nextHeight = sliceHeight + heightStep;
                if (nextHeight > halfHeight) {
                    sliceHeight = halfHeight;
                } else {
                    sliceHeight = nextHeight;
                }

                heightStep++;

            } else {
                int nextWidth = sliceWidth + widthStep;
                if (nextWidth > photoWidth) {
                    sliceWidth = photoWidth;
                    growingHeight = true;
                } else {
                    sliceWidth = nextWidth;
                }

                widthStep--;
                if (widthStep <= 0) {
                    widthStep = 1;
                }
            }

            isFinished();
        }
    }

    @Override
    public void init() {

        bitmap = new BitmapWrapper(SlideShowManager.getInstance().getBitmap(slide.getPictureUrl()));
        photoWidth = slide.getImageWidth();
        photoHeight = slide.getImageHeight();
        // Rounds up, so an odd height such as 361 gives 181.
        halfHeight = (int) Math.ceil(photoHeight * 1.0 / 2);
        widthStep = (photoWidth / 21) + 10;
        // Clamped at 0 so small photos start with a zero height step. For a 480x360 photo this
        // gives a width step of 32 and a height step of 0.
        heightStep = ((halfHeight - 60) / 21 - 10);
        if (heightStep < 0) {
            heightStep = 0;
        }
        sliceWidth = 0;
        sliceHeight = 60;
        growingHeight = false;

    }
}
