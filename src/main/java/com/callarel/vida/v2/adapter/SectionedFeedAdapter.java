/*
 * Shows a list of Section entries, each rendered by its type as a header, a tag group or a task
 * group. addToGroup appends a JSON item to the last section when that section accepts the type,
 * and otherwise starts a new section, so runs of compatible items share one row. add and
 * addToGroup do not notify the list; clear does.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callarel.vida.v2.model.Section;
import com.callarel.vida.v2.widget.SectionHeaderView;
import com.callarel.vida.v2.widget.TagGroupItemView;
import com.callarel.vida.v2.widget.TaskGroupItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SectionedFeedAdapter extends BaseAdapter {
	private Context context;
	private List<Section> entries;
	
	public SectionedFeedAdapter(Context ctx) {
		context = ctx;
		entries = new ArrayList<Section>();
	}
	
	public void add(Section entry) {
		entries.add(entry);
	}
	
	public void clear() {
		entries.clear();
		notifyDataSetChanged();
	}
	
	// 0 for header, 1 for tags, 2 for tasks
	public void addToGroup(JSONObject obj, int type) {
		// Only the last section is ever checked with canAdd, so earlier sections never receive new
		// items.
		if (!entries.isEmpty()) {
			Section last = entries.get(entries.size()-1);
			if (last.canAdd(type)) {
				last.add(obj);
				return;
			}
		}
		
		Section section = new Section(type);
		section.add(obj);
		entries.add(section);
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int pos) {
		return entries.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	@Override
	public int getViewTypeCount() {
		// getItemViewType returns entry.type directly, so every section type must lie between 0
		// and 2 for ListView recycling to work.
		return 3;
	}
	
	@Override
	public int getItemViewType(int pos) {
		Section entry = entries.get(pos);
	    return entry.type;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View view = convertView;
    	int viewType = getItemViewType(pos);
    	if (view == null) {
    		switch (viewType) {
    		case 0:
    			view = new SectionHeaderView(context);
    			break;
    		case Section.TAG_TYPE:
    			view = new TagGroupItemView(context);
    			break;
    		case Section.CATEGORY_TYPE:
    			view = new TaskGroupItemView(context);
    			break;
    		}
    	}
    	
    	// Any type other than 0 and CATEGORY_TYPE is bound as a TagGroupItemView.
    	if (viewType == 0) {
    		SectionHeaderView v = (SectionHeaderView)view;
    		v.bind(entries.get(pos));
    	} else if (viewType == Section.CATEGORY_TYPE) {
    		TaskGroupItemView v = (TaskGroupItemView)view;
    		v.bind(entries.get(pos));
    	} else {
    		TagGroupItemView v = (TagGroupItemView)view;
    		v.bind(entries.get(pos));
    	}
    	return view;
	}
}
