/*
 * Builds the rows of a list of likes, one row per LikedPhoto. getView inflates a row only when no
 * recycled view is given and keeps its child views in a holder stored as the view's tag. bindView
 * then fills the holder on every call. A like with a photo shows its thumbnail and the liked-photo
 * text; a like with no photo hides the thumbnail and shows the liked-moment text.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.LikedPhoto;
import com.callarel.vida.v2.widget.BorderAvatar;

public class LikeListAdapter extends ItemListAdapter<LikedPhoto> {

	public LikeListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			// Inflated with a null parent, so the layout is built without the list's parent, and a
			// recycled view skips this step.
			view = LayoutInflater.from(context).inflate(
					R.layout.v2_comment_item, null);

			CommentViewHolder holder = new CommentViewHolder();
			holder.avatar = (BorderAvatar) view
					.findViewById(R.id.v2_comment_item_avatar);
			holder.thumb = (ImageView) view
					.findViewById(R.id.v2_comment_item_thumb);
			holder.nameView = (TextView) view
					.findViewById(R.id.v2_comment_item_name);
			holder.duration = (TextView) view
					.findViewById(R.id.v2_comment_item_duration);
			holder.content = (TextView) view
					.findViewById(R.id.v2_comment_item_content);

			// The holder kept in the tag lets bindView reach the child views without searching for
			// them again on each reuse.
			view.setTag(holder);
		}

		bindView(view, position);
		return view;
	}

	private void bindView(View view, int pos) {
		CommentViewHolder holder = (CommentViewHolder) view.getTag();

		LikedPhoto liked = items.get(pos);
		holder.avatar.setEntry(liked.user);
		
		// Both branches set visibility because rows are recycled. A hidden thumb would otherwise
		// stay hidden for a photo like.
		if (TextUtils.isEmpty(liked.photo)) {
			holder.thumb.setVisibility(View.GONE);
			holder.content.setText(R.string.liked_moment);
		} else {
			holder.thumb.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().display(liked.photo, holder.thumb);
			holder.content.setText(R.string.liked_photo);
		}
		
		holder.nameView.setText(liked.user.userName);
		// The liked-at value is shown as stored, with no formatting here.
		holder.duration.setText(liked.likedAt);
	}

	private class CommentViewHolder {
		BorderAvatar avatar;
		ImageView thumb;
		TextView nameView;
		TextView duration;
		TextView content;
	}

}
