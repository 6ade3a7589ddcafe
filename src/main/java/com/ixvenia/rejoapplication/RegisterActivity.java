/*
 * Checks the three fields in a fixed order (empty fields, email format, password length) and stops
 * with a toast at the first failure. It then sends the name, the email and the password as
 * returned by StringRegx.md5 through ApiCommon.register. A loading indicator shows while the
 * request runs. The reply either toasts the server message or shows a success message and closes
 * the screen two seconds later. The navigation bar's left button also closes the screen.
 */
package com.ixvenia.rejoapplication;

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
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates an account from a user name, an email and a password, then goes back to login.
 */
public class RegisterActivity extends RejoBaseActivity implements View.OnClickListener {

    private EditText nameText;
    private EditText emailText;
    private EditText passwordText;
    private Button registerBtn;
    private ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.Register));
        naviBar.setHiddenBarLine(true);
        RegisterActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        // The fields are found by position ids (edit_text1 is the name, edit_text2 the email,
        // edit_text3 the password), and registerBtnClick relies on this mapping.
        nameText = findViewById(R.id.edit_text1);
        emailText = findViewById(R.id.edit_text2);
        passwordText = findViewById(R.id.edit_text3);
        registerBtn = findViewById(R.id.register_btn);
        registerBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == registerBtn.getId()) {
            registerBtnClick();
        }
    }

    /**
     * An empty field shows its hint as the message, as on the login screen.
     */
    private void registerBtnClick() {
        String name = nameText.getText().toString();
        String email = emailText.getText().toString();
        String password = passwordText.getText().toString();
        // Fields are checked in screen order, so only the first empty one is named; with an empty
        // name and email, only the name hint is shown.
        for (EditText field : new EditText[]{nameText, emailText, passwordText}) {
            if (StringUtils.isEmpty(field.getText().toString())) {
                Toast.makeText(this, field.getHint().toString(), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (!RegexUtils.isEmail(email)) {
            Toast.makeText(this, R.string.Email_format_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Length counts UTF-16 chars, and 6 to 20 inclusive passes: a 5-char password is rejected,
        // a 20-char one is accepted.
        if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(this, R.string.Wrong_password_format, Toast.LENGTH_SHORT).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("username", name);
        params.put("email", email);
        // The server receives the password only in the form StringRegx.md5 returns.
        params.put("password", StringRegx.md5(password));
        // Created on the first submit and reused for later attempts.
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }
        showLoading(getString(R.string.Please_waitting));
        RegisterActivity weakSelf = this;
        apiCommon.register(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // Every reply path hides the indicator first, so it closes whatever the outcome.
                weakSelf.hideLoading();
                // A null reply is treated as a timeout.
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any code other than 200 is a failure, including an HTTP status or the -1 that
                // ResponseData gives network errors. With no message nothing is shown, and the
                // user can tap again.
                if (data.code != ResponseData.successCode) {
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                weakSelf.showSuccessWithText(getString(R.string.Register_success));
                // The two-second delay leaves the success message visible before the screen
                // closes.
                MainHandler.getInstance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        weakSelf.finish();
                    }
                }, 2000);
            }
        });
    }
}
