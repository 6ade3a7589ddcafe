/*
 * Vertical brightness slider in a dialog that closes on an outside touch. Touching or dragging on
 * the card maps the finger's height to a fraction from 0 at the bottom to 1 at the top, redraws a
 * gradient bar of up to 200dp, saves the fraction in SettingManager and sends it to the device as
 * pump command 7. When the dialog opens, the bar is drawn from the brightness SettingManager
 * already holds.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.GradientLine;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class BrightnessHUD extends Dialog implements View.OnTouchListener{
    private View containerView;
    private GradientLine progressFront;
    public BrightnessHUD(@NonNull Context context) {
        super(context);
    }
    public BrightnessHUD(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }
    protected BrightnessHUD(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_brightness_hud);
        setCanceledOnTouchOutside(true);
        initViews();
    }
    private void initViews(){
        containerView = findViewById(R.id.card_view);
        progressFront = findViewById(R.id.progress_front);
        progressFront.setStartColor(Color.parseColor("#E2C9FF"),Color.parseColor("#C199FF"));
        containerView.setOnTouchListener(this);
        float brightness = SettingManager.getInstance().getBrightness();
        setProgress(brightness);
    }
    private void handleTouch(float x,float y){
        ALog.d("touch x",""+x);
        ALog.d("touch y",""+y);
        float height = containerView.getHeight();
        // Clamps y to the card, since a drag can leave the view and report negative or larger
        // coordinates; this keeps the fraction within 0 to 1.
        y = Math.min(Math.max(0,y),height);

        // Measured from the bottom: with a 400px card, y=100 gives (400-100)/400 = 0.75.
        float relative = ((float)containerView.getHeight() - y) / (float)containerView.getHeight();
        setProgress(relative);
        SettingManager.getInstance().setBrightness(relative);
        // The fraction is scaled to a 0 to 5 level and truncated, so 0.75 becomes 3 and only the
        // very top gives 5.
        BluetoothControl.getInstance().sendPumpCmd(7,(int)(relative*5.0f));
    }
    private void setProgress(float per){
        float frontMaxHeight = Dimen.dpToPixel(200.0f);
        float progressHeight = frontMaxHeight * per;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressFront.getLayoutParams();
        // The bar is kept bottom-aligned by pushing it down with its top margin: if 200dp is
        // 400px, 0.75 gives height 300 and top margin 100.
        params.topMargin = (int) (frontMaxHeight - progressHeight);
        params.height = (int) progressHeight;
        progressFront.setLayoutParams(params);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        float x = event.getX();
        float y = event.getY();
        // {@link android.view.MotionEvent#ACTION_DOWN}
        // {@link android.view.MotionEvent#ACTION_UP}
        // {@link android.view.MotionEvent#ACTION_MOVE}
        if( action == MotionEvent.ACTION_DOWN ){
            ALog.d("touch","action down");
           handleTouch(x,y);
        }else if( action == MotionEvent.ACTION_MOVE ){
            ALog.d("touch","action move");
            handleTouch(x,y);
        }else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ){
            ALog.d("touch","action up");
            handleTouch(x,y);
        }
        // Returning true, including for the down event, keeps the move and up events of the
        // gesture coming to this view.
        return true;
    }
}
