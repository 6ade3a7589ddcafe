/*
 * A titled button that changes its background for the normal, pressed and selected states and
 * reports a click to listener when a touch is released inside it. setButtonState sets both the
 * look and whether mainView receives touches, and onTouch changes the state during a press.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvenia.rejoapplication.Interfaces.TouchButtonListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ButtonState;

public class CheckButton extends FrameLayout implements View.OnTouchListener {
    private LinearLayout mainView;
    private TextView titleTV;
    private ButtonState buttonState;
    /**
     * May be null, and clicks are then dropped.
     */
    public TouchButtonListener listener;

    /**
     * The layout is inflated here as in the other constructors.
     */
    public CheckButton(Context context) {
        super(context);
        this.initViews(context);
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    public CheckButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View v = View.inflate(context, R.layout.view_check_button, null);
        this.addView(v);
        this.mainView = v.findViewById(R.id.main_view);
        this.titleTV = v.findViewById(R.id.check_title_tv);

    }

    public void setTitle(String title) {
        this.titleTV.setText(title);
    }

    /**
     * Only STATE_NORMAL installs the touch listener, so a button never set to normal ignores
     * touches. STATE_SELECTED removes the listener, and STATE_HIGHLIGHT leaves it in place so the
     * current press can finish.
     */
    public void setButtonState(ButtonState state) {
        buttonState = state;
        if (state == ButtonState.STATE_NORMAL) {
            mainView.setBackground(this.getContext().getDrawable(R.drawable.shape_check_button));
            mainView.setOnTouchListener(this);
        } else if(state == ButtonState.STATE_HIGHLIGHT) {
            mainView.setBackground(this.getContext().getDrawable(R.drawable.shape_check_button_selected));
        } else if (state == ButtonState.STATE_SELECTED) {
            mainView.setBackground(this.getContext().getDrawable(R.drawable.shape_check_button_selected));
            mainView.setOnTouchListener(null);
        }
    }

    /**
     * Returning true consumes every event, so mainView keeps receiving the gesture through
     * ACTION_UP.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (action == MotionEvent.ACTION_DOWN) {
            this.setButtonState(ButtonState.STATE_HIGHLIGHT);
        }else if(action == MotionEvent.ACTION_CANCEL) {
            this.setButtonState(ButtonState.STATE_NORMAL);

        }
        // The state goes back to normal before the callback, so a listener that sets
        // STATE_SELECTED in touchButtonClick keeps that state.
        if (action == MotionEvent.ACTION_UP) {
            this.setButtonState(ButtonState.STATE_NORMAL);
            // The bounds are exclusive: with a width of 200, releasing at x = 0 or x = 200 sends
            // no click.
            if (x > 0 && x < viewWidth && y > 0 && y < viewHeight) {
                //松手时仍在按钮内，发送点击事件
                if (this.listener != null) {
                    this.listener.touchButtonClick(this);
                }
            }
        }
        return true;
    }
}
