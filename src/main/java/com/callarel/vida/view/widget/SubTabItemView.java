/*
 * A tab label made of a count line and a title line. Their text colours switch between a highlight
 * colour and two grey tones as setSelected changes. The count reads "/" until setCount replaces
 * it.
 */
package com.callarel.vida.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.VidaApp;

public class SubTabItemView extends RelativeLayout {
    private TextView countView;
    private TextView titleView;
    /**
     * The selected state paints both lines in this one colour. Unselected restores the separate
     * count and title colours applied in the constructor.
     */
    private int selectedColor = 0xffdd5f7a;
    private int countColor = 0xff4d4d4d;
    private int titleColor = 0xff999999;

    public SubTabItemView(Context context) {
        this(context, null);
    }
    
    public SubTabItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.new_sub_tab_view, this);
        countView = (TextView) findViewById(R.id.new_sub_tab_count);
        countView.setTypeface(VidaApp.typeface);
        countView.setTextColor(countColor);
        countView.setText("/");
        titleView = (TextView) findViewById(R.id.new_sub_tab_title);
        titleView.setTextColor(titleColor);
    }

    public void setTitle(int resid, boolean withDividor) {
        titleView.setText(resid);
    }

    public void setCount(int count) {
        // The count is shown as plain decimal text, so 0 or a negative number appears exactly as
        // given.
        countView.setText(String.valueOf(count));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        if (selected) {
            countView.setTextColor(selectedColor);
            titleView.setTextColor(selectedColor);
        } else {
            countView.setTextColor(countColor);
            titleView.setTextColor(titleColor);
        }
    }
}
