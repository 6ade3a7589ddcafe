/*
 * List footer that shows either a spinner with a loading message, or only a message that there is
 * no more data. setStatus takes an ordinal of LOAD_MORE_STATUS, stores it for getStatus and
 * updates the two child views; NORMAL and LOADING look the same.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class LoadMoreView extends FrameLayout {

    /**
     * Starts as NORMAL, but the child views show whatever the layout defines until setStatus is
     * first called.
     */
    int mStatus = LOAD_MORE_STATUS.NORMAL.ordinal();
    ProgressBar progressBar;
    TextView textView;

    public LoadMoreView(Context context) {
        super(context);
        initViews(context);
    }

    public LoadMoreView(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context);
    }

    public LoadMoreView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        View view = View.inflate(context, R.layout.view_more_footer, null);
        addView(view);
        // addView has already run, so the inflated view has FrameLayout's default params here,
        // ready to resize.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The footer spans the full screen width and is 50 dp tall, whatever the width of its
        // parent.
        lp.width = Dimen.screenWidth();
        lp.height = Dimen.dpToPixel(50);
        view.setLayoutParams(lp);

        progressBar = view.findViewById(R.id.progress_bar);
        textView = view.findViewById(R.id.tv_message);
    }

    public void setStatus(int status) {

        // An int that matches no ordinal is still stored but leaves the views unchanged.
        mStatus = status;

        if (mStatus == LOAD_MORE_STATUS.NORMAL.ordinal()) {
            progressBar.setVisibility(VISIBLE);
            textView.setText(R.string.Loading);
        } else if (mStatus == LOAD_MORE_STATUS.LOADING.ordinal()) {
            progressBar.setVisibility(VISIBLE);
            textView.setText(R.string.Loading);
        } else if (mStatus == LOAD_MORE_STATUS.END.ordinal()) {
            progressBar.setVisibility(GONE);
            textView.setText(R.string.No_more_data);
        }

    }

    public int getStatus() {
        return mStatus;
    }

    public enum LOAD_MORE_STATUS{
        NORMAL, LOADING, END
    }
}
