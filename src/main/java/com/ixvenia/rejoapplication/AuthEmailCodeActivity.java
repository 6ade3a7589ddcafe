/*
 * Shows a prompt filled with the current time and the target email, takes the email verification
 * code the user types, and checks it with the server as a type "2" request. The email arrives in
 * the launching Intent under "email" and is read again wherever it is needed. On success, the
 * returned code id is passed with the email to NewPswActivity.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AppManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AuthEmailCodeActivity extends RejoBaseActivity implements View.OnClickListener {
    private TextView promptTV;
    private EditText editText;
    private Button sendBtn;
    private ApiCommon apiCommon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_email_code);
        initViews();
        // Registers with AppManager so the screen can be found and closed together with the rest
        // of the flow.
        AppManager.getAppManager().addActivity(this);
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        final  AuthEmailCodeActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {

            }
        };
        promptTV = findViewById(R.id.forget_prompt);
        editText = findViewById(R.id.edit_text);
        sendBtn = findViewById(R.id.send_btn);
        sendBtn.setOnClickListener(this);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        String dateString = sdf.format(new Date());
        String email = getIntent().getStringExtra("email");
        String string = getString(R.string.Verify_email_prompt);
        // "time" is replaced before the email is inserted, so an address containing "time" is left
        // intact.
        String promptStr = StringUtils.replace(string,"time",dateString);
        promptStr = StringUtils.replace(promptStr,"email",email);
        promptTV.setText(promptStr);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == sendBtn.getId()){
            sendBtnClick();
        }
    }

    private void sendBtnClick() {
        String code = editText.getText().toString();
        // An empty code shows the field's hint as the toast text, reusing the hint as the error
        // message.
        String emptyStr = StringUtils.isEmpty(code) ? editText.getHint().toString() : null;
        if (emptyStr != null){
            Toast.makeText(this, emptyStr, Toast.LENGTH_SHORT).show();
            return;
        }
        String email = getIntent().getStringExtra("email");
        showLoading(getResources().getString(R.string.Please_waitting));
        Map<String, String> param = new HashMap<String,String>();
        param.put("email",email);
        param.put("code",code);
        param.put("type","2");
        // Built lazily on the first send and reused for later taps.
        if (apiCommon == null){
            apiCommon = new ApiCommon(this);
        }
        final AuthEmailCodeActivity weakSelf = this;
        apiCommon.checkCode(param, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                weakSelf.hideLoading();
                // A null response is the timeout case.
                if (responseData == null) { //超时
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A failure without a message closes the loading indicator silently.
                if (responseData.code != ResponseData.successCode) { //失败
                    weakSelf.hideLoading();
                    if (responseData.message != null){
                        Toast.makeText(weakSelf, responseData.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                weakSelf.checkCodeResponse(responseData.data);
            }
        });
    }

    private void checkCodeResponse(Object data){
        // Assumes the success payload is the code id string.
        String codeId = (String) data;
        String email = getIntent().getStringExtra("email");
        Intent intent = new Intent(this,NewPswActivity.class);
        intent.putExtra("email",email);
        intent.putExtra("codeId",codeId);
        startActivity(intent);
    }
}
