/*
 * A floating button that the user drags vertically; a tap instead shows or hides a control-type
 * selector found in the parent ConstraintLayout. onTouchEvent drives everything. Down records the
 * start point. Move either waits for a drag threshold or repositions the view through its layout
 * margins. Up or cancel snaps the right margin back and, for a tap, toggles the selector. The
 * view's layout params must be ConstraintLayout.LayoutParams, and setParentLayout must be called
 * before the first tap.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class ABFloatingView extends FrameLayout {

    private ConstraintLayout rootConstraintLayout;
    /**
     * Raw screen Y at touch down, compared with later moves to decide whether the gesture has
     * become a drag.
     */
    private float touchDownY;
    /**
     * Set by setMinTop. minTop is the gap kept above the view, and maxBottom is used as the
     * smallest allowed bottom margin.
     */
    private int minTop, maxBottom;
    private ControlTypeSelector controlTypeSelector;
    /**
     * isTouchDown stays true while the gesture still counts as a tap and is cleared once it
     * becomes a drag. isShowSelector records whether the selector is open, and dragging is blocked
     * while it is.
     */
    private boolean isShowSelector, isTouchDown;

    public ABFloatingView(@NonNull Context context) {
        super(context);
        this.initViews(context);
    }

    public ABFloatingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.initViews(context);
    }

    public ABFloatingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_ab_floating, null);
        this.addView(rootView);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int actionCode = event.getActionMasked();
        int x = (int)event.getX();
        int y = (int)event.getY();
        int rawX = (int)event.getRawX();
        int rawY = (int)event.getRawY();
        ALog.d("touch", rawX + ":" + rawY);
        ALog.d("touchXY", x + ":" + y);
        if (actionCode == MotionEvent.ACTION_DOWN){
            ALog.d("touch", "action down");
            isTouchDown = true;
            touchDownY = rawY;
        } else if (actionCode == MotionEvent.ACTION_MOVE){
            ALog.d("touch", "action move");
            // The first move past 20dp of vertical travel clears isTouchDown. From then on the
            // !isTouchDown test lets every later move reposition the view, even one that comes
            // back inside the threshold. Horizontal travel alone never starts a drag.
            if (!isTouchDown || Math.abs(rawY - touchDownY) > Dimen.dpToPixel(20)){
                isTouchDown = false;
                layoutForMovePoint(rawX, rawY);
            }
        }else  if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL){
            ALog.d("touch", "action up");
            // The snap runs on cancel as well as on up, so an interrupted drag still docks the
            // button.
            layoutForLeavePoint(rawX, rawY);
            // Only a gesture that never crossed the threshold and ended with UP counts as a tap. A
            // cancelled tap does not toggle the selector.
            if (isTouchDown && actionCode == MotionEvent.ACTION_UP){
                ALog.d("touch", "show menu");
                if (isShowSelector){
                    makeMenuSelectorShow(false);
                }else {
                    makeMenuSelectorShow(true);
                }
            }
        }
        // Consuming every event keeps the whole gesture, including the later moves and the up,
        // delivered to this view.
        return true;
    }

    private void makeHighlight(boolean isHighlight) {
        this.getScaleX();
        this.getScaleY();
    }

    /**
     * Centres the view under the raw touch point through its right and bottom margins, then clamps
     * the bottom margin into [maxBottom, screenHeight - (minTop + height)]. Example with screen
     * height 2000, height 100, maxBottom 200 and minTop 300: y 1950 gives 0, which is raised to
     * 200; y 100 gives 1850, which is lowered to 1600. The centring relies on width and height
     * being fixed pixel sizes rather than MATCH_PARENT or WRAP_CONTENT.
     */
    private void layoutForMovePoint(int x, int y){
        if (isShowSelector){
            return;
        }
        int screenWidth = Dimen.screenWidth();
        int screenHeight = Dimen.screenHeight();
        ConstraintLayout.LayoutParams selfParam = (ConstraintLayout.LayoutParams)this.getLayoutParams();
        int rightMargin = screenWidth - x - selfParam.width/2;
        int bottomMargin = screenHeight - y - selfParam.height/2;
        int minBottomMargin = maxBottom;
        int maxBottomMargin = screenHeight - (minTop + selfParam.height);
        bottomMargin = Math.max(bottomMargin, minBottomMargin);
        bottomMargin = Math.min(bottomMargin, maxBottomMargin);
        selfParam.rightMargin = rightMargin;
        selfParam.bottomMargin = bottomMargin;
        this.setLayoutParams(selfParam);
    }

    /**
     * Only the right margin resets, to 15dp. The bottom margin from the drag is kept, so the
     * vertical position sticks after release.
     */
    private void layoutForLeavePoint(int x, int y){
        ConstraintLayout.LayoutParams selfParam = (ConstraintLayout.LayoutParams)this.getLayoutParams();
        selfParam.rightMargin = Dimen.dpToPixel(15);
        this.setLayoutParams(selfParam);
        TransitionManager.beginDelayedTransition(this);
    }

    public void setParentLayout(ConstraintLayout parentLayout){
        rootConstraintLayout = parentLayout;
    }

    /**
     * Sets both bounds at once: top becomes the gap kept above the view, and bottom becomes the
     * minimum bottom margin used while dragging.
     */
    public void setMinTop(int top, int bottom) {
        this.minTop = top;
        this.maxBottom = bottom;
    }

    /**
     * The selector is looked up once in the parent by the id control_selector and then cached. On
     * show, its right edge is constrained to this view and its bottom to the parent's bottom,
     * using this view's bottom margin so it sits level with the button. Hiding uses the cached
     * selector, which a tap reaches only after a show has set isShowSelector.
     */
    private void makeMenuSelectorShow(boolean show){
        if (show) {
            if (controlTypeSelector == null) {
                controlTypeSelector = rootConstraintLayout.findViewById(R.id.control_selector);
            }
            ConstraintLayout.LayoutParams selfParam = (ConstraintLayout.LayoutParams) this.getLayoutParams();
            ConstraintLayout.LayoutParams selectorParam = (ConstraintLayout.LayoutParams) controlTypeSelector.getLayoutParams();

            selectorParam.rightToRight = selfParam.rightMargin;
            selectorParam.bottomMargin = selfParam.bottomMargin;
            selectorParam.rightToRight = this.getId();
            selectorParam.bottomToBottom = rootConstraintLayout.getId();
            controlTypeSelector.setLayoutParams(selectorParam);
            controlTypeSelector.setVisibility(View.VISIBLE);
            controlTypeSelector.showAnimated();
        }else {
            controlTypeSelector.hideAnimated();
        }
        isShowSelector = show;
    }
}
