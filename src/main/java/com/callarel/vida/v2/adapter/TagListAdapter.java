/*
 * Shows a list of Tag objects with two row kinds: tags with tagType 1 get a SubTopItemView, all
 * others a SubItemView. markTopCount records how many tags were added before the remaining group,
 * and applyBackground uses that count to style the remaining rows as one card with a rounded top,
 * a rounded bottom and small gaps between rows. Adding or clearing tags does not notify the list.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.Tag;
import com.callarel.vida.v2.widget.SubItemView;
import com.callarel.vida.v2.widget.SubTopItemView;

import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends BaseAdapter {
    
    private Context context;
    private List<Tag> tags;
    private int topCount;

    public TagListAdapter(Context context) {
        this.context = context;
        tags = new ArrayList<Tag>();
    }

    public void addTag(Tag tag) {
        tags.add(tag);
    }

    public void clear() {
        tags.clear();
    }

    /**
     * Call after adding the leading group of tags and before the rest; rows from this index on are
     * the ones applyBackground treats as one group. If never called it stays 0, and clear does not
     * reset it.
     */
    public void markTopCount() {
        topCount = tags.size();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list hand getView only a recycled view of the matching kind,
        // which the instanceof check in getView relies on.
        return 2;
    }

    @Override
    public int getItemViewType(int pos) {
        Tag tag = tags.get(pos);
        // Type 0 for tagType 1, type 1 for any other value.
        return tag.tagType == 1 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);

        if (view == null) {
            switch (type) {
                case 0:
                    view = new SubTopItemView(context);
                    break;

                case 1:
                    view = new SubItemView(context);
                    break;
            }
        }

        if (view instanceof SubTopItemView) {
            ((SubTopItemView) view).bind(tags.get(position));
        } else {
            ((SubItemView) view).bindTag(tags.get(position));
            applyBackground((SubItemView) view, position);
        }

        return view;
    }

    /**
     * Positions are read relative to topCount. Example: topCount 3 and 7 tags give row 3 a 10dp
     * top margin and a rounded top, rows 4 and 5 a 1dp gap and a plain background, and row 6 a
     * rounded bottom. If exactly one tag follows topCount, it gets 10dp above and below and a full
     * white background.
     */
    private void applyBackground(SubItemView view, int pos) {
        View root = view.getRootView();
        // The root view's layout params must be FrameLayout.LayoutParams, otherwise this cast
        // throws.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) root.getLayoutParams();
        if (tags.size() - topCount == 1) {
            p.topMargin = p.bottomMargin = DeviceUtils.dpToPx(10);
            root.setLayoutParams(p);
            root.setBackgroundResource(R.drawable.v2_bg_white);
        } else if (pos == topCount) {
            p.topMargin = DeviceUtils.dpToPx(10);
            p.bottomMargin = 0;
            root.setLayoutParams(p);
            root.setBackgroundResource(R.drawable.v2_rectangle_white_top);
        } else if (pos == tags.size() - 1) {
            p.topMargin = DeviceUtils.dpToPx(1);
            p.bottomMargin = 0;
            root.setLayoutParams(p);
            root.setBackgroundResource(R.drawable.v2_rectangle_white_bottom);
        } else {
            p.topMargin = DeviceUtils.dpToPx(1);
            p.bottomMargin = 0;
            root.setLayoutParams(p);
            root.setBackgroundResource(R.drawable.v2_btn_bg_white);
        }
    }
}
