/*
 * Row of five share-target icons used when uploading; each icon is a toggle whose selected state
 * means the upload should be shared there. The constructor preselects icons from the current
 * user's vendor string, taps flip them, and getShare turns the selected icons into one joined
 * string of target tokens.
 */
package com.callarel.vida.v2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callarel.util.AppUtils;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.config.SessionStore;

import java.util.ArrayList;
import java.util.List;

public class UploadShareBar extends LinearLayout implements View.OnClickListener {

	private ImageView weiboIcon;
	private ImageView qqIcon;
	private ImageView doubanIcon;
	private ImageView renrenIcon;
	private ImageView kaixinIcon;

	public UploadShareBar(Context context) {
		this(context, null);
	}

	public UploadShareBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(HORIZONTAL);

		weiboIcon = new ImageView(context);
		weiboIcon.setImageResource(R.drawable.v2_weibo_icon);
		weiboIcon.setOnClickListener(this);
		// Each icon gets its own params from createIconParams: 30dp square with equal weight, so
		// the five icons spread evenly across the row.
		addView(weiboIcon, createIconParams());

		qqIcon = new ImageView(context);
		qqIcon.setImageResource(R.drawable.v2_qq_icon);
		qqIcon.setOnClickListener(this);
		addView(qqIcon, createIconParams());

		doubanIcon = new ImageView(context);
		doubanIcon.setImageResource(R.drawable.v2_douban_icon);
		doubanIcon.setOnClickListener(this);
		addView(doubanIcon, createIconParams());

		renrenIcon = new ImageView(context);
		renrenIcon.setImageResource(R.drawable.v2_renren_icon);
		renrenIcon.setOnClickListener(this);
		addView(renrenIcon, createIconParams());

		kaixinIcon = new ImageView(context);
		kaixinIcon.setImageResource(R.drawable.v2_kaixin_icon);
		kaixinIcon.setOnClickListener(this);
		addView(kaixinIcon, createIconParams());

		// Preselection is a substring test on the vendor string, so a vendor value that contains
		// several of these substrings selects each matching icon.
		String vendor = SessionStore.getUserVendor();
		weiboIcon.setSelected(vendor.contains("weiboer"));
		qqIcon.setSelected(vendor.contains("qq"));
		doubanIcon.setSelected(vendor.contains("douban"));
		renrenIcon.setSelected(vendor.contains("renren"));
		kaixinIcon.setSelected(vendor.contains("kaixin"));
	}

	/**
	 * Tokens are added in fixed icon order whatever the tap order; for the second and fifth icons
	 * the token is longer than the substring the constructor tests, e.g. a two-letter match emits
	 * a hyphenated token. With nothing selected, join receives an empty list.
	 */
	public String getShare() {
		List<String> shareList = new ArrayList<String>();

		if (weiboIcon.isSelected()) {
			shareList.add("weiboer");
		}
		if (qqIcon.isSelected()) {
			shareList.add("qq-weibo");
		}
		if (doubanIcon.isSelected()) {
			shareList.add("douban");
		}
		if (renrenIcon.isSelected()) {
			shareList.add("renren");
		}
		if (kaixinIcon.isSelected()) {
			shareList.add("kaixin001");
		}

		return AppUtils.join(shareList);
	}

	private LayoutParams createIconParams() {
		LayoutParams param = new LayoutParams(DeviceUtils.dpToPx(30), DeviceUtils.dpToPx(30));
		param.weight = 1;
		param.gravity = Gravity.CENTER_VERTICAL;
		return param;
	}

	@Override
	public void onClick(View view) {
		// All five icons share this handler; only the tapped icon's selected state flips.
		view.setSelected(!view.isSelected());
	}
}
