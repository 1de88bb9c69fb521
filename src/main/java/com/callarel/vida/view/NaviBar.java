/*
 * Top navigation bar built from XML attributes. The constructor reads optional left and right
 * icons or texts, a title and a back-style flag, then initViews adds only the child views that
 * have content. On each side an icon wins over text, so at most one left and one right control
 * exist. Every added control routes its clicks through onClick, which reports a position code to
 * the registered OnNaviClickListener: 0 for left, 2 for right and 1 for the title. Setters called
 * after construction only touch children that were created and do nothing otherwise.
 */
package com.callarel.vida.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.callarel.util.BitmapUtil;
import com.callarel.util.DeviceUtils;
import com.callarel.vida.AttrIds;
import com.callarel.vida.R;
import com.callarel.vida.widget.ColorFilterImageView;
import com.callarel.vida.widget.HelveTextView;

public class NaviBar extends FrameLayout implements View.OnClickListener {

    private ColorFilterImageView leftIconView;
    private ColorFilterImageView rightIconView;
    private HelveTextView leftTextView;
    private HelveTextView rightTextView;
    private HelveTextView titleView;
    private View backView;
    private Drawable leftIconDrawable;
    private Drawable rightIconDrawable;
    private String titleText;
    private String leftText;
    private String rightText;
    private OnNaviClickListener listener;

    private boolean backStyle;

    public NaviBar(Context context) {
        this(context, null);
    }

    public NaviBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Attributes are read only when attrs is non-null. A bar built from code leaves every field
     * null or false, so it shows just its background.
     */
    public NaviBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrIds.Styleable.NaviBar, defStyle, 0);

            leftIconDrawable = typedArray.getDrawable(AttrIds.Styleable.NaviBar_left_icon);
            rightIconDrawable = typedArray.getDrawable(AttrIds.Styleable.NaviBar_right_icon);
            // Each text is read only when its attribute is present, because getText returns null
            // for an absent attribute and toString would then throw.
            if (typedArray.hasValue(AttrIds.Styleable.NaviBar_title_text)) {
                titleText = typedArray.getText(AttrIds.Styleable.NaviBar_title_text).toString();
            }
            if (typedArray.hasValue(AttrIds.Styleable.NaviBar_left_text)) {
                leftText = typedArray.getText(AttrIds.Styleable.NaviBar_left_text).toString();
            }
            if (typedArray.hasValue(AttrIds.Styleable.NaviBar_right_text)) {
                rightText = typedArray.getText(AttrIds.Styleable.NaviBar_right_text).toString();
            }
            backStyle = typedArray.getBoolean(AttrIds.Styleable.NaviBar_is_left_back, false);
            // The TypedArray must be recycled after its last read and must not be read afterwards.
            typedArray.recycle();
        }

        this.initViews(context);
    }

    public void setOnNaviClickListener(OnNaviClickListener listener) {
        this.listener = listener;
    }

    private void initViews(Context context) {

        this.setBackgroundResource(R.drawable.nav_bg);

        // Icon buttons share a fixed 60 by 44 dp box. Text buttons keep the 44 dp height but wrap
        // their width.
        int width = DeviceUtils.dpToPx(60);
        int height = DeviceUtils.dpToPx(44);

        if (leftIconDrawable != null) {
            leftIconView = new ColorFilterImageView(context);
            leftIconView.setImageDrawable(leftIconDrawable);
            // The back flag changes only the left icon's background. The left text and the right
            // side ignore it.
            int bgRes = (backStyle ? R.drawable.nav_back_bg : R.drawable.nav_btn_bg);
            leftIconView.setBackgroundResource(bgRes);
            leftIconView.setOnClickListener(this);
            LayoutParams param = new LayoutParams(width, height);
            param.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            addView(leftIconView, param);
        } else if (leftText != null && !TextUtils.isEmpty(leftText)) {
            leftTextView = new HelveTextView(context);
            leftTextView.setText(leftText);
            leftTextView.setTextSize(14);
            leftTextView.setTextColor(BitmapUtil.createPressedColorList());
            leftTextView.setBackgroundResource(R.drawable.nav_text_bg);
            leftTextView.setOnClickListener(this);
            leftTextView.setGravity(Gravity.CENTER);
            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
            param.gravity = Gravity.LEFT;
            addView(leftTextView, param);
        }

        if (rightIconDrawable != null) {
            rightIconView = new ColorFilterImageView(context);
            rightIconView.setImageDrawable(rightIconDrawable);
            rightIconView.setBackgroundResource(R.drawable.nav_btn_bg);
            rightIconView.setOnClickListener(this);

            LayoutParams param = new LayoutParams(width, height);
            param.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            addView(rightIconView, param);
        } else if (this.rightText != null && !TextUtils.isEmpty(this.rightText)) {
            rightTextView = new HelveTextView(context);
            rightTextView.setText(rightText);
            rightTextView.setTextSize(14);
            rightTextView.setTextColor(BitmapUtil.createPressedColorList());
            rightTextView.setBackgroundResource(R.drawable.nav_text_bg);
            rightTextView.setOnClickListener(this);
            rightTextView.setGravity(Gravity.CENTER);
            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
            param.gravity = Gravity.RIGHT;
            addView(rightTextView, param);
        }

        // Unlike the side texts, the title is added whenever the attribute exists, even if its
        // text is empty, so setTitleText works whenever title_text was declared.
        if (titleText != null) {
            titleView = new HelveTextView(context);
            titleView.setTextSize(18);
            titleView.setTextColor(0xffffffff);
            titleView.setText(titleText);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setGravity(Gravity.CENTER);
            LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            param.gravity = Gravity.CENTER;
            // The 70 dp side margins are wider than the 60 dp icon buttons. Long titles are cut
            // with an ellipsis at the end.
            param.leftMargin = DeviceUtils.dpToPx(70);
            param.rightMargin = DeviceUtils.dpToPx(70);
            addView(titleView, param);
            titleView.setOnClickListener(this);
        }
    }

    /**
     * Does nothing when no title view was created at construction.
     */
    public void setTitleText(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Applies the given visibility to whichever right control exists. Both are null when the bar
     * has no right icon or text.
     */
    public void setRightVisibility(int visibility) {
        if (rightIconView != null) {
            rightIconView.setVisibility(visibility);
        }
        if (rightTextView != null) {
            rightTextView.setVisibility(visibility);
        }
    }

    /**
     * Same effect as setRightVisibility(View.INVISIBLE).
     */
    public void setRightInvisible() {
        if (rightIconView != null) {
            rightIconView.setVisibility(View.INVISIBLE);
        }
        if (rightTextView != null) {
            rightTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only changes a right text button. A bar whose right side is an icon, or empty, ignores the
     * call.
     */
    public void setRightText(String text) {
        if (rightTextView != null) {
            rightTextView.setText(text);
        }
    }

    /**
     * Hides the left control but keeps it laid out. Nothing in this class shows it again.
     */
    public void setLeftInvisible() {
        if (leftIconView != null) {
            leftIconView.setVisibility(View.INVISIBLE);
        }
        if (leftTextView != null) {
            leftTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clicks are dropped when no listener is set. For example, tapping a right text button reports
     * 2 and tapping the title reports 1. The backView check runs first, so a match there reports 1
     * before the side checks run.
     */
    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            if (backView != null && v == backView) {
                this.listener.onNaviClick(1);
            } else if (v == leftIconView || v == leftTextView) {
                this.listener.onNaviClick(0);
            } else if (v == rightIconView || v == rightTextView) {
                this.listener.onNaviClick(2);
            } else if (v == titleView) {
                this.listener.onNaviClick(1);
            }
        }
    }

    /**
     * Receives the position code of the tapped control: 0 for left, 1 for the title or back, 2 for
     * right.
     */
    public interface OnNaviClickListener {

        public void onNaviClick(int btn);
    }
}
