/*
 * Asks the server to email a verification code for a password reset, then opens the code entry
 * screen. Tapping send checks that the email is present and well formed, shows a loading dialog
 * and calls ApiCommon.sendCode with type "2". A successful response starts AuthEmailCodeActivity
 * with the email, while this screen stays registered with AppManager.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.blankj.utilcode.util.RegexUtils;
import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AppManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ForgetPswActivity extends RejoBaseActivity implements View.OnClickListener {

    private Button sendBtn;
    private EditText editText;
    private ApiCommon apiCommon;
    /**
     * The email the last code was requested for, stored before the request is sent.
     */
    private String codeEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_psw);

        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        initViews();
        // Registers this screen with AppManager after the views are set up.
        AppManager.getAppManager().addActivity(this);
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setHiddenBarLine(true);
        ForgetPswActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        this.editText = findViewById(R.id.edit_text);
        this.sendBtn = findViewById(R.id.send_btn);
        this.sendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == sendBtn.getId()) {
            sendBtnClick();
        }
    }


    private void sendBtnClick() {
        String email = this.editText.getText().toString();
        // An empty field shows the field's hint as the toast text; a malformed address shows the
        // format error. Neither sends a request.
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(this, this.editText.getHint().toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!RegexUtils.isEmail(email)) {
            Toast.makeText(this, R.string.Email_format_error, Toast.LENGTH_SHORT).show();
            return;
        }

        showLoading(getResources().getString(R.string.Please_waitting));
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("type", "2");
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        ForgetPswActivity weakSelf = this;
        // The email is stored before the request, so the response handler uses it even if the
        // field is edited while waiting.
        codeEmail = email;
        apiCommon.sendCode(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // The dialog is hidden first, so it closes whatever the outcome; a null response
                // counts as a network timeout.
                weakSelf.hideLoading();
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.code != ResponseData.successCode) {
                    weakSelf.hideLoading();
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                weakSelf.sendCodeResponse(data.data);
            }
        });
    }

    /**
     * The response payload is not used. The email passed on is the one the code was requested
     * for, so edits made while waiting are ignored. This screen stays open underneath.
     */
    private void sendCodeResponse(Object data) {
        String email = this.codeEmail;
        Intent intent = new Intent(this, AuthEmailCodeActivity.class);
        intent.putExtra("email", email);
        startActivity(intent);
    }

}
