package com.callarel.vida.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.util.AppUtils;
import com.callarel.vida.R;
import com.callarel.vida.widget.ShareBarImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of share toggles, one ShareBarImageView per vendor, read back as one joined string.
 */
public class ShareBarView extends LinearLayout {

    public ShareBarView(Context context) {
        this(context, null);
    }

    public ShareBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.view_share_bar, this);
    }

    /**
     * Re-reads every vendor's binding, e.g. after the user has bound an account.
     */
    public void reset() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ShareBarImageView) {
                ((ShareBarImageView) child).refreshBinding();
            }
        }
    }

    /**
     * The selected vendors in row order, joined; empty when none is selected.
     */
    public String getShareTo() {
        List<String> vendors = new ArrayList<String>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ShareBarImageView && ((ShareBarImageView) child).getVendor() != null) {
                vendors.add(((ShareBarImageView) child).getVendor());
            }
        }
        return AppUtils.join(vendors);
    }
}
