/*
 * Displays a five-star rating row whose stars are switched between selected and unselected states
 * by setRate.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class DPRateView extends LinearLayout {

    private ImageView[] stars;

    public DPRateView(Context context) {
        this(context, null);
    }

    public DPRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        int size = DeviceUtils.dpToPx(15);
        // All five stars share this one LayoutParams instance.
        LayoutParams p = new LayoutParams(size, size);

        stars = new ImageView[5];
        for (int i = 0; i < 5; i++) {
            stars[i] = new ImageView(context);
            stars[i].setImageResource(R.drawable.v2_dp_rate);
            addView(stars[i], p);
        }
    }

    public void setRate(float rate) {
        for (int i = 0; i < 5; i++) {
            // A star is selected only once the rate reaches its whole number, so fractions are
            // dropped: rate 3.5 selects stars 0 to 2, since 3.5 > 2.99999 but not > 3.99999.
            if (rate > i + 0.99999F) {
                stars[i].setSelected(true);
            } else {
                stars[i].setSelected(false);
            }
        }
    }
}
