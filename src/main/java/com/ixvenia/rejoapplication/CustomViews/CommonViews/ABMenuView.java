/*
 * Shows an A and a B engine button bound to the control type held by the BluetoothControl
 * singleton. A click toggles that engine in or out of the shared type, writes it back and rebuilds
 * both icons from the singleton. A repeating CustomTimer, controlled by the owner through
 * startTimer and stopTimer, resends the singleton's current intensity on every tick and is stopped
 * when the view is detached.
 */
package com.ixvenia.rejoapplication.CustomViews.CommonViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.CustomTimer;
import com.ixvenia.rejoapplication.Tools.RejoEnum.DeviceControlType;

public class ABMenuView extends FrameLayout implements View.OnClickListener {

    private ImageView btnA, btnB;
    private CustomTimer mCustomTimer;

    public ABMenuView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ABMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ABMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_ab_menu_view, null);
        this.addView(rootView);

        btnA = rootView.findViewById(R.id.btn_a);
        btnB = rootView.findViewById(R.id.btn_b);
        btnA.setOnClickListener(this);
        btnB.setOnClickListener(this);

        // Initial icons come from the control type already stored in the singleton.
        this.updateABUI();
    }

    @Override
    public void onClick(View view) {
        if (btnA.getId() == view.getId()) {
            //A
            menuButtonAClick();
        } else if (btnB.getId() == view.getId()) {
            //B
            menuButtonBClick();
        }
    }

    /**
     * Toggles A on top of B: B becomes AB and AB becomes B. From A alone, or any other value, the
     * same type is stored again, so A cannot be deselected when it is the only engine.
     */
    private void menuButtonAClick() {
        DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
        if (controlType == DeviceControlType.DeviceControlTypeB) {
            controlType = DeviceControlType.DeviceControlTypeAB;
        } else if (controlType == DeviceControlType.DeviceControlTypeAB) {
            controlType = DeviceControlType.DeviceControlTypeB;
        }
        BluetoothControl.getInstance().setControlType(controlType);
        this.updateABUI();
    }

    /**
     * Toggles B on top of A: A becomes AB and AB becomes A. From B alone, or any other value,
     * nothing changes, so at least B stays selected.
     */
    private void menuButtonBClick() {
        DeviceControlType controlType = BluetoothControl.getInstance().getControlType();
        if (controlType == DeviceControlType.DeviceControlTypeA) {
            controlType = DeviceControlType.DeviceControlTypeAB;
        } else if (controlType == DeviceControlType.DeviceControlTypeAB) {
            controlType = DeviceControlType.DeviceControlTypeA;
        }
        BluetoothControl.getInstance().setControlType(controlType);
        this.updateABUI();
    }

    /**
     * A dims the B icon, B dims the A icon, and AB leaves both highlighted. An unrecognised or
     * null type passes resource 0 to both buttons, leaving them blank.
     */
    private void updateABUI() {
        DeviceControlType controlType = BluetoothControl.getInstance().getControlType();

        int aResourceID = R.mipmap.engine_a_h;
        int bResourceID = R.mipmap.engine_b_h;
        if (controlType == DeviceControlType.DeviceControlTypeA) {
            bResourceID = R.mipmap.engine_b_normal;
        } else if (controlType == DeviceControlType.DeviceControlTypeB) {
            aResourceID = R.mipmap.engine_a_normal;
        } else if (controlType == DeviceControlType.DeviceControlTypeAB) {
            // both engines stay highlighted
        }else {
            aResourceID = 0;
            bResourceID = 0;
        }

        btnA.setImageResource(aResourceID);
        btnB.setImageResource(bResourceID);
    }

    /**
     * Stops any current run first, then creates the timer once with the arguments 400 and true.
     * The callback ignores ticks from any instance other than the one held in mCustomTimer.
     */
    public void startTimer() {
        stopTimer();
        if (mCustomTimer == null) {
            mCustomTimer = new CustomTimer(400, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    if (mCustomTimer == timer) {
                        timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    public void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
        }
    }

    private void timeReach() {
        this.sendCommandIntensity();
    }

    /**
     * Each tick resends the value BluetoothControl already reports as current; nothing is
     * recalculated here.
     */
    private void sendCommandIntensity() {

        float intensity = BluetoothControl.getInstance().getCurrentIntensity();
        BluetoothControl.getInstance().sendIntensity(intensity);
    }

    /**
     * Stopping on detach keeps the timer from sending for a view no longer on screen.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.stopTimer();
    }
}
