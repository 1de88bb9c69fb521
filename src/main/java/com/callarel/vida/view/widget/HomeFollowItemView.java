/*
 * A vertical row for one user relation, holding an avatar, a name, an optional section header and
 * up to two action buttons whose labels depend on the relation type. bind() fills the row and
 * stores the user. The row click and both button clicks read that stored user, so they do nothing
 * before the first bind. Button clicks go to the parent fragment, which must be set with
 * setParentFragment and must be a UserProfileFragment, as the cast in onClick requires.
 */
package com.callarel.vida.view.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.activity.UserActivity;
import com.callarel.vida.v2.activities.UserProfileFragment;
import com.callarel.vida.v2.model.TypedUserRef;

public class HomeFollowItemView extends LinearLayout implements View.OnClickListener {
    private TypedUserRef follow;
    private NewAvatarView avatarView;
    private TextView nameView;
    private TextView headerView;
    private TextView leftButton;
    private TextView actionButton;
    private Fragment parentFragment;
    
    public HomeFollowItemView(Context context) {
        this(context, null);
    }

    public HomeFollowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        setPadding(DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(10), DeviceUtils.dpToPx(10), 0);
        // Inflating with this row as root attaches the layout's children to it, so the
        // findViewById calls below find them here.
        LayoutInflater.from(context).inflate(R.layout.new_home_follow_item, this);
        avatarView = (NewAvatarView) findViewById(R.id.new_home_follow_item_avatar);
        nameView = (TextView) findViewById(R.id.new_home_follow_item_name);
        headerView = (TextView) findViewById(R.id.new_home_follow_header);
        actionButton = (TextView) findViewById(R.id.new_home_follow_item_btn);
        actionButton.setOnClickListener(this);
        leftButton = (TextView) findViewById(R.id.new_home_follow_item_left_btn);
        leftButton.setOnClickListener(this);
        // Tapping anywhere else on the row opens that user's page, using the stored user id.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (follow != null) {
                    Intent intent = new Intent(getContext(), UserActivity.class);
                    intent.putExtra("id", follow.userId);
                    getContext().startActivity(intent);
                }
            }
        });
    }
    
    public void setParentFragment(Fragment f) {
        parentFragment = f;
    }

    /**
     * A null header hides the header view; any other string, including an empty one, shows it.
     */
    public void bind(TypedUserRef follow, String header) {
        if (header == null) {
            headerView.setVisibility(View.GONE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.setText(header);
        }
        this.follow = follow;
        // Both buttons are reset before the switch so that a row bound again does not keep the
        // state of its previous type. Type 3 then reveals the left button, and type 2 hides both.
        actionButton.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.INVISIBLE);
        switch (follow.type) {
        case 0:
            actionButton.setText(R.string.follow_follow_cancel);
            break;
        case 1:
            actionButton.setText(R.string.follow_followed_remove);
            break;
        case 2:
            actionButton.setVisibility(View.INVISIBLE);
            leftButton.setVisibility(View.INVISIBLE);
            break;
        case 3:
            leftButton.setVisibility(View.VISIBLE);
            leftButton.setText(R.string.follow_pending_agree);
            actionButton.setText(R.string.follow_pending_reject);
            break;
        default:
            break;
        }
        avatarView.bind(follow);
        nameView.setText(this.follow.name);
    }

    @Override
    public void onClick(View v) {
        // Without a bound user or a parent fragment there is nothing to update, so the click is
        // dropped.
        if (follow == null || parentFragment == null) return;
        String operType = null;
        // The right button's operation follows the type; for example, type 1 sends remove. For
        // type 2 or an unknown type, operType stays null and is passed on as null.
        if (v.getId() == R.id.new_home_follow_item_btn) {
            switch (follow.type) {
            case 0:
                operType = "unfollow";
                break;
            case 1:
                operType = "remove";
                break;
            case 3:
                operType = "reject";
                break;
            default:
                break;
            }
        } else if (v.getId() == R.id.new_home_follow_item_left_btn) {
            operType = "agree";
        }
        ((UserProfileFragment) parentFragment).updateRelation(follow.userId, operType);
    }
}
