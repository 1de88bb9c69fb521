/*
 * Shows friends in a sectioned list, headed by the first character of each friend's pinyin, with
 * an optional case-insensitive name filter. setFriends stores the full list and runs applyFilter.
 * applyFilter copies the matching friends into visibleFriends, rebuilds the section ranges and
 * redraws. Each section lookup then turns a section and a position into an index into
 * visibleFriends through the section's stored start offset.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.v2.view.headerlistview.SectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsListAdapter extends SectionAdapter {

	private Context context;
	private List<Friend> friends;
	/**
	 * Each section map holds its header character under "section", its first visibleFriends index
	 * under "start", and the index one past its last friend under "end".
	 */
	private List<Map<String, Object>> sections;
	private List<Friend> visibleFriends;

	public FriendsListAdapter(Context context) {
		this.context = context;
		this.visibleFriends = new ArrayList<Friend>();
		this.sections = new ArrayList<Map<String,Object>>();
	}

	public void setFriends(List<Friend> friends) {
		this.friends = friends;
		applyFilter("");
	}

	private void buildSections() {
		sections.clear();
		// The sentinel is eight characters long, so it never equals a one-character prefix, and
		// the first friend always opens a section.
		String lastLetter = "zzzzzzzz";
		for (int i = 0; i < visibleFriends.size(); ++i) {
			// Empty pinyin is replaced on the Friend object itself, so that friend groups under a
			// blank header instead of failing in substring.
			if (visibleFriends.get(i).pinyin.length() < 1)
				visibleFriends.get(i).pinyin = " ";
			// Only consecutive friends merge, so the list must already be ordered by pinyin.
			// Example: "an", "bo", "bu" give A with start 0 and end 1, and B with start 1 and end
			// 3. "an", "bo", "ai" would give two separate A sections.
			if (visibleFriends.get(i).pinyin.substring(0, 1)
					.equals(lastLetter)) {
				Map<String, Object> section = sections.get(sections.size() - 1);
				section.put("end", i + 1);
			} else {
				Map<String, Object> section = new HashMap<String, Object>();
				section.put("section",
						visibleFriends.get(i).pinyin.substring(0, 1));
				section.put("start", i);
				section.put("end", i + 1);
				lastLetter = visibleFriends.get(i).pinyin.substring(0, 1);
				sections.add(section);
			}
		}
	}

	public void applyFilter(String filter) {
		visibleFriends.clear();
		filter = filter.toLowerCase();
		for (Friend friend : friends) {
			// An empty filter keeps everyone. Otherwise the lowercased filter must appear
			// somewhere in the lowercased name.
			if (!"".equals(filter) && !friend.name.toLowerCase().contains(filter))
				continue;
			visibleFriends.add(friend);
		}

		buildSections();
		notifyDataSetChanged();
	}
	
	private void bindView(View view, Friend friend) {
		FriendViewHolder holder = (FriendViewHolder)view.getTag();
		ImageLoader.getInstance().display(friend.avatarUrl, holder.avatar);
		holder.nameView.setText(friend.name);
		
		// Rows are reused, so an unrecognised source must clear the icon, or the previous friend's
		// icon would stay.
		if ("vida".equals(friend.source)) {
			holder.snsIcon.setImageResource(R.drawable.v2_vida_selected);
		} else if ("weiboer".equals(friend.source)) {
			holder.snsIcon.setImageResource(R.drawable.v2_weibo_selected);
		} else if ("qq-weibo".equals(friend.source)) {
			holder.snsIcon.setImageResource(R.drawable.v2_qq_selected);
		} else {
			holder.snsIcon.setImageBitmap(null);
		}
	}
	
	private static class FriendViewHolder {
		ImageView avatar;
		TextView nameView;
		ImageView snsIcon;
	}

	@Override
	public Object getItem(int section, int position) {
		// The position is relative to the section, so position 1 in a section starting at 4 reads
		// visibleFriends index 5.
		int start = (Integer) sections.get(section).get("start");
		return visibleFriends.get(start + position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getItemCount(int section) {
		// "end" is exclusive, so start 1 and end 3 give two rows.
		int end = (Integer) sections.get(section).get("end");
		int start = (Integer) sections.get(section).get("start");

		return end - start;
	}

	@Override
	public View getItemView(int section, int position, View view,
			ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.v2_friends_item, null);
			
			FriendViewHolder holder = new FriendViewHolder();
			holder.avatar = (ImageView)view.findViewById(R.id.v2_friends_item_avatar);
			holder.nameView = (TextView)view.findViewById(R.id.v2_friends_item_name);
			holder.snsIcon = (ImageView)view.findViewById(R.id.v2_friends_item_sns);
			view.setTag(holder);
		}
		
		int start = (Integer) sections.get(section).get("start");
		bindView(view, visibleFriends.get(start + position));
		return view;
	}

	@Override
	public View getSectionView(int section, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.v2_friends_section, null);
		}
		
		TextView mTitle = (TextView) view.findViewById(R.id.v2_friends_section_title);
		mTitle.setText(((String) (sections.get(section).get("section"))).toUpperCase());
		return view;
	}
	
}
