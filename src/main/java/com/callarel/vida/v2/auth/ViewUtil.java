/*
 * Small UI helpers: a login check that shows a toast, sizing a view to half the screen width,
 * restarting a frame animation, and hiding the soft keyboard.
 */
package com.callarel.vida.v2.auth;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.callarel.util.DeviceUtils;
import com.callarel.util.MessageUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.config.SessionStore;

public class ViewUtil {
    
	static public boolean checkLoggedIn() {
		// Without stored credentials it shows a toast and returns false, and callers should stop
		// on false.
		if (!SessionStore.hasCredentials()) {
			MessageUtils.showToast(R.string.no_signin_opt_story);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Set a view's height to half of screen width
	 * 
	 * @param v
	 */
	static public void setHalfScreenHeight(View v) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (null != params) {
			// A 1080-pixel-wide screen gives a height of 540. A view with no layout params is left
			// unchanged.
			params.height = DeviceUtils.screenWidth / 2;
			v.setLayoutParams(params);
		}
	}
	
	/**
	 * Restart an animation
	 * 
	 * @param indicator
	 */
	static public void restartAnimation(ImageView indicator) {
		if (null == indicator) {
			return;
		}
		
		// The drawable must be an AnimationDrawable, or the cast throws ClassCastException.
		AnimationDrawable anim =
				(AnimationDrawable) indicator.getDrawable();
		if (null != anim) {
			// stop comes before start because AnimationDrawable.start does nothing while the
			// animation is running, so this pair replays it from the first frame.
			anim.stop();
			anim.start();
		}
	}
	
	/**
	 * Hide soft-keyboard
	 * 
	 * @param context
	 * @param view
	 */
	static public void hideKeyboard(Context context, View view) {
	    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // The keyboard is hidden only while the input method is active, using the view's
	    // application window token.
	    if (imm.isActive()) {
	        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	    }
	}
	
}
