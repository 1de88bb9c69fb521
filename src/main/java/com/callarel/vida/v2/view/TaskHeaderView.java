/*
 * A header for a task screen, made of a cover area half the screen width tall and an optional
 * panel with detail text and the days left. The constructor inflates the layout and sizes the
 * cover. setCover passes the actions to the cover view. setDetailAndLeftDays either hides the
 * panel or places it over the cover's lower edge and fills in its text.
 */
package com.callarel.vida.v2.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callarel.util.DeviceUtils;
import com.callarel.vida.R;
import com.callarel.vida.v2.model.ActionMenu;

import java.util.List;

public class TaskHeaderView extends FrameLayout {
    
    private CoverView coverView;
    private LinearLayout tableLayout;
    private TextView detailView;
    private TextView leftDaysView;

    public TaskHeaderView(Context context) {
        this(context, null);
    }

    public TaskHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.v2_task_header, this);
        coverView = (CoverView)findViewById(R.id.v2_task_header_cover);
        tableLayout = (LinearLayout) findViewById(R.id.v2_task_header_table);
        leftDaysView = (TextView) findViewById(R.id.v2_task_header_leftdays);
        detailView = (TextView) findViewById(R.id.v2_task_header_detail);
        
        setPadding(0, 0, 0, DeviceUtils.dpToPx(5));
        
        FrameLayout.LayoutParams coverParam = (FrameLayout.LayoutParams) coverView.getLayoutParams();
        // The cover is half the screen width tall, e.g. 540 px on a 1080 px screen.
        coverParam.height = DeviceUtils.screenWidth / 2;
        coverView.setLayoutParams(coverParam);
    }
    
    public void setCover(List<ActionMenu> actions) {
        coverView.setCovers(actions);
    }
    
    public void setDetailAndLeftDays(String detail, int leftDays) {
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The panel is hidden when there is no detail text, and on platform versions before Ice
        // Cream Sandwich.
        if (TextUtils.isEmpty(detail)
                || sdkVersion < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tableLayout.setVisibility(View.GONE);
            return;
        }

        // A top margin of half the screen width minus 15dp starts the panel 15dp above the cover's
        // bottom edge, so the two overlap.
        int topMargin = DeviceUtils.screenWidth / 2 - DeviceUtils.dpToPx(15);
        FrameLayout.LayoutParams tableParam = (FrameLayout.LayoutParams) tableLayout
                .getLayoutParams();
        tableParam.topMargin = topMargin;
        tableLayout.setLayoutParams(tableParam);
        requestLayout();

        detailView.setText(detail);
        // The v2_left_format string gets leftDays as its single format argument.
        String daysLeft = String.format(
                this.getContext().getString(R.string.v2_left_format), leftDays);
        leftDaysView.setText(daysLeft);
        tableLayout.setVisibility(View.VISIBLE);
    }

}
