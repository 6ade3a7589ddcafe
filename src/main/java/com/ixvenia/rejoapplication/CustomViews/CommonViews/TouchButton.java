/*
 * A full-size, centered TextView inside a FrameLayout acts as a button that handles its own
 * touches. A press paints the highlight background. A release or cancel restores the normal one,
 * and a release that still lies inside the view's bounds reports a click to the listener. The
 * background always changes through setButtonState, which touch handling and callers both use.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvenia.rejoapplication.Interfaces.TouchButtonListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ButtonState;

public class TouchButton extends FrameLayout implements View.OnTouchListener {

    private ButtonState buttonState;
    /**
     * Both colors hold resource ids, not color values; setButtonState resolves them through the
     * context's resources each time it runs.
     */
    private int normalBkColor = R.color.white;
    private int highlightBkColor = R.color.line_color;
    private TextView textView;
    /**
     * Receives touchButtonClick on a release inside the bounds; when it is null, touches still
     * change the background but no click is reported.
     */
    public TouchButtonListener listener;

    public TouchButton(Context context) {
        super(context);
        this.initViews(context);
    }

    public TouchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public TouchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        this.textView = new TextView(context);
        this.textView.setTextSize(16);
        this.textView.setGravity(Gravity.CENTER);
        this.textView.setBackgroundColor(0x00000000);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.textView.setLayoutParams(params);
        this.addView(this.textView);

        this.setOnTouchListener(this);
    }

    public void setTextColor(int textColor) {
        if (this.textView != null) {
            this.textView.setTextColor(textColor);
        }
    }

    public void setButtonTitle(String title) {
        if (this.textView != null) {
            this.textView.setText(title);
        }
    }

    /**
     * STATE_NORMAL uses the normal color, while STATE_HIGHLIGHT and any other state use the
     * highlight color.
     */
    public void setButtonState(ButtonState buttonState) {
        this.buttonState = buttonState;
        if (buttonState == ButtonState.STATE_NORMAL) {
            this.setBackgroundColor(this.getContext().getResources().getColor(this.normalBkColor));
        }
        else if (buttonState == ButtonState.STATE_HIGHLIGHT) {
            this.setBackgroundColor(this.getContext().getResources().getColor(this.highlightBkColor));
        }
        else {
            this.setBackgroundColor(this.getContext().getResources().getColor(this.highlightBkColor));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float touchX = event.getX();
        float touchY = event.getY();

        int width = this.getWidth();
        int height = this.getHeight();

        if (action == MotionEvent.ACTION_DOWN) {
            this.setButtonState(ButtonState.STATE_HIGHLIGHT);
        }
        else if (action == MotionEvent.ACTION_CANCEL) {
            this.setButtonState(ButtonState.STATE_NORMAL);
        }

        if (action == MotionEvent.ACTION_UP) {
            this.setButtonState(ButtonState.STATE_NORMAL);
            // Coordinates are relative to this view and the bounds are strict: with width 200 and
            // height 80, a release at (150, 40) clicks, while one at (210, 40) or exactly at x 0
            // does not.
            if (touchX > 0 && touchX < width && touchY > 0 && touchY < height) {
                if (this.listener != null) {
                    this.listener.touchButtonClick(this);
                }
            }
        }

        // Every event is consumed, so the rest of the gesture, including the final UP, keeps
        // arriving here; moves change nothing, so the highlight stays while the finger drifts
        // outside.
        return true;
    }
}
