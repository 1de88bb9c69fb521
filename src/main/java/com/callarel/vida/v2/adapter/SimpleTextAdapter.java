/*
 * Shows a list of strings, one per row, using the v2_upload_simple_item layout. addItem and clear
 * only change the list, so the caller must call notifyDataSetChanged afterwards.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callarel.vida.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleTextAdapter extends BaseAdapter {
    
    private Context context;
    private List<String> items;

    public SimpleTextAdapter(Context context) {
        this.context = context;
        items = new ArrayList<String>();
    }

    public void addItem(String entry) {
        items.add(entry);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across clear and re-add.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            // The TextView is looked up once when a row is inflated and kept in the view's tag, so
            // recycled rows reuse it without another findViewById.
            view = LayoutInflater.from(context).inflate(R.layout.v2_upload_simple_item, null);
            
            TextView content = (TextView) view.findViewById(R.id.v2_create_simple_item_text);
            view.setTag(content);
        }
        
        TextView title = (TextView) view.getTag();
        title.setText(items.get(position));

        return view;
    }
}
