/*
 * Turns an animation type code into a new animation for the SlideItem given to the constructor,
 * and picks codes at random for it. Codes 1 to 10 each map to one class. Codes 3 and 4 build the
 * same class with true or false, and so do codes 5 and 6. Any other code gives null.
 */
package com.callarel.vida.view.slideshow.animation;

import java.util.Random;

import com.callarel.vida.view.slideshow.SlideItem;

public class AnimationFactory {

    /**
     * This is the pool for createRandom, so codes 7 to 10 are never chosen at random.
     */
    public static final int[] animationTypes = {
            1, 2, 3, 4, 5, 6};

    private SlideItem photo;

    public AnimationFactory(SlideItem photo) {
        this.photo = photo;
    }

    public SlideShowAnimation createRandom() {
        Random random = new Random();
        int index = random.nextInt(animationTypes.length);
        int type = animationTypes[index];
        return create(type);
    }

    /**
     * Chooses code 8 or 9 with equal chance.
     */
    public SlideShowAnimation createDefault() {
        Random random = new Random();
        int index = random.nextInt(2);
        if (index == 0) {
            return create(8);
        } else {
            return create(9);
        }
    }

    /**
     * Each constructor runs the animation's init at once, so the slide's size, picture URL and
     * text must already be set.
     */
    public SlideShowAnimation create(int type) {
        SlideShowAnimation animation = null;
        switch (type) {
            case 1:
                animation = new WipeAnimation(photo);
                break;

            case 2:
                animation = new RevealAnimation(photo);
                break;

            case 3:
                animation = new SplitAnimation(photo, true);
                break;

            case 4:
                animation = new SplitAnimation(photo, false);
                break;

            case 5:
                animation = new SlideAnimation(photo, true);
                break;

            case 6:
                animation = new SlideAnimation(photo, false);
                break;

            case 7:
                animation = new ZoomAnimation(photo);
                break;

            case 8:
                animation = new ShrinkWidthAnimation(photo);
                break;

            case 9:
                animation = new ShrinkHeightAnimation(photo);
                break;

            case 10:
                animation = new TextAnimation(photo);
                break;
        }

        return animation;
    }
}
