/*
 * A section header built in code: a full-width 2dp divider image above a 14sp title, indented 15dp
 * and placed 10dp below the line. bind copies the Section's title into the title view.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.Section;
import com.callarel.vida.widget.HelveTextView;

public class SectionHeaderView extends LinearLayout {
	
	private TextView titleView; 
	
	public SectionHeaderView(Context context) {
		this(context, null);
	}
	
	public SectionHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		
		ImageView line = new ImageView(context);
		line.setBackgroundResource(R.drawable.v2_line);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 
				DeviceUtils.dpToPx(2));
		addView(line, lp);
		
		titleView = new HelveTextView(context);
		// With a single argument, setTextSize uses sp units, so the title scales with the user's
		// font-size setting.
		titleView.setTextSize(14);
		titleView.setTextColor(getResources().getColor(R.color.v2_font_black_light));
		LayoutParams lpt = new LayoutParams(LayoutParams.WRAP_CONTENT, 
				LayoutParams.WRAP_CONTENT);
		lpt.leftMargin = DeviceUtils.dpToPx(15);
		lpt.topMargin = DeviceUtils.dpToPx(10);
		addView(titleView, lpt);
	}
	
	public void bind(Section model) {
		titleView.setText(model.title);
	}
}
