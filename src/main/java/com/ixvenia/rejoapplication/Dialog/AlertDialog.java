/*
 * Shows a modal confirm/cancel dialog built from the dialog_alert layout, with an optional title,
 * a message and two buttons whose labels callers can change. Views are looked up in onCreate,
 * which runs on the first show(), so the setters only work after that; before it the view fields
 * are null. Either button first notifies the public listener, if one is set, and then dismisses
 * the dialog. On male devices the button text colours are changed.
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

import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

import org.apache.commons.lang3.StringUtils;

public class AlertDialog extends Dialog implements View.OnClickListener {
    private TextView titleTV;
    private TextView contentTV;
    private TextView confirmBtn;
    private TextView cancelBtn;

    public AlertDialog(@NonNull Context context) {
        super(context);
    }

    public AlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AlertDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_alert);
        // Touches outside the window do not close the dialog; the back key can still cancel it,
        // and that path calls neither listener method.
        setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        boolean isMale = SettingManager.IsMaleDevice();
        titleTV = findViewById(R.id.dialog_title);
        contentTV = findViewById(R.id.dialo_content);
        cancelBtn = findViewById(R.id.btn_cancel);
        confirmBtn = findViewById(R.id.btn_agreed);

        cancelBtn.setOnClickListener(this);
        confirmBtn.setOnClickListener(this);
        // Only the male case recolours the buttons; otherwise the colours from the layout stay.
        if (isMale) {
            cancelBtn.setTextColor(getContext().getResources().getColor(R.color.common_dark_color));
            confirmBtn.setTextColor(getContext().getResources().getColor(R.color.male_main_color));
        }
    }

    //ui control
    public void setTitle(String title) {
        // An empty or null title hides the title view; the text is still set in both branches.
        if (!StringUtils.isEmpty(title)) {
            titleTV.setVisibility(View.VISIBLE);
            titleTV.setText(title);
        } else {
            titleTV.setVisibility(View.GONE);
            titleTV.setText(title);
        }
    }

    public void setMessage(String message) {
        contentTV.setText(message);
    }

    public void setCancelText(String str) {
        // An empty or null label hides the cancel button, leaving a single-button dialog; a
        // non-empty one also makes it visible again.
        if (!StringUtils.isEmpty(str)) {
            cancelBtn.setText(str);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            cancelBtn.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String str) {
        confirmBtn.setText(str);
    }

    /// events
    public interface AlertDialogListener {
        void cancelBtnClicked();
        void confirmBtnClicked();
    }

    public AlertDialogListener listener;

    @Override
    public void onClick(View view) {
        // Clicks are matched by view id, and the listener is told before dismissal, so it runs
        // while the dialog is still showing.
        if (view.getId() == cancelBtn.getId()) {
            if (listener != null) {
                listener.cancelBtnClicked();
            }
            this.dismiss();
        } else if (view.getId() == confirmBtn.getId()) {
            if (listener != null) {
                listener.confirmBtnClicked();
            }
            this.dismiss();
        }
    }

}
