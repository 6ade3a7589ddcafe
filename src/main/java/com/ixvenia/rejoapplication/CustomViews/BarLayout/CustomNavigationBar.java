/*
 * A top navigation bar built from an inflated layout: a status-bar spacer, a back item on the
 * left, a title, an image item and a text item on the right, and a divider line. Clicks on the
 * three items go through onClick to the single listener, and both right-hand items share
 * rightButtonClick, so the receiver tells them apart by view id. The setters change the views
 * directly; barStyle is also read later by setRightItemText, so the order of those calls matters.
 * The updateUIFor methods apply fixed colour themes over whatever the setters set.
 */
package com.ixvenia.rejoapplication.CustomViews.BarLayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class CustomNavigationBar extends FrameLayout implements View.OnClickListener {
    public enum NaviBarStyle {
        NaviBarStyleDefault,
        NaviBarStyleLight
    }

    public interface CustomNavigationBarListener {
        void leftButtonClick(View view);
        void rightButtonClick(View view);
    }

    private TextView mTitleTextView;
    private ImageView mLeftImageView;
    private ImageView mRightImageView;
    private TextView mRightTextView;
    private View mBarLine;
    private View mRightItem;
    private View mRightTextItem;

    /**
     * These public fields only record state; assigning them directly changes no view, so the
     * matching setters must be used.
     */
    public String title;
    public boolean hiddenBarLine;
    public NaviBarStyle barStyle;
    public CustomNavigationBarListener mListener;

    public CustomNavigationBar(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CustomNavigationBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CustomNavigationBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.custom_navigation_view, null);
        addView(view);

        // status_bar
        View statusBarView = view.findViewById(R.id.status_bar);
        // The spacer takes the status bar's height so the bar's own content starts below that
        // band.
        int statusHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams)statusBarView.getLayoutParams();
        lp.height = statusHeight;
        statusBarView.setLayoutParams(lp);

        // title
        mTitleTextView = (TextView)view.findViewById(R.id.navi_title);

        // left item
        View leftItem = view.findViewById(R.id.navi_left_item);
        leftItem.setOnClickListener(this);

        // right item
        mRightItem = view.findViewById(R.id.navi_right_item);
        mRightItem.setOnClickListener(this);

        // bar line
        mBarLine = view.findViewById(R.id.bar_line);

        // left view
        mLeftImageView = (ImageView)view.findViewById(R.id.navi_left_image_view);

        //right image view
        mRightImageView = (ImageView)view.findViewById(R.id.navi_right_image_view);

        //right text item
        mRightTextItem = view.findViewById(R.id.navi_right_text_item);
        mRightTextView = (TextView)view.findViewById(R.id.navi_right_text_view);
        mRightTextItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navi_left_item) {
            if (mListener != null) {
                mListener.leftButtonClick(v);
            }

        } else if (v.getId() == R.id.navi_right_item) {
            if (mListener != null) {
                mListener.rightButtonClick(v);
            }
        } else if (v.getId() == R.id.navi_right_text_item) {
            // The text item also reports through rightButtonClick; compare v.getId() with
            // navi_right_text_item to tell it from the image item.
            if (mListener != null){
                mListener.rightButtonClick(v);
            }
        }
    }

    public void setTitle(String title) {
        this.title = title;
        mTitleTextView.setText(title);
    }

    public void setTitleColor(int color) {
        mTitleTextView.setTextColor(color);
    }

    /**
     * Returns the last value passed to setTitle, or null if setTitle was never called, not the
     * text currently shown.
     */
    public String getTitle() {
        return this.title;
    }

    public void setHiddenBarLine(boolean hidden) {
        hiddenBarLine = hidden;
        if (hidden) {
            mBarLine.setVisibility(GONE);
        } else {
            mBarLine.setVisibility(VISIBLE);
        }
    }

    /**
     * Despite its name this takes a View visibility constant such as VISIBLE or GONE, and applies
     * it only to the left image, not to the clickable left item.
     */
    public void setHiddenLeftBarItem(int visibility) {
        mLeftImageView.setVisibility(visibility);
    }

    /**
     * Only switches the back icon; right text already set is not recoloured, because
     * setRightItemText reads barStyle only when it runs.
     */
    public void setBarStyle(NaviBarStyle barStyle) {
        this.barStyle = barStyle;
        if (barStyle == NaviBarStyle.NaviBarStyleLight) {
            mLeftImageView.setImageResource(R.mipmap.navi_back_white);
        } else {
            mLeftImageView.setImageResource(R.mipmap.navi_back);
        }
    }

    public void setRightImageResId(int resId) {
        // decodeResource scales the bitmap to the device density, so its size here is not
        // necessarily the file's pixel size.
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        // Half of each bitmap dimension plus 2 is passed to Dimen.dpToPixel: a 60 by 40 bitmap
        // gives 32 by 22 before that conversion.
        int bitmapWidth = (int) (bitmap.getWidth() * 0.5 + 2);
        int bitmapHeight = (int) (bitmap.getHeight() * 0.5 + 2);
        int barItemWidth = Dimen.dpToPixel(bitmapWidth);
        int barItemHeight = Dimen.dpToPixel(bitmapHeight);

        mRightImageView.setImageBitmap(bitmap);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRightImageView.getLayoutParams();
        lp.width = barItemWidth;
        lp.height = barItemHeight;
        mRightImageView.setLayoutParams(lp);

        mRightItem.setVisibility(VISIBLE);
    }

    /**
     * The given sizes go into the layout params unchanged, and the image is tinted with color.
     */
    public void setRightImageResId(int resId, int rbWidth, int rbHeight, int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        mRightImageView.setImageBitmap(bitmap);

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mRightImageView.getLayoutParams();
        lp.width = rbWidth;
        lp.height = rbHeight;

        mRightImageView.setColorFilter(color);
        mRightImageView.setLayoutParams(lp);

        mRightItem.setVisibility(VISIBLE);
    }

    public void setRightItemText(String text) {
        mRightTextView.setText(text);
        mRightTextItem.setVisibility(VISIBLE);
        // In the default style the text keeps the layout's colour; call
        // setBarStyle(NaviBarStyleLight) first, or setmRightTextColor afterwards, to change it.
        if (barStyle == NaviBarStyle.NaviBarStyleLight) {
            mRightTextView.setTextColor(getContext().getResources().getColor(R.color.white));
        }
    }

    /**
     * Hides or shows both the image and its clickable item; the text item is untouched.
     */
    public void setRightBarItemVisible(int visible) {
        mRightImageView.setVisibility(visible);
        mRightItem.setVisibility(visible);
    }

    public void setmRightTextColor(int color) {
        mRightTextView.setTextColor(color);
    }

    /**
     * Unlike the other two theme methods, this one leaves the divider line and the right image
     * uncoloured.
     */
    public void updateUIForMale() {
        setBackgroundColor(getContext().getColor(R.color.male_back_color)); // bar color
        mLeftImageView.setColorFilter(Color.WHITE); // icon color
        mTitleTextView.setTextColor(Color.WHITE); // title color
    }

    public void updateUIForMale2() {
        setBackgroundColor(getContext().getResources().getColor(R.color.male_bar_color)); // bar color
        mLeftImageView.setColorFilter(Color.WHITE); // icon color
        mTitleTextView.setTextColor(Color.WHITE); // title color
        mBarLine.setBackgroundColor(getContext().getColor(R.color.male_sperator_line_color)); // line color

        if (mRightImageView != null) {
            mRightImageView.setColorFilter(Color.WHITE);
        }
    }

    public void updateUIForTransparent() {
        setBackgroundColor(Color.TRANSPARENT); // bar color
        mLeftImageView.setColorFilter(Color.WHITE); // icon color
        mTitleTextView.setTextColor(Color.WHITE); // title color
        mBarLine.setBackgroundColor(getContext().getColor(R.color.male_sperator_line_color)); // line color

        if (mRightImageView != null) {
            mRightImageView.setColorFilter(Color.WHITE);
        }
    }
}
