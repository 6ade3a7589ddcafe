/*
 * Shows a full-screen bottom action sheet over the current Activity, with one button per string
 * item and a cancel button. showWithItems attaches the sheet to the window's decor view and builds
 * the buttons. The first layout pass then slides the card up and dims the background. A tap on an
 * item, the cancel button or the background records an index and plays the hide animation. When
 * that animation ends, the sheet reports the index to the listener (-1 for cancel) and removes
 * itself from the window.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.TouchButtonListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.ButtonState;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.List;

public class PayActionSheet extends FrameLayout implements TouchButtonListener {
    /**
     * Guards the entrance animation so it runs once, on the first layout pass that reports a
     * change, and not on later layouts.
     */
    private boolean isShow;
    /**
     * Lets only the first selection or cancel count; later taps are ignored while the sheet slides
     * out.
     */
    private boolean isHiding;
    private View backgroundView;
    private ConstraintLayout containerLayout;

    private CardView cardView;
    private TouchButton cancelButton;

    private List<String> items;
    /**
     * Index of the tapped item, or -1 for the cancel button or the background; it is reported only
     * once the hide animation has finished.
     */
    private int selectedIndex;

    public CellSelectedListener listener;

    public PayActionSheet(Context context) {
        super(context);
        initViews(context);
    }

    public PayActionSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PayActionSheet(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated with a null root and then added, so the layout becomes the single child of this
        // FrameLayout and fills it.
        View rootView = inflate(context, R.layout.view_pay_action_sheet, null);
        addView(rootView);

        backgroundView = rootView.findViewById(R.id.background_view);
        // Tapping the dimmed area outside the card behaves the same as the cancel button.
        backgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        containerLayout = rootView.findViewById(R.id.action_container);
        cardView = rootView.findViewById(R.id.card_view);

        cancelButton = rootView.findViewById(R.id.cancel_button);
        cancelButton.setButtonState(ButtonState.STATE_NORMAL);
        cancelButton.setTextColor(R.color.black);
        cancelButton.setButtonTitle(context.getString(R.string.cancel));
        // touchButtonClick parses this tag, so pressing cancel reports -1, the same value as a
        // background tap.
        cancelButton.setTag("-1");
        cancelButton.listener = this;
    }

    private ViewGroup getMainView() {
        // The context must be an Activity for this cast. The sheet is attached to the decor view
        // so it covers the whole window, including any toolbar.
        ViewGroup mainView = (ViewGroup) ((Activity)getContext()).getWindow().getDecorView();
        return mainView;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // changed is true on the first layout after showWithItems adds the view, when the
        // container height is known and the animation can use it.
        if(changed && !isShow) {
            isShow = true;
            showAnimation();
        }
    }

    /**
     * Call this once per instance: adding a view that already has a parent makes addView throw,
     * and each call also appends another full set of buttons.
     */
    public void showWithItems(List<String> items) {
        ViewGroup decorView = getMainView();
        ViewGroup.LayoutParams viewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(viewParams);
        decorView.addView(this);

        Context context = getContext();

        int buttonHeight = Dimen.dpToPixel(54);
        int lineHeight = Dimen.dpToPixel(1);

        // Buttons and separators are stacked in the card only through top margins. For example,
        // three items give buttons at 0, 55 and 110 dp, with 1 dp separator lines at 54 and 109
        // dp.
        int topMargin = 0;
        for (int i = 0; i < items.size(); i++) {
            String title = items.get(i);
            TouchButton button = new TouchButton(context);
            button.setButtonState(ButtonState.STATE_NORMAL);
            button.setTextColor(R.color.male_main_color);
            button.setButtonTitle(title);
            button.listener = this;
            // The string index is turned back into selectedIndex by Integer.parseInt in
            // touchButtonClick.
            button.setTag("" + i);
            cardView.addView(button);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight);
            params.topMargin = topMargin;
            button.setLayoutParams(params);

            // Separators go only between buttons, so the last button has no line under it and adds
            // no extra 1 dp.
            if(i < items.size() - 1) {
                View lineView = new View(context);
                lineView.setBackgroundColor(context.getResources().getColor(R.color.light_line_color));
                cardView.addView(lineView);
                FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
                lineParams.topMargin = topMargin + buttonHeight;
                lineView.setLayoutParams(lineParams);

                topMargin += lineHeight;
            }

            topMargin += buttonHeight;
        }
    }

    private void showAnimation() {
        // The container moves from a translationY equal to the full sheet height up by its own
        // height. For example, with a sheet of 2000 px and a container of 600 px, it moves from
        // 2000 to 1400 while the background fades to 0.3 alpha.
        int height = containerLayout.getHeight();
        int mainHeight = getHeight();

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(containerLayout, "translationY", new float[] {mainHeight, mainHeight - height});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] {0, 0.3f});
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
    }

    private void hideAnimation() {
        int height = containerLayout.getHeight();
        int mainHeight = getHeight();
        // The fade starts from the current alpha, so cancelling during the entrance animation does
        // not make the dim layer jump to 0.3 first.
        float alpha = backgroundView.getAlpha();

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(containerLayout, "translationY", new float[] {mainHeight - height, mainHeight});
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(backgroundView, "alpha", new float[] {alpha, 0});
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.playTogether(animator1, animator2);
        animatorSet.start();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener fires only after the card has fully left the screen. Then the sheet
                // detaches itself, so the instance is not meant to be shown again.
                animationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void animationFinished() {
        if(listener != null) {
            listener.didSelectedAtIndex(selectedIndex);
        }

        getMainView().removeView(this);
    }

    @Override
    public void touchButtonClick(View view) {
        if(isHiding) {
            return;
        }
        isHiding = true;
        String tag = (String) view.getTag();
        // The tag is either an item's position set in showWithItems or "-1" from the cancel
        // button.
        selectedIndex = Integer.parseInt(tag);
        hideAnimation();
    }

    private void cancel() {
        if(isHiding) {
            return;
        }
        isHiding = true;
        selectedIndex = -1;
        hideAnimation();
    }
}
