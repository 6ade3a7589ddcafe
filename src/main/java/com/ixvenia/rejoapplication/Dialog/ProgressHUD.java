/*
 * Dialog, not closed by outside touches, that shows send progress as a bar and a percentage label.
 * The bar stays hidden and the label reads 0% until the first setProgress call, which sizes the
 * bar to the given fraction of the track and shows it.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

public class ProgressHUD extends Dialog implements View.OnClickListener {
    private View progressBK;
    private View progressFront;
    private TextView textView;
    private float progress;
    public ProgressHUD(@NonNull Context context) {
        super(context);
    }

    public ProgressHUD(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ProgressHUD(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress_hud);
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        progressBK = findViewById(R.id.progress_bk);
        progressFront = findViewById(R.id.progress_front);
        textView = findViewById(R.id.progress_title);

        // Registering a listener makes the track clickable, so taps on it are taken by this
        // handler.
        progressBK.setOnClickListener(this);
        progressFront.setVisibility(View.INVISIBLE);
        String text = getContext().getString(R.string.Seding_progress) + "0%";
        textView.setText(text);

    }

    public void setProgress(float progress) {
        float margin = Dimen.dpToPixel(4.0f);
        // The bar fills the track minus a 4dp inset on each side, and the track must already be
        // laid out, since a width of 0 gives no bar. With a 300px track and 4dp as 8px, 0.5 gives
        // (300-16)*0.5 = 142px.
        float progressBarMaxWidth = progressBK.getWidth() - margin * 2;
        int progressWidth = (int) (progressBarMaxWidth * progress);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) progressFront.getLayoutParams();
        layoutParams.width = progressWidth;
        progressFront.setLayoutParams(layoutParams);
        if(progressFront.getVisibility() != View.VISIBLE){
            progressFront.setVisibility(View.VISIBLE);
        }

        // The percentage is truncated, so 0.999 shows 99%.
        int per = (int) (progress * 100f);
        String text = getContext().getString(R.string.Seding_progress) + per + "%";
        textView.setText(text);
    }

    @Override
    public void onClick(View v) {

    }
}
