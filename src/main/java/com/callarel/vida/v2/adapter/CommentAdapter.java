/*
 * Shows moment comments as list rows using a view holder. getView inflates the row layout only
 * when no view is recycled, caches its child views in a CommentHolder stored as the view tag, and
 * bindView fills them from the comment at that position. The comment list itself is the inherited
 * ItemListAdapter list.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.MentionUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.MomentComment;
import com.callarel.vida.v2.widget.BorderAvatar;

public class CommentAdapter extends ItemListAdapter<MomentComment> {

	public CommentAdapter(Context ctx) {
		super(ctx);
	}
	
	/**
	 * Caches the row's child views so that rebinding a recycled row needs no findViewById lookups.
	 */
	private class CommentHolder {
		public BorderAvatar avatar;
		public ImageView thumb;
		public TextView name;
		public TextView content;
		public TextView duration;
	}
	
	public View getView(int pos, View convertView, ViewGroup parent) {
    	View cview = convertView;
    	if (cview == null) {
    		cview = LayoutInflater.from(context).inflate(R.layout.v2_comment_item, null);
    		CommentHolder holder = new CommentHolder();
    		holder.avatar = (BorderAvatar)cview.findViewById(R.id.v2_comment_item_avatar);
    		holder.thumb = (ImageView)cview.findViewById(R.id.v2_comment_item_thumb);
    		holder.name = (TextView)cview.findViewById(R.id.v2_comment_item_name);
    		holder.content = (TextView)cview.findViewById(R.id.v2_comment_item_content);
    		holder.duration = (TextView)cview.findViewById(R.id.v2_comment_item_duration);
    		cview.setTag(holder);		
    	}
    	
    	// bindView reads the holder from the view tag, so every view reaching it must have been
    	// built by the branch above.
    	bindView(cview, pos);
    	return cview;
    }
	
	private void bindView(View cview, int pos) {
		CommentHolder holder = (CommentHolder)cview.getTag();
		MomentComment model = items.get(pos);
		
		holder.avatar.setEntry(model.user);
		
		// A comment without a photo hides the thumbnail with GONE, so it takes no space. Both
		// branches set visibility because a recycled row may still carry the previous comment's
		// state.
		if (TextUtils.isEmpty(model.photo)) {
			holder.thumb.setVisibility(View.GONE);
		} else {
			holder.thumb.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().display(model.photo, holder.thumb);
		}
		
		holder.name.setText(model.user.userName);
		// The content is shown only after it passes through MentionUtils.encodeMentionsStripIds,
		// not as the raw text.
		holder.content.setText(MentionUtils.encodeMentionsStripIds(model.content));
		holder.duration.setText(model.createdText);
	}
}
