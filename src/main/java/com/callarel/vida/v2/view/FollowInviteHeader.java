/*
 * Horizontal header row inflating the follow-invite layout, padded 10dp on top and right, 5dp at
 * the bottom and none on the left.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class FollowInviteHeader extends LinearLayout {
    public FollowInviteHeader(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.v2_followinvite_header, this);
        setOrientation(HORIZONTAL);
        setPadding(0, DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(5));
    }
}
