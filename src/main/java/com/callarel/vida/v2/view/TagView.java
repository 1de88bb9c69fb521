/*
 * A purple pill label that shows a tag name, and a click on it opens TagActivity for that tag.
 * setTag(Tag) overloads View's setTag(Object), so passing a Tag sets the text and stores it in the
 * tag field.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.TagActivity;
import com.callarel.vida.v2.model.Tag;

public class TagView extends TextView implements View.OnClickListener {
    
    private Tag tag;
    
    public TagView(Context context) {
        this(context, null);
    }

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        int padding = DeviceUtils.dpToPx(5);
        setPadding(padding, 0, padding, 0);
        // The width is capped at half of the screen width minus 40dp. Example: on a 1080 px screen
        // where 40dp is 120 px, the cap is 480 px.
        setMaxWidth((DeviceUtils.screenWidth - DeviceUtils.dpToPx(40)) / 2);
        setBackgroundResource(R.drawable.v2_btn_bg_purple);
        setOnClickListener(this);
        
        setTextSize(12);
        setTextColor(getResources().getColor(R.color.v2_font_white));
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setTag(Tag tag) {
        this.tag = tag;
        setText(this.tag.name);
    }
    
    @Override
    public void onClick(View view) {
        // Clicks before setTag has supplied a tag do nothing.
        if (tag != null) {
            Intent intent = new Intent(getContext(), TagActivity.class);
            intent.putExtra("tag_id", tag.tagId);
            intent.putExtra("tag_name", tag.name);
            getContext().startActivity(intent);
        }
    }
}
