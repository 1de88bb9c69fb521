/*
 * Text button for one action link: white, centered, with a minimum size, and a background picked
 * from the link's type. A click hands the link target to UriRouter with this view's context, doing
 * nothing until a link is bound.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.ActionMenu;
import com.callarel.vida.web.UriRouter;

public class CoverButtonView extends TextView implements View.OnClickListener {
    private ActionMenu.ActionLink link;

    public CoverButtonView(Context context) {
        this(context, null);
    }

    public CoverButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Text is 14sp; the button is at least 30dp high and 50dp wide, with 10dp of side padding.
        setTextSize(14);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER);
        setMinHeight(DeviceUtils.dpToPx(30));
        setMinWidth(DeviceUtils.dpToPx(50));
        setPadding(DeviceUtils.dpToPx(10), 0, DeviceUtils.dpToPx(10), 0);
        setOnClickListener(this);
    }

    /**
     * Type "plain" clears the background, "red" and "blue" pick matching rectangles, and any other
     * non-null type falls back to black. A null type keeps whatever background a recycled button
     * already had.
     */
    public void bindLink(ActionMenu.ActionLink link) {
        this.link = link;
        setText(link.actionText);
        if (link != null && link.type != null) {
            if (link.type.equals("plain")) {
                setBackgroundDrawable(null);
            } else if (link.type.equals("red")) {
                setBackgroundResource(R.drawable.v2_rectangle_red);
            } else if (link.type.equals("blue")) {
                setBackgroundResource(R.drawable.v2_rectangle_blue);
            } else {
                setBackgroundResource(R.drawable.v2_rectangle_black);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (link != null) {
            UriRouter.route(link.link, getContext());
        }
    }
}
