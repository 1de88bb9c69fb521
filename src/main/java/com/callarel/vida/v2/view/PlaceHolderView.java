/*
 * Shows one of several empty-state messages on a placeholder layout inflated in the constructor.
 * Each setter sets the same five child views for one situation: friends area, privacy area,
 * button, text and root. setFeeds, setNoSelf, setStory and setComments hide the whole root when
 * passed false. setFollow and setFollower always leave the root and friends area visible and only
 * toggle the message. The views are shared, so the last setter called decides what is shown.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.callarel.vida.R;

public class PlaceHolderView extends FrameLayout {
    
    private View rootView;
    private View friendsView;
    private View privacyView;
    private TextView buttonView;
    private TextView contentView;
    
    public PlaceHolderView(Context context) {
        this(context, null);
    }

    public PlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context); 
        // The layout is inflated straight into this FrameLayout, so the lookups below search its
        // new children.
        inflater.inflate(R.layout.v2_home_placeholder, this);
        rootView = findViewById(R.id.v2_home_placeholder_root);
        friendsView = findViewById(R.id.v2_home_placeholder_friends);
        privacyView = findViewById(R.id.v2_home_placeholder_privacy);
        buttonView = (TextView) findViewById(R.id.v2_home_placeholder_button);
        contentView = (TextView) findViewById(R.id.v2_home_placeholder_content);
    }
    
    /**
     * Empty feed: the message and the button, without the friends or privacy areas.
     */
    public void setFeeds(boolean show) {
        if (show) {
            friendsView.setVisibility(View.GONE);
            privacyView.setVisibility(View.GONE);
            buttonView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_feeds);            
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Private profile: the privacy area with its message and no button.
     */
    public void setNoSelf(boolean show) {
        if (show) {
            friendsView.setVisibility(View.GONE);
            privacyView.setVisibility(View.VISIBLE);
            buttonView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_privacy);            
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Text only, with the empty-story message.
     */
    public void setStory(boolean show) {
        if (show) {
            friendsView.setVisibility(View.GONE);
            privacyView.setVisibility(View.GONE);
            buttonView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_story);            
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    
    /**
     * Text only, with the empty-comments message.
     */
    public void setComments(boolean show) {
        if (show) {
            friendsView.setVisibility(View.GONE);
            privacyView.setVisibility(View.GONE);
            buttonView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_comment);            
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * The friends area stays visible either way; false hides only the button and the message.
     */
    public void setFollow(boolean show) {
        if (show) {
            privacyView.setVisibility(View.GONE);
            buttonView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_follow);            
        } else {
            privacyView.setVisibility(View.GONE);
            buttonView.setVisibility(View.GONE);
            contentView.setVisibility(View.GONE);
        }
        friendsView.setVisibility(View.VISIBLE);            
        rootView.setVisibility(View.VISIBLE);
    }
    

    /**
     * Like setFollow, but the button is never shown; false leaves only the friends area.
     */
    public void setFollower(boolean show) {
        if (show) {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(R.string.v2_empty_follower);            
        } else {
            contentView.setVisibility(View.GONE);
        }
        
        privacyView.setVisibility(View.GONE);
        buttonView.setVisibility(View.GONE);
        friendsView.setVisibility(View.VISIBLE);            
        rootView.setVisibility(View.VISIBLE);
    }

}
