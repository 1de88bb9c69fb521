/*
 * Pages through slide images, one StoryShowBigImg per page. Page views are kept in a weak cache
 * keyed by position, so instantiateItem reuses a page's view while it is still cached and creates
 * a new one otherwise.
 */
package com.callarel.vida.v2.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.callarel.vida.view.slideshow.SlideItem;
import com.callarel.vida.v2.widget.StoryShowBigImg;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

public class StoryShowPagerAdapter extends PagerAdapter {

	private Context context;
	/**
	 * Weak keys let entries disappear after garbage collection. A missing entry only means a new
	 * view is built.
	 */
	private WeakHashMap<Integer, StoryShowBigImg> imageCache = new WeakHashMap<Integer, StoryShowBigImg>();
	private ArrayList<SlideItem> datas = new ArrayList<SlideItem>();

	public StoryShowPagerAdapter(Context context) {
		this.context = context;
	}

	public void setImages(List<SlideItem> datas) {
		this.datas.clear();
		addImages(datas);
	}

	/**
	 * Neither setImages nor addImages notifies the pager. Callers must call notifyDataSetChanged
	 * after changing the images.
	 */
	public void addImages(List<SlideItem> datas) {
		this.datas.addAll(datas);
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	/**
	 * The view is only detached here. Its cache entry stays, so the same view can be reused at
	 * that position.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);

	}

	@Override
	public Object instantiateItem(View collection, int position) {
		StoryShowBigImg imageView = imageCache.get(position);
		if (imageView == null) {
			imageView = new StoryShowBigImg(context);
		}
		imageView.show(datas.get(position));
		imageCache.put(position, imageView);
		((ViewPager) collection).addView(imageView);
		return imageView;
	}
	
	@Override
	public int getItemPosition(Object object) {
	    // POSITION_NONE makes ViewPager drop and re-create every page on notifyDataSetChanged, so
	    // replaced images are shown.
	    return POSITION_NONE;
	};
}
