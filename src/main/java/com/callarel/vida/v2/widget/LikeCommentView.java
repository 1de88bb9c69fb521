package com.callarel.vida.v2.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DateUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.util.MentionUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.auth.ResultCallback;
import com.callarel.vida.v2.model.FeedItem;

/**
 * Feed row for a like or a comment: who, what, when, the users' avatars and the items' thumbnails.
 * The adapter fits the avatar and thumbnail children to the item before bind fills them.
 */
public class LikeCommentView extends LinearLayout implements View.OnClickListener {

	private FeedItem feed;
	private int position;
	private ResultCallback<Integer> listener;

	private TextView nameView;
	private TextView contentView;
	private TextView durationView;
	private ViewGroup avatarsView;
	private ViewGroup thumbsView;
	private TextView moreView;

	public LikeCommentView(Context context) {
		this(context, null);
	}

	public LikeCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		int padding = DeviceUtils.dpToPx(10);
		setPadding(padding, padding, padding, 0);

		LayoutInflater.from(context).inflate(R.layout.v2_like_comment, this);
		nameView = (TextView) findViewById(R.id.v2_like_comment_name);
		contentView = (TextView) findViewById(R.id.v2_like_comment_content);
		durationView = (TextView) findViewById(R.id.v2_like_comment_duration);
		avatarsView = (ViewGroup) findViewById(R.id.v2_like_comment_avatars);
		thumbsView = (ViewGroup) findViewById(R.id.v2_like_comment_thumbs);
		moreView = (TextView) findViewById(R.id.v2_like_comment_more);
		moreView.setOnClickListener(this);
	}

	public ViewGroup getAvatarsView() {
		return avatarsView;
	}

	public ViewGroup getThumbsView() {
		return thumbsView;
	}

	/**
	 * Called with the row position, which the expand listener gets back.
	 */
	public void setListener(ResultCallback<Integer> listener) {
		this.listener = listener;
	}

	/**
	 * Fills as many avatars and thumbnails as the containers hold, from users and activities in
	 * order.
	 */
	public void bind(int pos, FeedItem item) {
		feed = item;
		position = pos;

		if (feed.users != null && !feed.users.isEmpty()) {
			nameView.setText(feed.users.get(0).userName);
		} else {
			nameView.setText("");
		}

		if (feed.feedType == FeedItem.COMMENT_ITEM) {
			contentView.setText(MentionUtils.encodeMentionsStripIds(feed.summary));
		} else if (!TextUtils.isEmpty(feed.summary)) {
			// A liked moment carries its name as the summary.
			contentView.setText(getContext().getString(R.string.liked_moment) + " " + feed.summary);
		} else {
			contentView.setText(R.string.liked_photo);
		}
		durationView.setText(DateUtils.timeAgoFromNow(feed.date));

		for (int i = 0; i < avatarsView.getChildCount(); i++) {
			((BorderAvatar) avatarsView.getChildAt(i)).setEntry(feed.users.get(i));
		}
		avatarsView.setVisibility(avatarsView.getChildCount() > 0 ? VISIBLE : GONE);

		for (int i = 0; i < thumbsView.getChildCount(); i++) {
			((ImageThumbnail) thumbsView.getChildAt(i)).setEntry(feed.activities.get(i));
		}

		// Likes merged into this row can be opened up into rows of their own.
		if (feed.children != null && !feed.children.isEmpty()) {
			moreView.setText(String.format(getContext().getString(R.string.v2_like_comment_more),
					feed.children.size()));
			moreView.setVisibility(VISIBLE);
		} else {
			moreView.setVisibility(GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (feed != null && listener != null) {
			listener.onResult(position);
		}
	}
}
