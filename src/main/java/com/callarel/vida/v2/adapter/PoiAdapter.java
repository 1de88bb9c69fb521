/*
 * Lists Business places as rows showing name, distance, a photo and a row of star icons matching
 * the average rating. Entries are added one at a time or replaced as a whole list; only setEntries
 * calls notifyDataSetChanged, so callers of addEntry and clear must notify themselves. Recycled
 * rows keep their existing icons, and getView adds or removes icons until the count fits the new
 * entry.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Business;

import java.util.ArrayList;
import java.util.List;

public class PoiAdapter extends BaseAdapter {
    
    private Context context;
    private List<Business> entries;

    public PoiAdapter(Context context) {
        this.context = context;
        entries = new ArrayList<Business>();
    }

    public void addEntry(Business entry) {
        entries.add(entry);
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Keeps the caller's list itself as the backing list, so later changes to that list show up
     * here after a notify.
     */
    public void setEntries(List<Business> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.v2_upload_poi_item, null);
        }

        TextView text = (TextView) view.findViewById(R.id.v2_upload_poi_item_text);
        text.setText(entries.get(position).displayName);
        
        TextView distance = (TextView) view.findViewById(R.id.v2_upload_poi_item_distance);
        
        LinearLayout rateContainer = (LinearLayout) view.findViewById(R.id.v2_upload_poi_item_stars);
        // Keeps the container's child count at avgRating plus one, inserting and removing icons at
        // the front. Example: a recycled row with 5 children that showed rating 4 now gets rating
        // 2, so the second loop removes two views from the front and leaves 3.
        while (entries.get(position).avgRating > rateContainer.getChildCount() - 1) {
            ImageView star = new ImageView(context);
            star.setImageDrawable(context.getResources().getDrawable(R.drawable.v2_icon_star_selected));
            rateContainer.addView(star, 0, new ViewGroup.LayoutParams(DeviceUtils.dpToPx(15), DeviceUtils.dpToPx(15)));
        }
        while (entries.get(position).avgRating < rateContainer.getChildCount() - 1) {
            rateContainer.removeViewAt(0);
        }
        
        distance.setText(entries.get(position).distance);
        
        ImageView image = (ImageView) view.findViewById(R.id.v2_upload_poi_item_image);
        ImageLoader.getInstance().display(entries.get(position).photoUrl, image);
        return view;
    }
}
