/*
 * Text input dialog wrapped around a platform AlertDialog: showDialog inflates a male or default
 * layout according to SettingManager.IsMaleDevice(), binds the field, tip, title and buttons, and
 * shows the dialog. The setters use those bound views, so they must be called after showDialog. On
 * OK, non-empty text goes to textOutputListener and the dialog closes; for a plain number type the
 * value must also be from 1 to 10. Otherwise the tip is shown and the dialog stays open.
 */
package com.ixvenia.rejoapplication.Dialog;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

public class NameInputDialog implements View.OnClickListener {

    private android.app.AlertDialog mDialog;
    private EditText mEditText;
    private TextView mTip;
    private TextView titleTV;
    public void showDialog(Context context) {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        View view;
        if(SettingManager.IsMaleDevice()){
            view = View.inflate(context, R.layout.dialog_name_input_male, null);
        }else{
            view = View.inflate(context, R.layout.dialog_name_input, null);
        }
        builder.setView(view);

        TextView cancel = view.findViewById(R.id.dialog_btn_cancel);
        TextView ok = view.findViewById(R.id.dialog_btn_ok);
        mEditText = view.findViewById(R.id.dialog_edit_text);
        mTip = view.findViewById(R.id.dialog_tip_empty);
        titleTV = view.findViewById(R.id.dialog_title);
        //延迟弹出键盘
        // Handlers are tied to the thread that creates them
        new Handler().postDelayed(new Runnable() {

            public void run() {

                showSoftInputFromWindow(mEditText);
            }

        }, 300);

        cancel.setOnClickListener(this);
        ok.setOnClickListener(this);

        // show() builds and displays the dialog in one step; mDialog stays null until here, so
        // dismissDialog must follow showDialog.
        mDialog = builder.show();
    }

    public void showSoftInputFromWindow(EditText editText) {

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public void dismissDialog() {

        mDialog.dismiss();
    }
    public void setCurrentText(String str){
        mEditText.setText(str);
        // Puts the cursor after the last character.
        mEditText.setSelection(str.length());
    }
    public void setTitle(String title){
        titleTV.setText(title);
    }
    public void setTip(String text){mTip.setText(text);}

    public void setInputType(int type ){
        mEditText.setInputType(type);
        // Each call adds another watcher, so calling it twice makes inputTxtChanged run twice per
        // edit.
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputTxtChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void inputTxtChanged(){
    }

    @Override
    public void onClick(View v) {

        // Any click that is not the cancel button, here the OK button, is treated as confirm.
        if (v.getId() == R.id.dialog_btn_cancel) {

            dismissDialog();
        } else {

            String msg = mEditText.getText().toString();
            if (msg == null || msg.length() == 0) {
                mTip.setVisibility(View.VISIBLE);
            } else {
                // The range check runs only when the input type equals TYPE_CLASS_NUMBER exactly;
                // a number type with extra flags skips it. "0" or "11" shows the tip, while "5"
                // passes.
                if (mEditText.getInputType() == InputType.TYPE_CLASS_NUMBER) {
                    int num;
                    try {
                        num = Integer.parseInt(mEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        // too long to fit an int, so out of range as well
                        mTip.setVisibility(View.VISIBLE);
                        return;
                    }
                    if (num < 1 || num > 10) {
                        mTip.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                //更新输出文本
                if (textOutputListener != null) {
                    // The listener gets the raw text before dismissal; with no listener set, the
                    // dialog still closes.
                    textOutputListener.didOutputText(msg);
                }
                dismissDialog();
            }
        }
    }
    //text input listener
    public TextOutputListener textOutputListener;
}
