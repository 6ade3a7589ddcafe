/*
 * Shows two image buttons, A and B, that switch which engines the shared BluetoothControl
 * singleton drives. Each click reads the singleton's control type, flips it, writes it back and
 * redraws both icons from the singleton, so the view keeps no selection state of its own. A
 * repeating CustomTimer, started and stopped by the owner, resends the singleton's current
 * intensity on each tick until stopTimer runs or the view leaves the window.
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

public class ABChatMenuView extends FrameLayout implements View.OnClickListener {

    private ImageView btnA, btnB;
    private CustomTimer mCustomTimer;

    public ABChatMenuView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public ABChatMenuView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ABChatMenuView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView = View.inflate(context, R.layout.view_abchat_menu_view, null);
        this.addView(rootView);

        btnA = rootView.findViewById(R.id.btn_a);
        btnB = rootView.findViewById(R.id.btn_b);
        btnA.setOnClickListener(this);
        btnB.setOnClickListener(this);

        // Draw the icons once at inflation so they match whatever control type was already set on
        // the singleton.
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
     * B becomes AB and AB becomes B. In state A, or any other value, the type is written back
     * unchanged, so this button cannot turn off A while A is the only engine in use.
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
     * A becomes AB and AB becomes A. Any other state, including B alone, is written back
     * unchanged, so B cannot be switched off while it is the only engine in use.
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
     * Both icons start highlighted and the unused engine is dimmed: A dims B, B dims A, and AB
     * keeps both highlighted. Any other value, null included, passes 0 for both, which leaves the
     * two buttons without an image.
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
     * The timer is created once, with the arguments 400 and true, and reused by later calls. The
     * callback compares the firing timer with the field so that only the current instance triggers
     * a send. A repeat call restarts the same instance without stopping it first.
     */
    public void startTimer() {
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
     * Reads the current intensity from BluetoothControl and sends it straight back, so each tick
     * repeats the latest value rather than computing a new one.
     */
    private void sendCommandIntensity() {

        float intensity = BluetoothControl.getInstance().getCurrentIntensity();
        BluetoothControl.getInstance().sendIntensity(intensity);
    }

    /**
     * Stops the ticks once the view is detached so sends do not continue for a view that is gone.
     * The timer object is kept and can be started again.
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.stopTimer();
    }
}
