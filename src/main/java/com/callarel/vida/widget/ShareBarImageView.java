/*
 * Toggle image for the share target named by the vendor attribute, where the selected state means
 * the item will be shared to that vendor. refreshBinding asks SessionStore whether the vendor is
 * bound and sets the selection to match. A click deselects a selected item or selects a bound one.
 * For an unbound vendor it asks the user to bind and opens the sync settings page. getVendor
 * exposes the vendor only while the item is selected.
 */
package com.callarel.vida.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.callarel.vida.AttrIds;
import com.callarel.vida.R;
import com.callarel.vida.v2.config.SessionStore;
import com.callarel.vida.web.SyncWebViewActivity;

public class ShareBarImageView extends ImageView implements View.OnClickListener {

	private String vendor;
	/**
	 * Cached result of SessionStore.hasVendor; it changes only when refreshBinding runs again, so
	 * the binding screen's result must be followed by that call.
	 */
	private boolean bound;

	public ShareBarImageView(Context context) {
		this(context, null);
	}

	public ShareBarImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShareBarImageView(Context context, AttributeSet attrs, int defStyle) {
		// defStyle goes to obtainStyledAttributes as the default style attribute, not to the
		// ImageView constructor.
		super(context, attrs);
		if (attrs != null) {
			TypedArray array = context.obtainStyledAttributes(attrs, AttrIds.Styleable.ShareBar,
					defStyle, 0);
			vendor = array.getString(AttrIds.Styleable.ShareBar_vendor);
			array.recycle();
		}
		refreshBinding();
		setOnClickListener(this);
	}

	public void refreshBinding() {
		bound = SessionStore.hasVendor(vendor);
		setSelected(bound);
	}

	public String getVendor() {
		// Null means this vendor should not get the share, whether it was deselected or never
		// bound.
		return this.isSelected() ? vendor : null;
	}

	@Override
	public void onClick(View v) {
		if (this.isSelected()) {
			setSelected(false);
		} else if (bound) {
			setSelected(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getContext().getString(R.string.photo_edit_bind_dialog))
					.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cast requires the view's context to be an Activity, which
							// receives the result under request code 3233.
							Intent intent = new Intent(getContext(), SyncWebViewActivity.class);
							intent.putExtra("url", "/account/sync_settings");
							((Activity) getContext()).startActivityForResult(intent, 3233);
						}
					}).setNegativeButton(getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			builder.create().show();
		}
	}
}
