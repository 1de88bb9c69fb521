/*
 * Builds a horizontally scrolling strip of filter buttons and tracks which one is selected. Each
 * button lives in two places, the filterButtons list used for lookups and the container layout
 * that draws it, and the positions passed to addFilterAt index both. Activity filters are split:
 * sticky ones get their own buttons, while non-sticky ones are grouped behind one activity button
 * that opens the activity view. A selection by click, id or name unmarks the old button, reports
 * the old and new effect to the listener and marks the new button. Id and name lookups fall back
 * to the activity view and then to the first button.
 */
package com.callarel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

import java.util.ArrayList;
import java.util.List;

public class CameraFilterBar extends FrameLayout {
    /**
     * Horizontal layout inside the scroll view that holds the button views; its child order
     * follows the positions given to addFilterAt and addFilters.
     */
    protected LinearLayout container;
    /**
     * Created at most once, by addFilters, when there are non-sticky activity filters; null until
     * then.
     */
    protected CameraActivityFilterButton activityButton;
    /**
     * Null until the first selection; the "old" effect reported to the listener is read from this
     * button.
     */
    protected CameraFilterButton selectedButton;
    /**
     * List searched by selectFilterById, selectFilterByName and hasFilter; once the activity
     * button exists it is inserted here at index 2.
     */
    protected List<CameraFilterButton> filterButtons = new ArrayList<CameraFilterButton>();
    private OnFilterChangedListener filterListener;

    public interface OnFilterChangedListener {
        public void onFilterChanged(CameraFilterBar cfb, Effect oldFilter, Effect newFilter);
    };

    private CameraActivityView activityView;
    private CameraActivity activity;

    public CameraFilterBar(Context context, AttributeSet attr, int defstyle) {
        super(context, attr, defstyle);
        initViews();
    }

    public CameraFilterBar(Context context, AttributeSet attr) {
        super(context, attr);
        initViews();
    }

    public CameraFilterBar(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        HorizontalScrollView scrollview = new HorizontalScrollView(getContext());
        scrollview.setHorizontalFadingEdgeEnabled(false);
        scrollview.setHorizontalScrollBarEnabled(false);
        scrollview.setFadingEdgeLength(0);
        scrollview.setVerticalFadingEdgeEnabled(false);
        scrollview.setVerticalScrollBarEnabled(false);
        scrollview.setBackgroundResource(R.color.transparent);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setPadding(DeviceUtils.dpToPx(4), 0, DeviceUtils.dpToPx(4), 0);
        container.setBackgroundResource(R.color.transparent);
        scrollview.addView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.transparent);
        addView(scrollview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The cast requires the view to be created with a CameraActivity as its context, otherwise
        // construction throws ClassCastException.
        activity = (CameraActivity) getContext();
    }

    public void setActivityView(CameraActivityView view) {
        activityView = view;
    }

    public void addFilter(Effect filter) {
        // Appending uses the list size as the position, which is also the next child index in the
        // container.
        addFilterAt(filter, filterButtons.size());
    }

    /**
     * pos must be valid for both filterButtons and container (0 to the current size), since the
     * same index is used for both inserts.
     */
    public void addFilterAt(Effect filter, int pos) {
        final CameraFilterButton btn = new CameraFilterButton(getContext(), filter);
        final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(DeviceUtils.dpToPxAdjusted(61),
                LinearLayout.LayoutParams.MATCH_PARENT);
        // Each button is 61dp wide (adjusted), fills the bar height and has an 8dp gap on its
        // right.
        layout.rightMargin = DeviceUtils.dpToPx(8);
        btn.setTextSize(11);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CameraFilterButton btn = (CameraFilterButton) v;

                // The listener runs before the selection flags change, so selectedButton still
                // holds the previous button and its effect can be passed as the old filter.
                if (filterListener != null) {
                    filterListener.onFilterChanged(CameraFilterBar.this, selectedButton != null ? selectedButton
                            .getCameraFilter() : null, btn != null ? btn.getCameraFilter() : null);
                }

                if (selectedButton != null) {
                    selectedButton.setSelected(false);
                }
                btn.setSelected(true);
                selectedButton = btn;

                // save current camera filter
                CameraPrefs.setLastFilter(btn.getCameraFilter().getEffectId());

                // A regular button hides the activity view, so a choice outside the activity group
                // closes that panel.
                if (activityView != null) {
                    activityView.setVisibility(View.INVISIBLE);
                }

                Effect cf = btn.getCameraFilter();
                // The message view shows an activity filter's description; null hides any message
                // shown earlier.
                if (cf instanceof ActivityFilter) {
                    activity.messageView.showFilterMessage((ActivityFilter) cf);
                } else {
                    activity.messageView.showFilterMessage((ActivityFilter) null);
                }

            }
        });

        filterButtons.add(pos, btn);
        container.addView(btn, pos, layout);

        // If addFilters created the activity button while this list was empty, it went only into
        // the container; this puts it into the list at index 2 to match its container position.
        if (activityButton != null && !filterButtons.contains(activityButton)) {
            filterButtons.add(2, activityButton);
        }
    }

    public void addFilters(List<ActivityFilter> filters) {
        // Sticky activity filters go right after the first two buttons, or after the activity
        // button at index 2 when it is in the list; for example, with [A, B, Act] two sticky
        // filters land at 3 and 4.
        int pos = 2;
        if (filters.size() > 0) {
            List<ActivityFilter> stickyFilters = new ArrayList<ActivityFilter>();

            final List<ActivityFilter> unstickyFilters = new ArrayList<ActivityFilter>();

            for (ActivityFilter filter : filters) {
                if (filter.isSticky()) {
                    stickyFilters.add(filter);
                } else {
                    unstickyFilters.add(filter);
                }
            }

            // The button is built only on the first call that has non-sticky filters; its click
            // handler keeps this call's unstickyFilters, so later calls do not change what it
            // opens.
            if (activityButton == null && unstickyFilters.size() > 0) {
                activityButton = new CameraActivityFilterButton(getContext());

                for (ActivityFilter filter : unstickyFilters) {
                    // The badge shows when at least one non-sticky filter is still enabled;
                    // selecting an activity filter's button disables it, so enabled here marks a
                    // filter not yet picked.
                    if (filter.isEnabled()) {
                        activityButton.setNewNotify(true);
                        break;
                    }
                }

                final LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(DeviceUtils.dpToPxAdjusted(61),
                        LinearLayout.LayoutParams.MATCH_PARENT);
                layout.rightMargin = DeviceUtils.dpToPx(8);
                activityButton.setTextSize(11);

                activityButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike regular buttons, this click neither calls the listener nor saves
                        // the last filter; it only moves the selection and hands over to the
                        // activity view.
                        if (selectedButton != null) {
                            selectedButton.setSelected(false);
                        }
                        activityButton.setSelected(true);
                        selectedButton = activityButton;
                        // Several non-sticky filters open the activity view so the user can
                        // choose; with exactly one, that filter is selected straight away by id.
                        // setActivityView must have been called first.
                        if (unstickyFilters.size() > 1) {
                            activityView.setVisibility(View.VISIBLE);
                        } else {
                            // single
                            activityView.selectFilterById(unstickyFilters.get(0).getEffectId());
                        }
                    }
                });

                if (filterButtons.size() > 0) {
                    filterButtons.add(2, activityButton);
                }
                // The container insert at index 2 needs at least two children already in the
                // container.
                container.addView(activityButton, 2, layout);
            }

            if (stickyFilters.size() > 0) {
                if (filterButtons.contains(activityButton)) {
                    pos = 3;
                }
                // hasFilter skips filters whose effect id is already on a button, and pos advances
                // only for added ones, so repeated calls add no duplicates and leave no gaps.
                for (ActivityFilter filter : stickyFilters) {
                    if (!hasFilter(filter)) {
                        addFilterAt(filter, pos++);
                    }
                }
            }
        }
    }

    public void selectActivityFilter(ActivityFilter activityFilter) {
        // Only logs and notifies; selectedButton is not changed, so the old effect reported is
        // whatever button is currently selected.
        DebugLogger.trackEventWithParams("camerafilter", "activityfilter", activityFilter.getDisplayName());
        if (filterListener != null) {
            filterListener.onFilterChanged(CameraFilterBar.this,
                    selectedButton != null ? selectedButton.getCameraFilter() : null,
                    activityFilter);
        }
    }

    /**
     * @param filterId
     * @return true if exists, otherwise false
     */
    public boolean selectFilterById(int filterId) {
        // Scans the buttons for a matching effect id; if none matches it asks the activity view,
        // and if that also fails it selects the first button but still returns false.
        boolean found = false;
        // The loop does not stop at a match; if two buttons share an id, both are processed in
        // turn, the listener fires twice and the last one stays selected.
        for (CameraFilterButton cf : filterButtons) {
            if (cf.getCameraFilter() != null && cf.getCameraFilter().getEffectId() == filterId) {
                found = true;

                if (selectedButton != null) {
                    selectedButton.setSelected(false);
                }

                DebugLogger.trackEventWithParams("camerafilter", "commonfilter", cf.getFilterName());

                // Here the old button is unmarked before the listener is called, but
                // selectedButton still points to it, so the old effect is reported correctly.
                if (filterListener != null) {
                    filterListener.onFilterChanged(CameraFilterBar.this,
                            selectedButton != null ? selectedButton.getCameraFilter() : null,
                            cf != null ? cf.getCameraFilter() : null);
                }

                selectedButton = cf;

                if (selectedButton != null) {
                    selectedButton.setSelected(true);
                }
            }
        }

        if (!found) {
            // activityView must be set by this point, because it is called whenever no button
            // matches.
            found = activityView.selectFilterById(filterId);
        }

        if (!found && filterButtons.size() > 0) {
            // Fallback, e.g. an unknown id 99 selects the first button through a nested call and
            // this call still returns false.
            selectFilterById(filterButtons.get(0).getCameraFilter().getEffectId());
        }

        return found;
    }

    public boolean selectFilterByName(String filterName) {
        // Display names are compared exactly with equals; a null name changes nothing and returns
        // false.
        boolean found = false;

        if (filterName != null) {
            for (CameraFilterButton cf : filterButtons) {
                if (cf.getCameraFilter() != null && cf.getCameraFilter().getDisplayName().equals(filterName)) {
                    found = true;

                    if (selectedButton != null) {
                        selectedButton.setSelected(false);
                    }

                    DebugLogger.trackEventWithParams("camerafilter", "commonfilter", cf.getFilterName());

                    if (filterListener != null) {
                        filterListener.onFilterChanged(CameraFilterBar.this,
                                selectedButton != null ? selectedButton.getCameraFilter() : null,
                                cf != null ? cf.getCameraFilter() : null);
                    }

                    selectedButton = cf;

                    if (selectedButton != null) {
                        selectedButton.setSelected(true);
                    }
                }
            }

            if (!found) {
                found = activityView.selectFilterByName(filterName);
            }

            if (!found && filterButtons.size() > 0) {
                // The fallback selects the first button by its effect id, not by name.
                selectFilterById(filterButtons.get(0).getCameraFilter().getEffectId());
            }
        }

        return found;
    }

    /**
     * Two filters count as the same when their effect ids are equal; buttons with no filter are
     * skipped.
     */
    private boolean hasFilter(Effect filter) {
        for (CameraFilterButton btn : filterButtons) {
            if (btn.getCameraFilter() != null && btn.getCameraFilter().getEffectId() == filter.getEffectId()) {
                return true;
            }
        }
        return false;
    }

    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        filterListener = listener;
    }
}
