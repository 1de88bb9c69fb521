/*
 * Footer for a list that loads more entries. It inflates the load_more layout into itself with 10
 * dp margins on every side. Callers switch it between an idle label and a loading label with a
 * visible spinner. The loading flag only records the last setLoading call, and the view starts in
 * the idle state.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;

public class LoadMoreView extends FrameLayout {

    private RelativeLayout footerLayout;
    private TextView loadingText;
    private ProgressBar progressBar;
    private boolean loading;

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context) {
        // The layout is inflated with a null parent, so the root's own layout params are dropped
        // and the params built below apply instead.
        footerLayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.load_more, null);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = lp.rightMargin = DeviceUtils.dpToPx(10);
        lp.topMargin = lp.bottomMargin = DeviceUtils.dpToPx(10);
        lp.gravity = Gravity.CENTER;
        addView(footerLayout, lp);

        loadingText = (TextView) this.findViewById(R.id.loadMore_text);
        progressBar = (ProgressBar) this.findViewById(R.id.loadMore_progress);

        this.setLoading(false);
    }

    /**
     * Collapses the footer by setting its height to zero rather than changing its visibility, so
     * it takes no space but stays attached. Any value other than VISIBLE, including INVISIBLE,
     * collapses it.
     */
    public void setFooterVisible(int visibility) {
        LayoutParams fp = (LayoutParams) footerLayout.getLayoutParams();
        if (visibility == View.VISIBLE) {
            fp.height = LayoutParams.WRAP_CONTENT;
        } else {
            fp.height = 0;
        }
        footerLayout.setLayoutParams(fp);
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            loadingText.setText(R.string.load_more_loading);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            loadingText.setText(R.string.load_more_normal);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

}
