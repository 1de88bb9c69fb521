/*
 * Fixed choices for slideshows: colour resource ids for the background and relative paths of
 * bundled music tracks. SlideShowManager picks one entry from each at random. Both arrays must
 * stay non-empty, because the pickers pass their length to Random.nextInt.
 */
package com.callarel.vida.view.slideshow;

import com.callarel.vida.R;

public class SlideShowDefaults {

    public static final int[] BG_COLORS = new int[] { 
        R.color.slide_show_bg_1, 
        R.color.slide_show_bg_2,
        R.color.slide_show_bg_3, 
        R.color.slide_show_bg_4, 
        R.color.slide_show_bg_5,
        R.color.slide_show_bg_6,
        R.color.slide_show_bg_7 
    };

    public static final String[] MUSIC_FILES = new String[] { 
        "audio/joy-and-wonder.mp3",
        "audio/lasting-memories.mp3", 
        "audio/not-your-kind.mp3", 
        "audio/riding-a-bicycle.mp3",
        "audio/young-spirit.mp3" 
    };

}
