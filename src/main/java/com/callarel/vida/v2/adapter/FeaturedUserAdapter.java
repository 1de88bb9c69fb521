/*
 * Feeds a two-section list of featured users: section 0 shows one star user per row, and section 1
 * shows recommended users in pairs. Users are appended with addStar and addRecommend. getRowView
 * then picks the row view by section and binds it through bindStarRow or bindRecommendRow, which
 * also attach follow-toggle listeners. Image and name clicks are routed to the hosting
 * FeaturedUserActivity, so the context passed in must be that activity. follow and unfollow send
 * the request and flip the member's followedBy flag at once, without waiting for any response.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.activities.FeaturedUserActivity;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.ApiRequestTask;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.auth.ViewUtil;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.Member;
import com.callarel.vida.v2.view.headerlistview.SectionAdapter;
import com.callarel.vida.v2.widget.RecommentUserView;
import com.callarel.vida.v2.widget.StarUserView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class FeaturedUserAdapter extends SectionAdapter {
	private Context context;
	/**
	 * The array length of 2 sets both the section count and the row view type count.
	 */
	private final String[] sectionTitles = new String[2];
	private List<Member> starUsers;
	private List<Member> recommendUsers;
	
	public FeaturedUserAdapter(Context mContext) {
		context = mContext;
		starUsers = new ArrayList<Member>();
		recommendUsers = new ArrayList<Member>();
		
		sectionTitles[0] = mContext.getResources().getString(R.string.v2_featured_star);
		sectionTitles[1] = mContext.getResources().getString(R.string.v2_featured_recommend);
	}
	
	public void addStar(Member v) {
		starUsers.add(v);
	}
	
	public void addRecommend(Member v) {
		recommendUsers.add(v);
	}

	/**
	 * Rows expose no backing item or id. Row data is reached only through the two member lists.
	 */
	@Override
	public Object getRowItem(int section, int position) {
		return null;
	}

	@Override
	public long getRowItemId(int section, int position) {
		return 0;
	}

	@Override
	public int numberOfSections() {
		return sectionTitles.length;
	}

	// recommended users are shown two per row
	@Override
	public int numberOfRows(int section) {
		// Rounded up: with 5 recommended users there are 3 rows, and the third holds the fifth alone.
		return section == 0 ? starUsers.size() : (recommendUsers.size() + 1)/2;
	}

	@Override
	public View getRowView(int section, int position, View convertView, ViewGroup parent) {
		if (section == 0) {
			// The cast works because getRowItemViewType returns the section, so the list only
			// recycles views that were created for the same section.
			StarUserView v = (StarUserView) convertView;
			if (v == null) {
				v = new StarUserView(context);
				// Listeners are attached once, when the view is created. The activity cast throws
				// ClassCastException if the adapter was built with any other context. The
				// followView listener set here is replaced by bindStarRow on every bind.
				v.image.setOnClickListener((FeaturedUserActivity)context);
				v.followView.setOnClickListener((FeaturedUserActivity)context);
				v.setOnClickListener(null);
			}
			
			bindStarRow(v, starUsers.get(position));
			return v;
		} else {
			RecommentUserView v = (RecommentUserView)convertView;
			if (v == null) {
				v = new RecommentUserView(context);
				// The follow-button listeners set here are likewise replaced in bindRecommendRow
				// on each bind. The image and name listeners stay in place.
				v.firstName.setOnClickListener((FeaturedUserActivity)context);
			    v.firstImage.setOnClickListener((FeaturedUserActivity)context);
			    v.firstFollow.setOnClickListener((FeaturedUserActivity)context);
			    v.secondImage.setOnClickListener((FeaturedUserActivity)context);
			    v.secondFollow.setOnClickListener((FeaturedUserActivity)context);
			}
			
			// Row n shows recommended users 2n and 2n+1, e.g. row 1 shows indexes 2 and 3. The last
			// row of an odd count binds an empty member to its second half and hides that half.
			boolean paired = 2*position+1 < recommendUsers.size();
			// The placeholder member is bound like a real one, and then its half is set to
			// INVISIBLE, not GONE, so it keeps its space in the layout. Visibility is set in both
			// directions because recycled rows may come from a full or a half row.
			bindRecommendRow(v, recommendUsers.get(2*position), paired ? recommendUsers.get(2*position+1) : new Member(new JSONObject()));
			((View) v.secondImage.getParent()).setVisibility(paired ? View.VISIBLE : View.INVISIBLE);
			return v;
		}
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			// Section headers are empty Views: the titles are not rendered here.
			v = new View(context);
		}
        return v;
	}
	
	@Override
	public int getRowItemViewType(int section, int position) {
		// Row view type equals the section index, 0 or 1. This matches getRowViewTypeCount and
		// keeps star and recommend views from being recycled into each other.
		return section;
	}

	@Override
	public int getRowViewTypeCount() {
		return sectionTitles.length;
	}

	/**
	 * It does not notify the list, so the caller must call notifyDataSetChanged afterwards.
	 */
	public void clearEntries() {
		starUsers.clear();
		recommendUsers.clear();
	}
	
	/**
	 * The listeners capture this bind's entries and are reset on each bind, so a recycled row's
	 * buttons act on the members it currently shows. The userId is stored as the tag on both
	 * images and both follow buttons.
	 */
	private void bindRecommendRow(final RecommentUserView v, 
			final Member entry1, final Member entry2) {
		
		v.firstName.setText(entry1.name);
		v.secondName.setText(entry2.name);
		
		v.firstAvatar.loadAvatar(entry1.avatarFile, entry1.userId);
		ImageLoader.getInstance().display(entry1.lastPhotoUrl, v.firstImage);
		
		v.secondAvatar.loadAvatar(entry2.avatarFile, entry2.userId);
		ImageLoader.getInstance().display(entry2.lastPhotoUrl, v.secondImage);
		
		v.firstImage.setTag(entry1.userId);
		v.secondImage.setTag(entry2.userId);
		v.firstFollow.setTag(entry1.userId);
		v.secondFollow.setTag(entry2.userId);
		
		// setFollowView takes both flags at once, so both halves are refreshed together here and
		// after either click.
		v.setFollowView(entry1.followedBy, entry2.followedBy);
		
		v.firstFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If ViewUtil.checkLoggedIn returns false, the click changes neither the flag nor
				// the view.
				if (!ViewUtil.checkLoggedIn()) {
					return;
				}
				
				if (entry1.followedBy) {
					unfollow(entry1);
				} else {
					follow(entry1);
				}
				// This refresh runs right after follow or unfollow has changed followedBy locally,
				// so the button shows the new state before any server reply.
				v.setFollowView(entry1.followedBy, entry2.followedBy);
			}
		});
		
		v.secondFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ViewUtil.checkLoggedIn()) {
					return;
				}
				
				if (entry2.followedBy) {
					unfollow(entry2);
				} else {
					follow(entry2);
				}
				v.setFollowView(entry1.followedBy, entry2.followedBy);
			}
		});
	}
	
	private void bindStarRow(final StarUserView v, final Member entry) {
		v.likeCountView.setText(String.valueOf(entry.receivedLikesCount));
		v.storyCountView.setText(String.valueOf(entry.momentsCount));
		v.nameView.setText(entry.name);
		
		v.avatar.loadAvatar(entry.avatarFile, entry.userId);
		ImageLoader.getInstance().display(entry.lastPhotoUrl, v.image);
		v.image.setTag(entry.userId);
		v.followView.setTag(entry.userId);
		
		v.setFollowView(entry.followedBy);
		
		v.followView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!ViewUtil.checkLoggedIn()) {
					return;	
				}
				
				if (entry.followedBy) {
					unfollow(entry);
				} else {
					follow(entry);
				}
				v.setFollowView(entry.followedBy);
			}
		});
	}
	
	/**
	 * Sends a UserSet request with status "follow" and NoCache for the followee, then sets
	 * followedBy and shows a toast without awaiting the result. An id of 0 or less sends nothing,
	 * and the flag stays unchanged.
	 */
	private void follow(Member entry) {
		int followeeId = entry.userId;
		if (followeeId > 0) {
			RequestParams params = new RequestParams();
			params.add("status", "follow");
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.UserSet, params, null, ApiRequestTask.CachePolicy.NoCache, null, followeeId);
			entry.followedBy = true;
			MessageUtils.showToast(String.format(context.getResources().getString(R.string.v2_featured_followed), entry.name));
		}
	}
	
	/**
	 * This mirrors follow: the request uses status "unfollow" and then clears followedBy. An id of
	 * 0 or less does nothing.
	 */
	private void unfollow(Member entry) {
		int followeeId = entry.userId;
		if (followeeId > 0) {
			RequestParams params = new RequestParams();
			params.add("status", "unfollow");
			RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.UserSet, params, null, ApiRequestTask.CachePolicy.NoCache, null, followeeId);
			entry.followedBy = false;
			MessageUtils.showToast(String.format(context.getResources().getString(R.string.v2_featured_unfollowed), entry.name));
		}
	}
}
