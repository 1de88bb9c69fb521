/*
 * Builds the login screen, sending each provider button to a MainActivity login or signup method
 * and revealing three extra provider buttons on demand. onCreateView inflates the layout,
 * registers the fragment itself as click listener for six buttons and formats the terms line.
 * onClick then dispatches by view id. The fragment must be hosted by MainActivity, because every
 * click casts getActivity() to it.
 */
package com.callarel.vida.v2.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callarel.vida.R;

public class LoginFragment extends Fragment implements View.OnClickListener {

	/**
	 * The three secondary buttons and the expand button are kept as fields because the expand
	 * handler touches them after onCreateView has returned.
	 */
	private View expandButton, renrenButton, doubanButton, kaixinButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_login, container, false);
		View button;
		button = view.findViewById(R.id.v2_login_weibo);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.v2_login_qq);
		button.setOnClickListener(this);
		button = view.findViewById(R.id.v2_login_vida);
		button.setOnClickListener(this);
		renrenButton = view.findViewById(R.id.v2_login_renren);
		renrenButton.setOnClickListener(this);
		doubanButton = view.findViewById(R.id.v2_login_douban);
		doubanButton.setOnClickListener(this);
		kaixinButton = view.findViewById(R.id.v2_login_kaixin);
		kaixinButton.setOnClickListener(this);
		expandButton = view.findViewById(R.id.v2_login_expand);
		// Expanding is one-way: the expand button hides itself, and nothing in this fragment hides
		// the three extra buttons again.
		expandButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				renrenButton.setVisibility(View.VISIBLE);
				doubanButton.setVisibility(View.VISIBLE);
				kaixinButton.setVisibility(View.VISIBLE);
				expandButton.setVisibility(View.GONE);
			}
		});
		TextView termsTextView = (TextView) view
				.findViewById(R.id.v2_login_terms);
		String termsText = getActivity().getString(R.string.v2_login_terms);
		// The terms string is appended last so its span can be found as the final
		// termsText.length() characters; a 10-character privacy text plus a 6-character terms text
		// gives the span 10 to 16.
		String text = getActivity().getString(R.string.v2_login_privacy)
				+ termsText;
		SpannableString spanText = new SpannableString(text);
		spanText.setSpan(new UnderlineSpan(),
				text.length() - termsText.length(), text.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Both spans cover the same range, so the terms part is underlined and also acts as a
		// tappable link.
		spanText.setSpan(new URLSpan("vida-http://api2.example:15097/terms"),
				text.length() - termsText.length(),
				text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		termsTextView.setText(spanText);
		// Without LinkMovementMethod the URLSpan would only be drawn and would not respond to
		// taps.
		termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}

	@Override
	public void onClick(View v) {
		// Renren and douban share openLogin with a provider key, while qq, weibo and kaixin have
		// their own MainActivity methods; ids with no case are ignored.
		switch (v.getId()) {
		case R.id.v2_login_qq:
			((MainActivity) getActivity()).loginWithTencent();
			break;
		case R.id.v2_login_weibo:
			((MainActivity) getActivity()).loginWithWeiboSso();
			break;
		case R.id.v2_login_vida:
			((MainActivity) getActivity()).openSignup();
			break;
		case R.id.v2_login_renren:
			((MainActivity) getActivity()).openLogin("renren");
			break;
		case R.id.v2_login_kaixin:
			((MainActivity) getActivity()).loginWithKaixin();
			break;
		case R.id.v2_login_douban:
			((MainActivity) getActivity()).openLogin("douban");
			break;
		}
	}
}
