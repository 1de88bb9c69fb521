/*
 * Row for a friend-finding list that either invites a phone contact by SMS or follows an existing
 * user. bind stores the row's data map, its type and a weak link to the owning adapter, then
 * shapes the row for that type. onClick reads that stored state, so a row must be bound before it
 * is tapped. Tapping the content opens the user's profile when a user is present, and a follow tap
 * sends the request, shows a toast and removes the row through the adapter.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.adapter.FollowInviteAdapter;
import com.callarel.vida.v2.api.ApiConfig;
import com.callarel.vida.v2.api.RequestExecutor;
import com.callarel.vida.v2.api.RequestParams;
import com.callarel.vida.v2.model.Friend;
import com.callarel.vida.widget.HelveTextView;
import com.callarel.vida.widget.MaskAvatarView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class FollowInviteItemView extends LinearLayout implements View.OnClickListener {

    private MaskAvatarView avatar;

    private HelveTextView nameText;

    private HelveTextView actionButton;

    private View contentView;

    private Map<String, Object> data;

    private int type;

    /**
     * Weak so the row does not keep the adapter alive; if it has been collected, the follow tap
     * skips removal.
     */
    private WeakReference<FollowInviteAdapter> adapterRef;

    public FollowInviteItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_buddy_item, this);
        avatar = (MaskAvatarView) findViewById(R.id.view_buddy_item_avatar);
        nameText = (HelveTextView) findViewById(R.id.view_buddy_item_name);
        actionButton = (HelveTextView) findViewById(R.id.view_buddy_item_button);
        // Only the content area and action button get this listener; the avatar is made
        // non-clickable so it does not take taps itself.
        setOnClickListener(null);
        actionButton.setOnClickListener(this);
        contentView = findViewById(R.id.view_buddy_item_content);
        contentView.setOnClickListener(this);
        avatar.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.view_buddy_item_content:
            if (data.get("user") != null) {
                Intent i = new Intent(getContext(), UserActivity.class);
                // userId is a String here; parseInt throws NumberFormatException if it is not a
                // decimal integer.
                i.putExtra("id", Integer.parseInt(((Friend) data.get("user")).userId));
                getContext().startActivity(i);
            }
            break;
        case R.id.view_buddy_item_button:
            if (type == 0) {
                // Type 0 rows carry the contact's number in data1 and send a prefilled invite to
                // it.
                Uri uri = Uri.parse("smsto:" + data.get("data1"));
                Intent i = new Intent(Intent.ACTION_SENDTO, uri);
                i.putExtra("sms_body", getContext().getString(R.string.invite_msg));
                // startActivity throws if no app handles the SMS intent; the exception is only
                // logged.
                try {
                    getContext().startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                RequestParams params = new RequestParams();
                params.add("user_id", ((Friend) data.get("user")).userId);
                params.add("type", "favourite");
                // The request has no callback, so the toast and removal below happen without
                // waiting for its result.
                RequestExecutor.getInstance().requestApi(ApiConfig.ApiType.RelationSet, params,
                        null, getContext());
                String str = getContext().getString(R.string.followed_user);
                MessageUtils.showToast(String.format(str, ((Friend) data.get("user")).name));
                FollowInviteAdapter adapter = adapterRef.get();
                if (adapter != null) {
                    adapter.remove(data);
                }
            }

            break;
        default:
            break;
        }
    }

    public void bind(Map<String, Object> map, FollowInviteAdapter adapter) {
        data = map;
        adapterRef = new WeakReference<FollowInviteAdapter>(adapter);
        // Unboxing throws NullPointerException if the map has no type entry.
        type = (Integer) map.get("type");
        if (type == 0) {
            avatar.setVisibility(GONE);
            String name = (String) map.get("display_name");
            // Only an empty name gets the placeholder; a null name is passed to setText unchanged.
            if ("".equals(name)) {
                name = getContext().getString(R.string.v2_followinvite_unknown);
            }
            nameText.setText(name);
            actionButton.setText(R.string.invite_contacts);

        } else {
            avatar.setVisibility(VISIBLE);
            actionButton.setBackgroundResource(R.drawable.v2_rectangle_purple);
            Friend friend = ((Friend) map.get("user"));
            avatar.loadAvatar(friend.avatarUrl, Integer.parseInt(friend.userId));
            nameText.setText(friend.name);
            actionButton.setText(R.string.follow_follow_add);
        }
    }
}
