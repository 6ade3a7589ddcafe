/*
 * Shows the dialog_share layout with three buttons and reports a choice through the public
 * listener field. wechatButton reports index 0 and facebookButton reports index 1, while the
 * cancel button reports nothing. Every tap dismisses the dialog. A touch outside does not close
 * it. The listener may be null, and then the buttons only dismiss.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ixvenia.rejoapplication.R;

/**
 *
 * 自定义对话框类
 */

public class RejoShareDialog extends Dialog implements View.OnClickListener {

    private View wechatButton;
    private View facebookButton;
    private View cancelButton;
    public RejoShareDialogListener listener;

    public RejoShareDialog(Context context) {
        super(context);
    }

    public RejoShareDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);

        // Outside touches are ignored, so the dialog closes only through one of its three buttons.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        this.wechatButton = findViewById(R.id.wechat_btn);
        this.facebookButton = findViewById(R.id.facebook_btn);
        this.cancelButton = findViewById(R.id.cancel_button);

        this.wechatButton.setOnClickListener(this);
        this.facebookButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    // Does nothing.
    public void setTitle(String title){
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched against the ids of the views found in initViews, so the layout must
        // provide all three ids. The listener runs before dismiss.
        if (v.getId() == wechatButton.getId()) {
            if (listener != null) {
                listener.didSelectedAtIndex(0);
            }
            dismiss();
        } else  if (v.getId() == facebookButton.getId()) {
            if (listener != null) {
                listener.didSelectedAtIndex(1);
            }
            dismiss();
        } else if (v.getId() == cancelButton.getId()) {
            dismiss();
        }
    }

    public interface RejoShareDialogListener {
        public void didSelectedAtIndex(int index);
    }
}
