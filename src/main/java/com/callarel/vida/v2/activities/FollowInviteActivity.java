/*
 * Hosts a four-page tabbed screen for finding people to follow or invite, with an inline search
 * mode that swaps the tabs out for a result list. Each page is a FollowInviteFragment built for
 * index 0 to 3, or taken back from the saved state by tag. Changing page asks the fragment for
 * that page to load if needed. While the search field has focus, the navigation bar, tabs and
 * pager are hidden and the search list is shown. The cancel button and the back key return to the
 * tabs by clearing that focus.
 */
package com.callarel.vida.v2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callarel.vida.R;
import com.callarel.vida.v2.adapter.SpanProvider;
import com.callarel.vida.v2.view.PagerTabView;
import com.callarel.vida.web.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class FollowInviteActivity extends BaseActivity {

	private View naviBar;
	private EditText searchEdit;
	private ListView searchList;

	private PagerTabView tabView;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private View cancelButton;
	private View leftButton;
	private View rightButton;
	/**
	 * Tags under which the four page fragments are saved and restored; the order must match the
	 * page indexes 0 to 3 built in onCreate.
	 */
	private String[] tabNames = {"contact", "vida", "weibo", "tencent"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// find views
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_followinvite_activity);
		
		leftButton = findViewById(R.id.v2_followinvite_navibar_left);
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The right button opens the in-app web page for user search, passing a relative path and
		// a localized title as extras.
		rightButton = findViewById(R.id.v2_followinvite_navibar_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FollowInviteActivity.this, WebViewActivity.class);
				intent.putExtra("url", "/user/search_h");
				intent.putExtra("title", getString(R.string.user_search));
				startActivity(intent);
			}
		});
		tabView = (PagerTabView) findViewById(R.id.v2_followinvite_tabview);
		viewPager = (ViewPager) findViewById(R.id.v2_followinvite_viewpager);

		// show tab and pager
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);
		// After recreation the fragment manager already holds the old pages, so they are fetched
		// by tag instead of being built again; otherwise a new fragment is made for each of the
		// four page indexes.
		if(savedInstanceState != null) {
			for(String tag: tabNames) {
				pagerAdapter.addFragment(getSupportFragmentManager().getFragment(savedInstanceState, tag));
			}
		} else {
			pagerAdapter.addFragment(FollowInviteFragment.newInstance(0));
			pagerAdapter.addFragment(FollowInviteFragment.newInstance(1));
			pagerAdapter.addFragment(FollowInviteFragment.newInstance(2));
			pagerAdapter.addFragment(FollowInviteFragment.newInstance(3));
		}

		viewPager.setAdapter(pagerAdapter);
		// A limit of 4 keeps every page's fragment alive while the user swipes among the four
		// tabs.
		viewPager.setOffscreenPageLimit(4);
		// The listener is set before the pager is attached, so page changes go through
		// pageChangeListener and lazy loading starts.
		tabView.setOnPageChangeListener(pageChangeListener);
		tabView.setViewPager(viewPager);

		cancelButton = findViewById(R.id.v2_followinvite_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing focus runs the unfocused branch of the focus listener below, which
				// restores the tabs and hides the keyboard.
				searchEdit.clearFocus();
			}
		});

		naviBar = findViewById(R.id.v2_followinvite_navibar);
		searchList = (ListView) findViewById(R.id.v2_followinvite_searchlist);
		searchEdit = (EditText) findViewById(R.id.v2_followinvite_search);

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true only for the search action consumes that key, which keeps the
				// field focused so search mode stays open; any other action goes on to the default
				// handling.
				return actionId == EditorInfo.IME_ACTION_SEARCH;
			}
		});

		searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					naviBar.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);

					tabView.setVisibility(View.GONE);
					viewPager.setVisibility(View.GONE);
					searchList.setVisibility(View.VISIBLE);
				} else {
					naviBar.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);

					tabView.setVisibility(View.VISIBLE);
					viewPager.setVisibility(View.VISIBLE);
					searchList.setVisibility(View.GONE);

					// Focus loss alone does not close the soft keyboard, so it is hidden
					// explicitly using the field's window token.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
				}
			}
		});
	}

	/**
	 * Backs the pager with a plain list of fragments filled through addFragment. It also gives the
	 * tab view an icon (getSpan) and a title for each position, both looked up by the same index.
	 */
	private class TabPagerAdapter extends FragmentPagerAdapter implements SpanProvider {

		/**
		 * Icons are matched to pages by position, so this array needs at least as many entries as
		 * there are fragments.
		 */
		private final int[] tabIcons = {R.drawable.tab_contacts, R.drawable.v2_vida_selected, R.drawable.v2_weibo_selected, R.drawable.v2_qq_selected};
		private final String[] tabTitles;
		private List<Fragment> fragments = new ArrayList<Fragment>();
		
		public TabPagerAdapter(FragmentManager fm, Context context) {
			super(fm);
			// Titles come from a string array resource and are indexed by page position in
			// getPageTitle.
			tabTitles = context.getResources().getStringArray(R.array.v2_icon);
		}

		public void addFragment(Fragment fragment) {
			this.fragments.add(fragment);
		}

		public Fragment getFragmentAt(int index) {
			return this.fragments.get(index);
		}

		@Override
		public int getSpan(int index) {
			return tabIcons[index];
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}
	}

	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	/**
	 * Each of the four page fragments is stored under its tag, so onCreate can fetch it back
	 * through getFragment.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for(int i = 0; i < 4; i++) {
			getSupportFragmentManager().putFragment(outState, tabNames[i], pagerAdapter.getFragmentAt(i));
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int select) {
			// The adapter returns the stored fragment for the position, which is cast to
			// FollowInviteFragment so that it loads its data only the first time it is shown.
			if(pagerAdapter.getItem(select) != null) {
				((FollowInviteFragment) pagerAdapter.getItem(select)).loadIfNeeded();
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Back first leaves search mode while the search field has focus; only a second back press
		// ends the screen with RESULT_OK.
		if(searchEdit.isFocused()) {
			searchEdit.clearFocus();
		} else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
