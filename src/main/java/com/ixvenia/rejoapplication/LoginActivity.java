/*
 * Handles sign-in, either with a username and password or through WeChat authorisation, and shows
 * a privacy consent dialog until the user agrees. A password login checks the input, hashes the
 * password, posts it, and on success stores the user and restarts the app from the splash screen.
 * A WeChat login sends an auth request to the WeChat app and waits for a local broadcast carrying
 * the returned code, which it exchanges with the server. Both login paths save the returned
 * cookies into the "header" preferences. The consent flag "has-show-privacy" decides whether the
 * dialog appears at creation and whether onResume shows it again.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvenia.rejoapplication.Apis.ApiCommon;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Interfaces.HttpCookieListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.StringRegx;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LoginActivity extends RejoBaseActivity implements View.OnClickListener {

    /**
     * The first field holds the username and the second the password; their hints double as the
     * empty-field messages.
     */
    EditText editText1;
    EditText editText2;
    /**
     * The consent dialog; it stays null when consent was already stored, and onResume uses that to
     * skip showing it again.
     */
    AlertDialog mDialog;

    /**
     * Stays null until the first WeChat login attempt, which also tells didLoginWeixin whether the
     * receiver is already registered.
     */
    LocalBroadcastManager localBroadcastManager;
    BroadcastReceiver broadcastReceiver;
    ApiCommon apiCommon;
    ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        // Hides the back button, as this screen has no earlier page to return to.
        navigationBar.setHiddenLeftBarItem(View.GONE);
        navigationBar.setHiddenBarLine(true);
        final LoginActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        editText1 = findViewById(R.id.edit_text1);
        editText2 = findViewById(R.id.edit_text2);
        View button1 = findViewById(R.id.register_btn);
        View button2 = findViewById(R.id.forget_psw_btn);
        View button3 = findViewById(R.id.login_btn);
        View button4 = findViewById(R.id.wechat_btn);

        button1.setOnClickListener(this);
        button2.setOnClickListener(this);
        button3.setOnClickListener(this);
        button4.setOnClickListener(this);

        // The consent dialog appears on every creation until the agree button stores the flag.
        SharedPreferences sharedPref = getSharedPreferences("preference", Context.MODE_PRIVATE);
        Boolean hasShow = sharedPref.getBoolean("has-show-privacy", false);
        if (!hasShow) {
            showDialog();
        }
    }

    /**
     * Dispatches on the clicked view's id across the four buttons registered in initViews.
     */
    @Override
    public void onClick(View v) {
        int code = v.getId();
        if (code ==  R.id.register_btn) {
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            startActivity(intent);
        } else if (code == R.id.forget_psw_btn) {
            Intent intent = new Intent(LoginActivity.this, ForgetPswActivity.class);
            startActivity(intent);
        } else if (code == R.id.login_btn) {
            loginBtnClick();
        } else if (code == R.id.wechat_btn) {
            loginWeixin(this);
        }
    }

    /**
     * Checks run in order, so an empty username is reported before an empty password, and the
     * length rule is checked last.
     */
    private void loginBtnClick() {
        String username = editText1.getText().toString();
        if (StringUtils.isEmpty(username)) {
            Toast.makeText(this, editText1.getHint().toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        String psw = editText2.getText().toString();
        if (StringUtils.isEmpty(psw)) {
            Toast.makeText(this, editText2.getHint().toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepts passwords of 6 to 20 characters inclusive, so "12345" is rejected and "123456"
        // passes.
        if (psw.length() < 6 || psw.length() > 20) {
            Toast.makeText(this, R.string.Wrong_password_format, Toast.LENGTH_SHORT).show();
            return;
        }

        commonLogin();
    }

    /**
     * Shows a loading indicator that the response listener hides, and sends the username with the
     * password hashed by StringRegx.md5 rather than the raw text.
     */
    private void commonLogin() {
        showLoading(getResources().getString(R.string.Please_waitting));
        String username = editText1.getText().toString();
        String password = StringRegx.md5(editText2.getText().toString());

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("username", username);
        dataMap.put("password", password);

        // The API helper is created lazily and reused by later attempts.
        if (apiCommon == null) {
            apiCommon = new ApiCommon(this);
        }

        final LoginActivity weakSelf = this;
        apiCommon.login(dataMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                weakSelf.hideLoading();

                // A null response is shown as a network time-out; a non-success code shows the
                // server message, and nothing at all if that message is null.
                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (data.code == ResponseData.successCode) {
                    weakSelf.commonLoginResponse(data);
                } else {
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new HttpCookieListener() {
            @Override
            public void responseWithCookies(List<String> cookies) {
                // Cookies are saved only when exactly two arrive; they are joined with ";", so
                // ["a=1", "b=2"] is stored as "a=1;b=2" and other counts leave the stored value
                // unchanged.
                if (cookies.size() == 2) {
                    SharedPreferences sharedPref = getSharedPreferences("header", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("cookie", StringUtils.join(cookies, ";"));
                    editor.commit();
                }
            }
        });
    }

    /**
     * Assumes the data field of a successful response holds a UserInfo.
     */
    private void commonLoginResponse(ResponseData responseData) {
        UserInfo userInfo = (UserInfo) responseData.data;
        loginedWithUserInfo(userInfo);
    }

    /**
     * A null user leaves the screen open with no message.
     */
    private void loginedWithUserInfo(UserInfo userInfo) {
        if (userInfo != null) {
            SettingManager.getInstance().setHasUserLogined(true);
            AccountManager.getInstance().setUser(this, userInfo);

            // Restarting from the splash screen in a new, cleared task drops this screen and any
            // stack behind it.
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tells the splash screen that it was reached by logging in.
            intent.putExtra("isLogin", true);
            startActivity(intent);
            finish();
        }
    }

    // ----------------------------------------------------------
    // wechat action

    public void loginWeixin(Context context) {
        didLoginWeixin(context);
    }

    /**
     * The missing-app message appears only when both checks fail, so either one reporting WeChat
     * as present lets the request go ahead.
     */
    public void didLoginWeixin(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        if (!api.isWXAppInstalled() && !CommonUtil.isWeixinAvilible(context)) {
            Toast.makeText(context, R.string.Uninstall_wechat, Toast.LENGTH_LONG).show();
            return;
        }

        // Registers the callback receiver only on the first attempt, so repeated taps do not add
        // duplicate receivers.
        if (localBroadcastManager == null) {
            addNotifications();
        }

        // Asks WeChat for user-info authorisation; the code comes back through the local broadcast
        // registered in addNotifications.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "app_wechat";
        api.sendReq(req);
    }

    /**
     * Listens for the local "kWechatCallbackNotification" broadcast and passes its "code" extra
     * straight to loginWithCode.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        String kNotificationName = "kWechatCallbackNotification";
        IntentFilter filter = new IntentFilter(kNotificationName);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String code = intent.getStringExtra("code");
                loginWithCode(code);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Safe to call when no WeChat login was tried, because the manager is still null then.
     */
    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Exchanges the WeChat auth code for a user with the same response and cookie handling as the
     * password login.
     */
    private void loginWithCode(String code) {
        showLoading(getString(R.string.Logining));

        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("code", code);

        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }

        final LoginActivity weakSelf = this;
        apiUser.wxLogin(dataMap, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                weakSelf.hideLoading();

                if (data == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (data.code == ResponseData.successCode) {
                    weakSelf.wxLoginResponse(data);
                } else {
                    if (data.message != null) {
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new HttpCookieListener() {
            @Override
            public void responseWithCookies(List<String> cookies) {
                // Same rule as the password login: only exactly two cookies are stored.
                if (cookies.size() == 2) {
                    SharedPreferences sharedPref = getSharedPreferences("header", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("cookie", StringUtils.join(cookies, ";"));
                    editor.commit();
                }
            }
        });
    }

    /**
     * Assumes the data field of a successful response holds a UserInfo.
     */
    private void wxLoginResponse(ResponseData responseData) {
        UserInfo userInfo = (UserInfo) responseData.data;
        loginedWithUserInfo(userInfo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the dialog again when returning to this screen, for example from a policy page, as
        // long as consent is still not stored.
        if (mDialog != null && !mDialog.isShowing()) {
            SharedPreferences sharedPref = getSharedPreferences("preference", Context.MODE_PRIVATE);
            if (!sharedPref.getBoolean("has-show-privacy", false)) {
                mDialog.show();
            }
        }
    }

    /**
     * Unregisters the WeChat callback receiver so it does not outlive this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeNotifications();
    }

    // ---------------------------------------------------------

    private void showDialog() {
        // Builds the consent dialog, turning the terms and privacy phrases inside its text into
        // links that open each policy in a web view.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialog = View.inflate(this, R.layout.custom_privacy_view, null);

        String termsOfUser = getString(R.string.protocol);
        String termsOfPrivacy = getString(R.string.privacy);

        TextView textView = dialog.findViewById(R.id.dialo_content);
        String text = textView.getText().toString();

        // Each link covers the first occurrence of its phrase in the dialog text, so the phrase
        // strings must appear verbatim there.
        int startIndex1 = text.indexOf(termsOfUser);
        int endIndex1 = startIndex1 + termsOfUser.length();
        int startIndex2 = text.indexOf(termsOfPrivacy);
        int endIndex2 = startIndex2 + termsOfPrivacy.length();

        // A spannable copy of the text is needed so clickable spans can be attached to it.
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(text);
        final String titleForPrivacyPolicy = getString(R.string.Privacy_Policy_about);
        final String titleForTermsofUser = getString(R.string.Terms_of_user_about);

        spanBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showWebActivityWithUrl("https://app.example/rejo-api/common/agreement2/index.html",
                        titleForTermsofUser);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, startIndex1, endIndex1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                showWebActivityWithUrl("https://app.example/rejo-api/common/privacy/index.html",
                        titleForPrivacyPolicy);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#ff568BDA"));
            }
        }, startIndex2, endIndex2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spanBuilder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(dialog);

        TextView disagree = dialog.findViewById(R.id.btn_cancel);
        TextView agree = dialog.findViewById(R.id.btn_agreed);
        final Activity activity = this;

        // Declining closes the dialog and exits the app through CommonUtil.exitApp, so login
        // cannot continue without consent.
        disagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
                CommonUtil.exitApp(activity);
            }
        });

        // Agreeing stores the consent flag before calling didAgreed, so onResume and later
        // launches no longer show the dialog.
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                SharedPreferences sharedPref = getApplicationContext()
                        .getSharedPreferences("preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // Written through the application context to the same "preference" file that
                // initViews and onResume read.
                editor.putBoolean("has-show-privacy", true);
                editor.commit();

                didAgreed();
            }
        });

        // The click handlers read mDialog, which is assigned here; clicks can only arrive after
        // the dialog is shown, so the field is set by then.
        mDialog = builder.show();
        // The dialog can't be dismissed by touching outside, so the user must choose one of the
        // two buttons.
        mDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Runs the application's call-kit setup once consent is given, and only when the application
     * object is present.
     */
    private void didAgreed() {
        Application application = getApplication();
        if (application != null) {
            ((RejoApplication)application).setupCallkit();
        }
    }

    /**
     * Dismisses the dialog before opening the policy page; onResume shows it again on return while
     * consent is still missing.
     */
    private void showWebActivityWithUrl(String url, String title) {

        mDialog.dismiss();

        Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
        intent.putExtra("webUrl", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

}
