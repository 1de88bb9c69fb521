/*
 * Shows one notification row: sender avatar, optional thumbnail, name, message and time, with
 * lighter text once the notice is read. A click on an unread row marks it read on the server and
 * lowers the stored unread count, then follows the notification's link.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Notice;
import com.callarel.vida.v2.widget.BorderAvatar;
import com.callarel.vida.web.UriRouter;

public class NotifyView extends FrameLayout implements View.OnClickListener {
	
	/**
	 * Set by bind; clicks before the first bind do nothing.
	 */
	private Notice notification;
	private BorderAvatar avatarView;
	private ImageView thumbView;
	private TextView nameText, contentText, durationText;

	public NotifyView(Context context){
		this(context, null);
	}
	
	public NotifyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int padding = DeviceUtils.dpToPx(10);
		// Padding on the left, top and right only, so stacked rows get a gap above each one but
		// none below.
		setPadding(padding, padding, padding, 0);
		LayoutInflater.from(context).inflate(R.layout.v2_notify_item, this);
		setOnClickListener(this);
		
		avatarView = (BorderAvatar)findViewById(R.id.v2_notify_item_avatar);
		thumbView = (ImageView)findViewById(R.id.v2_notify_item_thumb);
		nameText = (TextView)findViewById(R.id.v2_notify_item_name);
		contentText = (TextView)findViewById(R.id.v2_notify_item_content);
		durationText = (TextView)findViewById(R.id.v2_notify_item_duration);
	}
	
	public void bind(Notice notice) {
		this.notification = notice;
		
		avatarView.setEntry(notification.user);
		// The thumbnail is hidden when the notice has no image, so a reused row does not keep
		// showing the previous notice's picture.
		if (TextUtils.isEmpty(notification.image)) {
			thumbView.setVisibility(GONE);
		}
		else {
			ImageLoader.getInstance().display(notification.image, thumbView);
			thumbView.setVisibility(VISIBLE);
		}
		nameText.setText(notification.user.userName);
		contentText.setText(notification.message);
		durationText.setText(notification.createdAtText);
		
		int color;
		// Read notices use the lighter font colour; a click does not refresh the colours, only the
		// next bind does.
		if (notification.read) {
			color = getResources().getColor(R.color.v2_font_black_light);
		}
		else {
			color = getResources().getColor(R.color.v2_font_black);
		}
		nameText.setTextColor(color);
		contentText.setTextColor(color);
	}

	@Override
	public void onClick(View v) {
		if (notification != null) {
			// Only the first click on an unread notice lowers the session count and sends the read
			// request; setting read locally stops repeats. The request passes no callbacks, so its
			// result is not checked.
			if (!notification.read) {
				SessionStore.saveMessageCount(SessionStore.getMessageCount() - 1);
				RequestParams params = new RequestParams();
				params.add("notification_ids[]", notification.noticeId);
				RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.NotificationRead, params, null, null);
				notification.read = true;
			}
			UriRouter.route(notification.link, getContext());
		}
	}

}
