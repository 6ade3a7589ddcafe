/*
 * Final step of a password reset. It reads a new password, requires 6 to 20 characters, MD5-hashes
 * it and sends it to resetPassword together with the "email" and "codeId" extras from the
 * launching intent. The activity registers itself with AppManager when created. On success a
 * confirmation is shown, and 2100 ms later every activity tracked by AppManager is finished, which
 * closes this screen along with any others in the flow that registered.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AppManager;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class NewPswActivity extends RejoBaseActivity implements View.OnClickListener {

    private ApiCommon apiCommon;
    private EditText editText;
    private Button sendBtn;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_psw);
        this.setAndroidNativeLightStatusBar(true);
        this.getWindow().setStatusBarColor(Color.WHITE);
        this.initViews();
        // Registration lets the delayed finishAllActivity in resetPasswordResponse close this
        // activity too.
        AppManager.getAppManager().addActivity(this);
    }

    private void initViews(){
        final  NewPswActivity weakSelf = this;
        CustomNavigationBar bar  = findViewById(R.id.navi_bar);
        bar.setHiddenBarLine(true);

        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sendor) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sendor) {

            }
        };

        this.editText = findViewById(R.id.edit_text);
        this.sendBtn = findViewById(R.id.send_btn);
        // The activity is its own click listener; onClick routes by view id, and only the send
        // button is handled.
        this.sendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == this.sendBtn.getId()){
            this.sendBtnClick();
        }

    }

    private void sendBtnClick(){
        String password = this.editText.getText().toString();

        // An empty field shows the field's own hint text as the prompt.
        if(StringUtils.isEmpty(password)){
            Toast.makeText(this,this.editText.getHint().toString(),Toast.LENGTH_SHORT).show();
            return;
        }

        // Length counts characters: "abc12" (5) and a 21-character entry are rejected, while 6 or
        // 20 characters pass.
        if(password.length() < 6 || password.length() > 20){
            Toast.makeText(this,R.string.Wrong_password_format,Toast.LENGTH_SHORT).show();
            return;
        }
        // Both values are expected as extras from the screen that started this one; they go into
        // the request as-is.
        String email =  this.getIntent().getStringExtra("email");
        String codeId = this.getIntent().getStringExtra("codeId");
        // Only the MD5 hash is placed in the request; the typed text is not sent.
        String md5Password = StringRegx.md5(password);
        this.showLoading(this.getResources().getString(R.string.Please_waitting));
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("codeId", codeId);
        params.put("password", md5Password);
        final NewPswActivity weakSelf = this;
        // Created on first send and reused for later taps.
        if(this.apiCommon == null){
            this.apiCommon = new ApiCommon(this);
        }
        // The loading indicator shown above is hidden in every branch. A null response means no
        // reply, so a timeout toast appears. A non-success code shows the server's message when
        // there is one. Only a success code proceeds to resetPasswordResponse.
        this.apiCommon.resetPassword(params, new HttpRequestListener() {
                    @Override
                    public void responseWithData(ResponseData responseData) {
                        weakSelf.hideLoading();
                        if (responseData == null) {
                            Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                        } else if (responseData.code != ResponseData.successCode) {
                            weakSelf.hideLoading();
                            if (responseData.message != null) {
                                Toast.makeText(weakSelf, responseData.message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            weakSelf.resetPasswordResponse(responseData.data);
                        }
                    }
        });

    }

    /**
     * The response data is not read. The success text is shown, and 2100 ms later all activities
     * tracked by AppManager are finished, leaving the confirmation on screen in the meantime.
     */
    private void resetPasswordResponse(Object object){
        this.showSuccessWithText(this.getString(R.string.Setting_ok));
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppManager.getAppManager().finishAllActivity();
            }
        },2100);

    }


}
