/*
 * Builds in code a horizontal blue pill that shows a location icon next to a place name. setPoi
 * supplies the place and sets the name text. A click opens PoiActivity with the place's id, name
 * and remote id as extras.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.PoiActivity;
import com.callarel.vida.v2.model.Poi;

public class PoiView extends LinearLayout implements View.OnClickListener {

    private TextView nameView;
    
    private Poi poi;
    
    public PoiView(Context context) {
        this(context, null);
    }

    public PoiView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // The same 5dp is used for the side padding and for the icon's and the name's margins.
        int padding = DeviceUtils.dpToPx(5);
        setPadding(padding, 0, padding, 0);
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.v2_btn_bg_blue);
        setOnClickListener(this);

        ImageView poiIcon = new ImageView(context);
        poiIcon.setImageResource(R.drawable.v2_icon_location_white);
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(14));
        iconParam.gravity = Gravity.CENTER_VERTICAL;
        iconParam.leftMargin = padding;
        addView(poiIcon, iconParam);
        
        nameView = new TextView(context);
        nameView.setTextSize(12);
        nameView.setTextColor(getResources().getColor(R.color.v2_font_white));
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine();
        // The name stays on one line and is cut with an ellipsis when it is wider than the space
        // left after the icon.
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParam.gravity = Gravity.CENTER_VERTICAL;
        nameParam.leftMargin = padding;
        nameParam.rightMargin = padding;
        addView(nameView, nameParam);
    }
    
    /**
     * poi must be non-null; it is kept for onClick.
     */
    public void setPoi(Poi poi) {
        this.poi = poi;
        nameView.setText(this.poi.name);
    }

    /**
     * Reads the stored poi, so setPoi must have been called before the first click.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getContext(), PoiActivity.class);
        intent.putExtra("poi_id", poi.poiId);
        intent.putExtra("poi_name", poi.name);
        intent.putExtra(PoiActivity.EXTRA_REMOTE_ID, poi.remotePoiId);
        getContext().startActivity(intent);
    }
}
