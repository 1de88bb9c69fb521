/*
 * Renders a compact pill button that links either to a place or to a tag. setPoi or setTag fills
 * in the target id, name, label, icon visibility and background, and records which kind was set;
 * onClick then starts PoiActivity or TagActivity with the matching extras. Until one setter has
 * run, type stays at -1 and taps do nothing. Calling the other setter later switches the button in
 * place, since each setter rewrites the shared fields.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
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
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.model.Poi;
import com.callarel.vida.v2.model.Tag;

public class FeedsButton extends LinearLayout implements View.OnClickListener {

    /**
     * 0 means place, 1 means tag, -1 means not yet bound; onClick branches on this.
     */
    private int type = -1;

    /**
     * Holds a place id or a tag id depending on type.
     */
    private int targetId;

    private int remotePoiId;

    private String name;

    private ImageView icon;

    private TextView label;

    public FeedsButton(Context context) {
        this(context, null);
    }

    public FeedsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = DeviceUtils.dpToPx(5);
        setPadding(padding, 0, padding, 0);
        setOrientation(HORIZONTAL);
        setOnClickListener(this);

        icon = new ImageView(context);
        icon.setImageResource(R.drawable.v2_icon_location_white);
        LayoutParams param = new LayoutParams(DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(14));
        param.gravity = Gravity.CENTER_VERTICAL;
        // The margin adds to the container padding, so the icon sits 10dp from the left edge.
        param.leftMargin = padding;
        addView(icon, param);

        label = new TextView(context);
        label.setTextSize(12);
        label.setTextColor(getResources().getColor(R.color.v2_font_white));
        label.setTypeface(null, Typeface.BOLD);
        label.setGravity(Gravity.CENTER);
        // Single line with end ellipsis keeps long names from growing the button's height.
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER_VERTICAL;
        p.leftMargin = padding;
        p.rightMargin = padding;
        addView(label, p);
    }

    public void setPoi(Poi poi) {
        type = 0;
        targetId = poi.poiId;
        // remotePoiId is sent as PoiActivity.EXTRA_REMOTE_ID. setTag leaves
        // it unchanged, but tag clicks never read it.
        remotePoiId = poi.remotePoiId;
        name = poi.name;
        // Visibility is set in both setters because a reused button may last have shown the other
        // kind.
        icon.setVisibility(VISIBLE);
        label.setText(name);
        setBackgroundResource(R.drawable.v2_btn_bg_blue);
    }

    public void setTag(Tag tag) {
        type = 1;
        targetId = tag.tagId;
        name = tag.name;
        icon.setVisibility(GONE);
        label.setText(name);
        setBackgroundResource(R.drawable.v2_btn_bg_purple);
    }

    @Override
    public void onClick(View v) {
        // Each branch uses its own extra keys for id and name.
        if (type == 0) {
            Intent i = new Intent(getContext(), PoiActivity.class);
            i.putExtra("poi_id", targetId);
            i.putExtra("poi_name", name);
            i.putExtra(PoiActivity.EXTRA_REMOTE_ID, remotePoiId);
            getContext().startActivity(i);
        } else if (type == 1) {
            Intent i = new Intent(getContext(), TagActivity.class);
            i.putExtra("tag_id", targetId);
            i.putExtra("tag_name", name);
            getContext().startActivity(i);
        }
    }
}
