/*
 * Shows a swipeable cover carousel: a ViewPager of images, a page indicator, and a row of action
 * buttons for the current cover. setCovers replaces the list, resets to the first cover and
 * refreshes the adapter. Each page selection calls showCover, which updates the indicator and
 * rebinds the buttons. The adapter and this view share the covers list and a pool of ImageViews,
 * so pages destroyed by the pager are reused for new ones. Button views are reused across covers:
 * extras are hidden and missing ones are created.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.callarel.vida.R;
import com.callarel.vida.v2.image.ImageLoader;
import com.callarel.vida.v2.model.ActionMenu;
import com.callarel.vida.v2.widget.WrapLayout;
import com.callarel.vida.widget.PageOrderView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CoverView extends FrameLayout {
    private ViewPager pager;
    private PageOrderView orderView;
    private WrapLayout buttonsLayout;

    /**
     * Index of the cover whose buttons are shown.
     */
    private int currentIndex;
    /**
     * Shared with the adapter, which reads its size and items. setCovers stores the caller's list
     * reference, which may be null.
     */
    private List<ActionMenu> covers = new ArrayList<ActionMenu>();

    /**
     * destroyItem pushes to the front and instantiateItem polls from the front, so the most
     * recently destroyed image is reused first.
     */
    private LinkedList<ImageView> recycledImages = new LinkedList<ImageView>();

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            // While the user drags across two or more covers, the parent is told not to intercept,
            // so the swipe stays with the pager. Any other state, or a single cover, lets the
            // parent intercept again.
            if (state == ViewPager.SCROLL_STATE_DRAGGING && covers != null && covers.size() > 1) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            showCover(pos);
        }
    };

    public CoverView(Context context) {
        this(context, null);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.v2_cover, this);
        pager = (ViewPager) findViewById(R.id.v2_cover_page);
        orderView = (PageOrderView) findViewById(R.id.v2_cover_order);
        buttonsLayout = (WrapLayout) findViewById(R.id.v2_cover_buttons);

        pager.setAdapter(new CoverPagerAdapter());
        pager.setOnPageChangeListener(pageChangeListener);
        // Returning true for ACTION_DOWN means the pager's own onTouchEvent does not get the down
        // event. Every later event returns false and reaches it.
        pager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                switch (arg1.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * For a non-empty list, the indicator appears only with two or more covers. showCover(0) binds
     * the buttons before the adapter is notified and the pager jumps to page 0. A null or empty
     * list hides the indicator and every button.
     */
    public void setCovers(List<ActionMenu> list) {
        covers = list;
        currentIndex = 0;
        if (covers != null && !covers.isEmpty()) {
            if (covers.size() > 1) {
                orderView.setVisibility(VISIBLE);
                orderView.setTotal(covers.size());
            } else {
                orderView.setVisibility(INVISIBLE);
            }
            showCover(currentIndex);
            pager.getAdapter().notifyDataSetChanged();
            pager.setCurrentItem(currentIndex);
        } else {
            orderView.setVisibility(INVISIBLE);
            for (int i = 0; i < buttonsLayout.getChildCount(); i++) {
                buttonsLayout.getChildAt(i).setVisibility(GONE);
            }
            if (covers != null) {
                // Skipped for null because getCount reads covers.size().
                pager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * pos must be a valid index into covers. With 2 actions and 4 button children, two are bound
     * and shown and children 2 and 3 are hidden. With 5 actions and 3 children, all three are
     * rebound and 2 new buttons are appended.
     */
    private void showCover(int pos) {
        currentIndex = pos;
        orderView.setCurrent(pos);
        ActionMenu cover = covers.get(pos);
        int buttonCount = cover.actions.size();
        int buttonsChild = buttonsLayout.getChildCount();
        for (int i = 0; i < Math.min(buttonCount, buttonsChild); i++) {
            CoverButtonView btn = (CoverButtonView) buttonsLayout.getChildAt(i);
            btn.setVisibility(VISIBLE);
            btn.bindLink(cover.actions.get(i));
        }
        if (buttonCount < buttonsChild) {
            for (int i = buttonCount; i < buttonsChild; i++) {
                buttonsLayout.getChildAt(i).setVisibility(GONE);
            }
        } else {
            for (int i = buttonsChild; i < buttonCount; i++) {
                CoverButtonView btn = new CoverButtonView(getContext());
                btn.bindLink(cover.actions.get(i));
                buttonsLayout.addView(btn);
            }
        }
    }

    /**
     * Each page is a single ImageView that also serves as its own key, so isViewFromObject
     * compares by identity.
     */
    private class CoverPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(View container, int position, Object object) {
            ImageView img = (ImageView) object;
            ((ViewPager) container).removeView(img);
            recycledImages.push(img);
        }

        @Override
        public int getCount() {
            return covers.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ImageView img = null;
            // Only this branch creates ImageViews, so pooled ones already use CENTER_CROP.
            if (recycledImages.isEmpty()) {
                img = new ImageView(getContext());
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                img = recycledImages.poll();
            }
            ((ViewPager) container).addView(img);
            ActionMenu coverItem = covers.get(position);
            ImageLoader.getInstance().display(coverItem.file, img);
            return img;
        }
    }
}
