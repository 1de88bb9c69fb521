/*
 * Slides a strip of the picture, 60 px wide, across the photo, then widens it until it covers the
 * whole width. The strip is cut and drawn at the same x offset, so it always shows the part of the
 * picture beneath it, centred vertically in the view. While moving, the offset changes by a step
 * that falls by 1 per frame down to 1. Once the strip reaches the far edge, it grows back toward
 * its start edge by a step that rises by 1, and it finishes at full width.
 */
package com.callarel.vida.view.slideshow.animation;


import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.view.slideshow.SlideShowManager;
import com.callarel.vida.view.slideshow.core.BitmapWrapper;
import com.callarel.vida.view.slideshow.core.Painter;

public class SlideAnimation extends SlideShowAnimation {

    private BitmapWrapper bitmap;

    private int photoWidth;
    private int photoHeight;
    private int sliceWidth;
    private int growStep;
    private int moveStep;

    private int offsetX;

    private boolean leftSide;
    private boolean expanding;

    public SlideAnimation(SlideItem item, boolean left) {
        super(item);
        leftSide = left;
        // Init has already run from the super constructor, so moveStep and sliceWidth are set
        // here. The offset starts one move step outside the start position, so the first advance
        // lands the strip exactly at x 0 when left is true, or otherwise at photoWidth minus 60.
        // For a 480 wide photo that is -30 moving to 0, or 450 moving to 420.
        offsetX = leftSide ? -moveStep : photoWidth - sliceWidth + moveStep;
    }

    @Override
    public boolean isFinished() {

        finished = (sliceWidth == photoWidth);

        return finished;
    }

    @Override
    public void draw(Painter painter) {

        advance();

        int sx = offsetX;
        int sy = 0;
        int sw = sliceWidth;
        int sh = photoHeight;

        int desX = offsetX;
        int desY = (SlideShowManager.getInstance().getViewHeight() - photoHeight) / 2;
        int desWidth = sliceWidth;
        int desHeight = photoHeight;

        painter.drawImage(bitmap, sx, sy, sw, sh, desX, desY, desWidth, desHeight, 1);
    }

    public void advance() {
        if (!finished && !SlideShowManager.getInstance().isPaused()) {
            if (expanding) {
                int nextSliceWidth = sliceWidth + growStep;
                if (nextSliceWidth > photoWidth) {
                    sliceWidth = photoWidth;
                } else {
                    sliceWidth = nextSliceWidth;
                }

                if (leftSide) {
                    offsetX = photoWidth - sliceWidth;
                } else {
                    offsetX = 0;
                }

                growStep++;

            } else {
                if (leftSide) {
                    int nextOffsetX = offsetX + moveStep;
                    if (nextOffsetX > (photoWidth - sliceWidth)) {
                        offsetX = photoWidth - sliceWidth;
                        expanding = true;
                    } else {
                        offsetX = nextOffsetX;
                    }
                } else {
                    int nextOffsetX = offsetX - moveStep;
                    if (nextOffsetX < 0) {
                        offsetX = 0;
                        expanding = true;
                    } else {
                        offsetX = nextOffsetX;
                    }
                }

                moveStep--;
                if (moveStep <= 0) {
                    moveStep = 1;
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

        sliceWidth = 60;
        // For a 480 wide photo the move step is 30 and the grow step is 10. Widths under 270 start
        // with a grow step of 0.
        moveStep = (photoWidth - sliceWidth) / 21 + 10;
        growStep = Math.max(0, (photoWidth - sliceWidth) / 21 - 10);
        expanding = false;
    }

}
