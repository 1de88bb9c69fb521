/*
 * Builds and runs the filter strip of the camera screen. setupFilterBar creates the built-in
 * effects once, adds them and any server-provided activity filters to the bar, and passes each
 * selection change on to the activity. Visibility changes go through setFilterBarVisible, which
 * plays a show or hide animation whose listeners resize the control view and move the bar's bottom
 * margin. restoreFilterSelection selects either a name queued by setPendingFilter or the last
 * saved filter id. setupFilterBar must run before these calls, since it sets up the bar and both
 * animations.
 */
package com.callarel.camera;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.callarel.api.ApiConfig;
import com.callarel.api.ApiManager;
import com.callarel.camera.filter.ActivityFilter;
import com.callarel.camera.filter.BloomFilter;
import com.callarel.camera.filter.AncientFilter;
import com.callarel.camera.filter.BeautyFilter;
import com.callarel.camera.filter.BlackAndWhiteFilter;
import com.callarel.camera.filter.ChildFilter;
import com.callarel.camera.filter.DecolorFilter;
import com.callarel.camera.filter.DreamFilter;
import com.callarel.camera.filter.Effect;
import com.callarel.camera.filter.FadeFilter;
import com.callarel.camera.filter.Filter1984;
import com.callarel.camera.filter.GlitchFilter;
import com.callarel.camera.filter.GreenTreeFilter;
import com.callarel.camera.filter.HolgaFilter;
import com.callarel.camera.filter.InstantFilter;
import com.callarel.camera.filter.KimonoFilter;
import com.callarel.camera.filter.LomoFilter;
import com.callarel.camera.filter.MatrixFilter;
import com.callarel.camera.filter.NoiseFilter;
import com.callarel.camera.filter.OldMovieFilter;
import com.callarel.camera.filter.OriginalFilter;
import com.callarel.camera.filter.PolaroidFilter;
import com.callarel.camera.filter.RainbowEffect;
import com.callarel.camera.filter.SketchFilter;
import com.callarel.camera.filter.StripeFilter;
import com.callarel.camera.filter.VignetteFilter;
import com.callarel.camera.filter.WeatherEffect;
import com.callarel.debug.DebugLogger;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.NormalPrefs;
import com.callarel.vida.R;
import com.callarel.vida.media.ActivityFilterManager;

import java.util.ArrayList;
import java.util.List;

class CameraFilterPanel extends CameraComponent {

	CameraFilterBar filterBar = null;
	public List<Effect> filters;

	protected Effect currentFilter;
	/**
	 * Current logical state. setFilterBarVisible compares against it so an animation only starts
	 * on a real change, and toggleFilterBar reads it to choose the new state.
	 */
	private volatile boolean filterBarVisible;
	private Animation hiddenAnimation;
	private Animation showAnimation;
	/**
	 * Durations are read right after loading. setFilterBarVisible may set the shared Animation's
	 * duration to 0, so these values restore it for animated runs.
	 */
	private long hiddenDuration;
	private long showDuration;
	private String pendingFilterName;
	
    /**
     * When the show animation starts, the control view is shortened by the bar's height so the two
     * do not overlap. For example, a 1000 px control view with a 200 px bar becomes 800 px. The
     * bar also goes back to its 53 dp margin.
     */
    private Animation.AnimationListener showListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.MATCH_PARENT,
                            activity.controlView.getHeight() - filterBar.getHeight());
            activity.controlView.setLayoutParams(layout);
            activity.controlView.requestLayout();
            
            RelativeLayout.LayoutParams fbarLayout = (RelativeLayout.LayoutParams) 
            		filterBar.getLayoutParams();
			fbarLayout.bottomMargin = DeviceUtils.dpToPxAdjusted(53);
			filterBar.setLayoutParams(fbarLayout);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

    };
    /**
     * Only after the hide animation ends is the bar pushed to a -33 dp margin and the control view
     * given its full height back, so the bar stays in place while it animates out.
     */
    private Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            RelativeLayout.LayoutParams fbarLayout = (RelativeLayout.LayoutParams) 
            		filterBar.getLayoutParams();
            fbarLayout.bottomMargin = DeviceUtils.dpToPxAdjusted(-33);
            filterBar.setLayoutParams(fbarLayout);
            
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
            		FrameLayout.LayoutParams.MATCH_PARENT,
            		FrameLayout.LayoutParams.MATCH_PARENT);
            activity.controlView.setLayoutParams(layout);
            activity.controlView.requestLayout();
        }

    };

	public CameraFilterPanel(CameraActivity activity) {
		super(activity);
	}

	void setupFilterBar() {
		// The effect list is built only on the first call and later calls reuse the same
		// instances. The list order is the order shown in the bar.
		if (filters == null) {
			filters = new ArrayList<Effect>();
			filters.add(new OriginalFilter());
			filters.add(new WeatherEffect(this.activity.weatherView));		
			filters.add(new FadeFilter());
			filters.add(new BeautyFilter());	
			filters.add(new NoiseFilter());
			filters.add(new KimonoFilter());
			filters.add(new VignetteFilter());
			filters.add(new BloomFilter());
			filters.add(new InstantFilter());
			filters.add(new GlitchFilter());
			filters.add(new DreamFilter());
			filters.add(new PolaroidFilter());
			filters.add(new RainbowEffect());			
			filters.add(new LomoFilter());
			filters.add(new GreenTreeFilter());
			filters.add(new Filter1984());	
			filters.add(new StripeFilter());
			filters.add(new ChildFilter());
			filters.add(new OldMovieFilter());	
			filters.add(new AncientFilter());
			filters.add(new DecolorFilter());
			filters.add(new BlackAndWhiteFilter());
			filters.add(new HolgaFilter());		
			filters.add(new SketchFilter());
			filters.add(new MatrixFilter());
		}

		this.filterBar = (CameraFilterBar) activity.findViewById(R.id.camera_filters);
		// Keeps the chosen effect as currentFilter and hands it to the activity to apply.
		filterBar.setOnFilterChangedListener(new CameraFilterBar.OnFilterChangedListener() {
			@Override
			public void onFilterChanged(CameraFilterBar source, final Effect from,
					final Effect to) {
				currentFilter = to;
				activity.applyFilter(to);
			}
		});
		
		// The bar is pinned to the parent's bottom, is 84 dp high and is lifted 53 dp, the same
		// margin the show listener restores.
		RelativeLayout.LayoutParams fblayout = 
				new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
        fblayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		fblayout.bottomMargin = DeviceUtils.dpToPxAdjusted(53);
		fblayout.height = DeviceUtils.dpToPxAdjusted(84);
		this.filterBar.setLayoutParams(fblayout);

		for (Effect effect : filters) {
			filterBar.addFilter(effect);
		}
		
		activity.activityView.setFilterBar(this.filterBar);
		hiddenAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.camera_filter_hidden);
		hiddenAnimation.setAnimationListener(hideListener);
		hiddenDuration = hiddenAnimation.getDuration();
		showAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.camera_filter_showup);
		showAnimation.setAnimationListener(showListener);
		showDuration = showAnimation.getDuration();

		ActivityFilterManager filterManager = ActivityFilterManager.getInstance();
		// Activity filters held by ActivityFilterManager, if there are any, are appended after the
		// built-in ones.
		if (filterManager.filters.size() > 0) {
			filterBar.addFilters(filterManager.filters);
		}
	}
	
	/**
	 * The name is held until the next restoreFilterSelection, which uses it once in place of the
	 * saved filter id.
	 */
	public void setPendingFilter(String name) {
		pendingFilterName = name;
	}

	void toggleFilterBar() {
		// The new state is saved before it is applied, so the preference matches the bar the user
		// ends up with.
		NormalPrefs.setCameraBarVisible(!filterBarVisible);
		setFilterBarVisible(!filterBarVisible, true);
	}

	void setFilterBarVisible(boolean visible, boolean animation) {
		// A hide with animation keeps the bar VISIBLE so the hide animation can be seen. Only a
		// hide without animation makes it INVISIBLE at once.
		if (animation || visible) {
			filterBar.setVisibility(View.VISIBLE);
		} else {
			filterBar.setVisibility(View.INVISIBLE);
		}

		// Animates only on an actual state change. For an unanimated change the duration is set to
		// 0 for this start. An animated change sets the original duration on the shared Animation
		// object again.
		if (filterBarVisible != visible) {
			Animation anim = visible ? showAnimation : hiddenAnimation;
			synchronized (anim) {
				anim.cancel();
				long lastDuration = visible ? showDuration : hiddenDuration;
				if (!animation) {
					anim.setDuration(0);
				} else {
					anim.setDuration(lastDuration);
				}
				filterBar.startAnimation(anim);
			}
		}
		filterBarVisible = visible;
		// The activity is notified on every call, even when the state did not change.
		activity.onFilterBarVisibilityChanged(visible);
	}

	void restoreFilterSelection() {
		if (!activity.isFinishing()) {
			DebugLogger.logTest("setup " + pendingFilterName);
			if (pendingFilterName == null) {
				// A negative stored id is clamped, so -1 becomes id 0.
				int lastFilterId = Math.max(0, CameraPrefs.getLastFilter());
				filterBar.selectFilterById(lastFilterId);
			} else {
				// If the queued name matches no filter in the bar, the ActivityFilters endpoint is
				// invalidated through ApiManager. The name is cleared either way, so it is tried
				// only once.
				boolean selected = filterBar.selectFilterByName(pendingFilterName);
				if (!selected) {
					ApiManager.getInstance().invalidate(
							ApiConfig.Endpoint.ActivityFilters);
				}
				pendingFilterName = null;
			}
		}
	}

	void onFilterPanelShown() {
	}

	/**
	 * Applies an activity filter directly and hides the activity view.
	 */
	void applyFilter(ActivityFilter filter) {
		activity.applyFilter(filter);
		activity.activityView.setVisibility(View.INVISIBLE);
	}

}
