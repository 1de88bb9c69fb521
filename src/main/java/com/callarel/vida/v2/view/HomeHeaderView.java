/*
 * Builds the profile header that sits above a user's profile tabs: cover image, avatar, name,
 * follow button, notification and upload banners, and four counted tabs with a sliding indicator.
 * initViews routes every clickable child to the single onClick dispatcher. bindUser fills the
 * fields from a UserProfile, and refresh reads session-wide state (cover, unread message count,
 * upload status) that can change while the header stays on screen. Tab clicks go through
 * selectTab, which updates the tab visuals and then asks the host fragment to switch content,
 * while setTab changes only the visuals. Actions that need a result or a relation change are
 * handed to the host fragment.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UploadManagerActivity;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.upload.UploadManager;
import com.callarel.vida.v2.activities.NotificationActivity;
import com.callarel.vida.v2.activities.ProfileDialog;
import com.callarel.vida.v2.activities.SettingsActivity;
import com.callarel.vida.v2.activities.UserProfileFragment;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.UserProfile;
import com.callarel.vida.view.widget.HomeAvatarView;
import com.callarel.vida.view.widget.SubTabItemView;
import com.callarel.vida.view.widget.TabIndicatorView;

public class HomeHeaderView extends FrameLayout implements View.OnClickListener {
	
	private HomeAvatarView avatarView;
	/**
	 * Set by bindUser and null until then; onClick checks it before the cover, avatar and follow
	 * actions.
	 */
	private UserProfile user;
	private ImageView coverImage;
	private TextView nameText, notifyText;
	private TextView followButton;
	private ImageView messageButton, settingButton;
	private View uploadView;
	private TextView uploadText;
	/**
	 * Indexed by UserProfileFragment.Tab ordinal, so the four tabs filled in initViews must have
	 * ordinals 0 to 3.
	 */
	private SubTabItemView[] tabs = new SubTabItemView[4];
	private TabIndicatorView tabIndicator;
	/**
	 * The tab last marked selected, kept so setTab can deselect it; null until the first setTab
	 * call.
	 */
	private SubTabItemView currentTab;
	
	/**
	 * Only the two-argument constructor sets this; the XML constructor leaves it null.
	 */
	private UserProfileFragment host;
	
	public HomeHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		initViews(context);
	}
	
	public HomeHeaderView(Context context, UserProfileFragment host) {
		super(context);
		this.host = host;
		initViews(context);
	}
	
	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.v2_home_header, this);
		coverImage = (ImageView)findViewById(R.id.v2_home_header_cover);
		coverImage.setOnClickListener(this);
		notifyText = (TextView)findViewById(R.id.v2_home_header_notify);
		notifyText.setOnClickListener(this);
		avatarView = (HomeAvatarView)findViewById(R.id.v2_home_header_avatar);
		avatarView.setOnClickListener(this);
		nameText = (TextView)findViewById(R.id.v2_home_header_name);
		followButton = (TextView)findViewById(R.id.v2_home_header_follow);
		followButton.setOnClickListener(this);
		messageButton = (ImageView)findViewById(R.id.v2_home_header_message);
		messageButton.setOnClickListener(this);
		settingButton = (ImageView)findViewById(R.id.v2_home_header_setting);
		settingButton.setOnClickListener(this);
		uploadView = findViewById(R.id.v2_home_header_upload);
		uploadView.setOnClickListener(this);
		uploadText = (TextView)findViewById(R.id.v2_home_header_upload_text);
		
		// Each tab gets a quarter of the screen width less 23dp. On a 1080px screen where
		// dpToPx(23) is 46, that is (1080 - 46) / 4 = 258.5, truncated to 258px. All four tabs
		// share this one params object.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams((int)((DeviceUtils.screenWidth - DeviceUtils.dpToPx(23)) / 4.0f), LayoutParams.MATCH_PARENT);
		tabs[UserProfileFragment.Tab.STORY.ordinal()] = (SubTabItemView)findViewById(R.id.v2_home_header_tab_story);
		tabs[UserProfileFragment.Tab.STORY.ordinal()].setLayoutParams(tabParams);
		tabs[UserProfileFragment.Tab.STORY.ordinal()].setTitle(R.string.sub_tab_story, true);
		tabs[UserProfileFragment.Tab.STORY.ordinal()].setOnClickListener(this);
		tabs[UserProfileFragment.Tab.ACTION.ordinal()] = (SubTabItemView)findViewById(R.id.v2_home_header_tab_operation);
		tabs[UserProfileFragment.Tab.ACTION.ordinal()].setLayoutParams(tabParams);
		tabs[UserProfileFragment.Tab.ACTION.ordinal()].setTitle(R.string.sub_tab_opera, true);
		tabs[UserProfileFragment.Tab.ACTION.ordinal()].setOnClickListener(this);
		tabs[UserProfileFragment.Tab.FOLLOWING.ordinal()] = (SubTabItemView)findViewById(R.id.v2_home_header_tab_following);
		tabs[UserProfileFragment.Tab.FOLLOWING.ordinal()].setLayoutParams(tabParams);
		tabs[UserProfileFragment.Tab.FOLLOWING.ordinal()].setTitle(R.string.sub_tab_follow, true);
		tabs[UserProfileFragment.Tab.FOLLOWING.ordinal()].setOnClickListener(this);
		tabs[UserProfileFragment.Tab.FOLLOWER.ordinal()] = (SubTabItemView)findViewById(R.id.v2_home_header_tab_followed);
		tabs[UserProfileFragment.Tab.FOLLOWER.ordinal()].setLayoutParams(tabParams);
		tabs[UserProfileFragment.Tab.FOLLOWER.ordinal()].setTitle(R.string.sub_tab_followed, false);
		tabs[UserProfileFragment.Tab.FOLLOWER.ordinal()].setOnClickListener(this);
		
		tabIndicator = (TabIndicatorView)findViewById(R.id.v2_home_header_tab_indicator);
		
		// Makes the cover half as tall as the screen is wide, e.g. 540px on a 1080px screen; the
		// cast expects the layout to place the cover inside a LinearLayout.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)coverImage.getLayoutParams();
		params.height = DeviceUtils.screenWidth / 2;
		coverImage.setLayoutParams(params);
		
		// Inside UserActivity the header shows the follow button and hides the message and
		// settings buttons; elsewhere their layout visibility is kept.
		if (context instanceof UserActivity) {
			followButton.setVisibility(View.VISIBLE);
			messageButton.setVisibility(View.GONE);
			settingButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Must be called before the cover, avatar and follow clicks do anything; fills the images,
	 * name and the four tab counts from the profile.
	 */
	public void bindUser(UserProfile user) {
		this.user = user;
		ImageLoader.getInstance().display(this.user.coverFile, coverImage);
		avatarView.loadAvatar(this.user.avatarFile);
		nameText.setText(this.user.name);
		tabs[UserProfileFragment.Tab.STORY.ordinal()].setCount(this.user.momentsCount);
		// The action tab shows likes and comments together, e.g. 3 likes and 4 comments show 7.
		tabs[UserProfileFragment.Tab.ACTION.ordinal()].setCount(this.user.likesCount + this.user.commentsCount);
		tabs[UserProfileFragment.Tab.FOLLOWING.ordinal()].setCount(this.user.followingsCount);
		tabs[UserProfileFragment.Tab.FOLLOWER.ordinal()].setCount(this.user.followersCount);
		
		// The follow button's text and colour are set only for another user's profile: followed
		// shows the cancel text on red, otherwise the add text on blue. Only this method sets
		// them, so a relation change appears after bindUser runs again.
		if (this.user.userId != SessionStore.getUserId()) {
			if (this.user.followed) {
				followButton.setText(R.string.follow_follow_cancel);
				followButton.setBackgroundResource(R.drawable.v2_rectangle_red);
			}
			else {
				followButton.setText(R.string.follow_follow_add);
				followButton.setBackgroundResource(R.drawable.v2_rectangle_blue);
			}
		}
	}
	
	/**
	 * Reads state held outside the bound profile, so it can be called again whenever session data
	 * or upload progress may have changed.
	 */
	public void refresh() {
		ImageLoader.getInstance().display(SessionStore.getUserCover(), coverImage);
		
		int count = SessionStore.getMessageCount();
		// The banner shows only for a positive count, formatted with notify_format; zero or less
		// hides it.
		if (count > 0) {
			notifyText.setText(String.format(getContext().getString(R.string.notify_format), count));
			notifyText.setVisibility(VISIBLE);
		}
		else {
			notifyText.setVisibility(GONE);
		}
		
		String uploadStatus = UploadManager.getInstance().getStatusText();
		// An empty or null status hides the upload banner.
		if (TextUtils.isEmpty(uploadStatus)) {
			uploadView.setVisibility(GONE);
		}
		else {
			uploadView.setVisibility(VISIBLE);
			uploadText.setText(uploadStatus);
		}
	}
	
	/**
	 * Used for user clicks; it marks the tab and then asks the host to switch content.
	 */
	public void selectTab(UserProfileFragment.Tab tab) {
		setTab(tab);
		host.switchTab(tab);
	}
	
	/**
	 * Deselects the previous tab before selecting the new one, so at most one tab is shown as
	 * selected, and moves the indicator to the tab's ordinal.
	 */
	public void setTab(UserProfileFragment.Tab tab) {
		if (currentTab != null) currentTab.setSelected(false);
		tabIndicator.setCurrent(tab.ordinal());
		currentTab = tabs[tab.ordinal()];
		currentTab.setSelected(true);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.v2_home_header_cover:
			// Cover and avatar clicks act only on the signed-in user's own profile; on other
			// profiles they do nothing.
			if (user != null && user.userId == SessionStore.getUserId()) {
				host.showCoverDialog();
			}
			break;
		case R.id.v2_home_header_notify:
			intent = new Intent(getContext(), NotificationActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.v2_home_header_upload:
			intent = new Intent(getContext(), UploadManagerActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.v2_home_header_avatar:
			if (user != null && user.userId == SessionStore.getUserId()) {
				intent = new Intent(getContext(), ProfileDialog.class);
				intent.putExtra("name", user.name);
				intent.putExtra("avatar", user.avatarFile);
				// Request code 1 tells this profile-dialog result apart from the settings screen's
				// code 2.
				host.startActivityForResult(intent, 1);
			}
			break;
		case R.id.v2_home_header_follow:
			// The action sent is the opposite of the current followed flag; the button's look is
			// not changed here.
			if (ViewUtil.checkLoggedIn() && user != null) {
				host.changeRelation(user.userId, user.followed ? "unfollow" : "follow");
			}
			break;
		case R.id.v2_home_header_setting:
			intent = new Intent(getContext(), SettingsActivity.class);
			host.startActivityForResult(intent, 2);
			break;
		// The message button opens the same notification screen as the notify banner.
		case R.id.v2_home_header_message:
			intent = new Intent(getContext(), NotificationActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.v2_home_header_tab_story:
			selectTab(UserProfileFragment.Tab.STORY);
			break;
		case R.id.v2_home_header_tab_operation:
			selectTab(UserProfileFragment.Tab.ACTION);
			break;
		case R.id.v2_home_header_tab_following:
			selectTab(UserProfileFragment.Tab.FOLLOWING);
			break;
		case R.id.v2_home_header_tab_followed:
			selectTab(UserProfileFragment.Tab.FOLLOWER);
			break;
		}
	}

}
