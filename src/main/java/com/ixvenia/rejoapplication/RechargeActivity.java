/*
 * Shows a grid of recharge packages and the user's coin balance, and runs a WeChat payment for the
 * chosen package. Choosing a cell opens a pay sheet. Picking its first item asks the server for a
 * prepay order, and wxPayResponse passes the returned fields to the WeChat SDK. The SDK's outcome
 * comes back as a local broadcast. On success the server is asked for the order's result, and the
 * check repeats through CustomTimer until it succeeds; the balance is then fetched again.
 * payOrderId, the timer and the receiver are state shared between these steps, and onDestroy stops
 * the timer and unregisters the receiver.
 */
package com.ixvenia.rejoapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.yunxin.kit.alog.ALog;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.ixvenia.rejoapplication.Adapters.RechargeGridAdapter;
import com.ixvenia.rejoapplication.Apis.ApiPay;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ApiUserShell;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.PayActionSheet;
import com.ixvenia.rejoapplication.DataModels.RechargeInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.CustomTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RechargeActivity extends RejoBaseActivity implements View.OnClickListener, RechargeGridAdapter.RechargeSelectionListener, CellSelectedListener {
    private RecyclerView recyclerView;
    private RechargeGridAdapter adapter;
    private View detailBtn;
    private ProgressBar progressBar;
    private TextView amountTV;
    private TextView agreementTV;
    /**
     * Set when a cell is picked and read by startWechatPay; cancelling the pay sheet clears the
     * grid's check but leaves this value set.
     */
    private RechargeInfo selRechargeInfo;
    private ApiPay apiPay;
    private ApiUserShell apiUserShell;
    private ApiUser apiUser;
    /**
     * Stays null until the first successful prepay response, and also serves as the flag that the
     * receiver is registered, so the receiver is registered at most once per activity.
     */
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Order id taken from the prepay response and sent with every pay-result check.
     */
    private String payOrderId;
    /**
     * Created lazily by startTimer and set back to null by stopTimer.
     */
    private CustomTimer mCustomTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        initViews();
        loadData();
    }

    private void initViews(){
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getResources().getString(R.string.Voucher_center));
        naviBar.updateUIForTransparent();
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }

            @Override
            public void rightButtonClick(View v) {

            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        // Three columns that scroll vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new RechargeGridAdapter(this);
        // Cell taps reach didSelectedWithRechargeInfo through this listener.
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

        agreementTV = findViewById(R.id.agreement_tv);
        agreementTV.setOnClickListener(this);

        detailBtn = findViewById(R.id.detail_btn);
        detailBtn.setOnClickListener(this);

        amountTV = findViewById(R.id.amount_tv);
        progressBar = findViewById(R.id.loading_bar);

    }

    /**
     * While a payment or balance fetch runs, the progress bar takes the balance label's place;
     * stopLoading swaps them back.
     */
    private void startLoading(){
        progressBar.setVisibility(View.VISIBLE);
        amountTV.setVisibility(View.INVISIBLE);
    }

    private void stopLoading(){
        progressBar.setVisibility(View.INVISIBLE);
        amountTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == agreementTV.getId()) {
            Intent intent = new Intent(this, WebViewActivity.class);
            String url = "https://app.example/api/common/recharge_agreement/index.html";
            intent.putExtra("webUrl", url);
            intent.putExtra("title", getString(R.string.U_recharge_agreement));
            startActivity(intent);
        } else if (v.getId() == detailBtn.getId()) {
            Intent intent = new Intent(this, RechargeDetailActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void didSelectedWithRechargeInfo(RechargeInfo info) {
        selRechargeInfo = info;
        List<String> selectItems = new ArrayList<>();
        selectItems.add(getString(R.string.Wechat_pay));
        PayActionSheet actionSheet = new PayActionSheet(this);
        actionSheet.showWithItems(selectItems);
        actionSheet.listener = this;
    }

    @Override
    public void didSelectedAtIndex(int index) {
        ALog.d("actionsheet", "selected index:" + index);
        if (index == 0) {
            startWechatPay();
        } else if (index == -1) {
            //点击取消按钮
            adapter.resetChecked();
        }
    }

    private ApiUserShell getApiUserShell() {
        if (apiUserShell == null) {
            apiUserShell = new ApiUserShell(this);
        }
        return apiUserShell;
    }

    /**
     * The price list and the user are requested side by side, because fetchUser is called right
     * after the first request is sent rather than from its callback.
     */
    private void loadData(){
        showLoading(getResources().getString(R.string.Please_waitting));
        HashMap<String, String> params = new HashMap<>();
        RechargeActivity weakSelf = this;
        getApiUserShell().getShellPriceList(null, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                weakSelf.hideLoading();
                if (responseData == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else {
                    if (responseData.code != ResponseData.successCode) {
                        if (responseData.message != null) {
                            Toast.makeText(weakSelf, responseData.message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        weakSelf.getShellPriceListResponse(responseData.data);
                    }
                }
            }
        });

        fetchUser();
    }

    /**
     * The data is cast to a list of RechargeInfo without a check; null data leaves the grid
     * unchanged.
     */
    private void getShellPriceListResponse(Object data) {
        if (data != null) {
            List<RechargeInfo> list = (List<RechargeInfo>) data;
            adapter.updateItems(list);
        }
    }

    private ApiPay getApiPay() {
        if (apiPay == null) {
            apiPay = new ApiPay(this);
        }
        return apiPay;
    }

    private ApiUser getApiUser() {
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        return apiUser;
    }

    private void startWechatPay(){
        startLoading();
        if (selRechargeInfo != null) {
            showLoading(getResources().getString(R.string.Please_waitting));
            Map<String, String> params = new HashMap<>();
            // The package id is sent as a string, e.g. id 12 becomes "12" under spId.
            String idStr = "" + selRechargeInfo.id;
            params.put("spId", idStr);
            RechargeActivity weakSelf = this;
            getApiPay().wxPay(params, new HttpRequestListener() {
                @Override
                public void responseWithData(ResponseData responseData) {
                    weakSelf.hideLoading();
                    if (responseData == null) {
                        Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                        weakSelf.stopLoading();
                    } else {
                        if (responseData.code != ResponseData.successCode) {
                            if (responseData.message != null) {
                                Toast.makeText(weakSelf, responseData.message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            weakSelf.wxPayResponse(responseData.data);
                        }
                    }
                }
            });
        }
    }

    /**
     * Expects a JSONObject that holds the order id under "data" and the SDK fields under
     * "payParams"; a missing key or a different type ends in the empty catch, and no request is
     * sent.
     */
    private void wxPayResponse(Object response) {
        String appid = "YOUR_WECHAT_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(this, appid, true);
        api.registerApp(appid);

        // Payment stops here only when both the SDK's check and CommonUtil's check report WeChat
        // as missing.
        if (api.isWXAppInstalled() == false && CommonUtil.isWeixinAvilible(this) == false) {
            Toast.makeText(this, R.string.Uninstall_wechat, Toast.LENGTH_LONG).show();
            stopLoading();
            return;
        }

        // The receiver is registered before sendReq, so it is already listening when the result
        // broadcast arrives.
        if (localBroadcastManager == null) {
            addNotifications();
        }

        try {
            JSONObject bodyObj = (JSONObject)response;
            this.payOrderId = bodyObj.getString("data");
            JSONObject payParams = bodyObj.getJSONObject("payParams");
            String appId = payParams.getString("appid");
            String nonceStr = payParams.getString("noncestr");
            String packageStr = payParams.getString("package");
            String partnerid= payParams.getString("partnerid");
            String prepayid = payParams.getString("prepayid");
            String paySign = payParams.getString("sign");
            String signType = payParams.getString("signType");
            String timeStamp = payParams.getString("timestamp");
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = partnerid;
            req.packageValue = packageStr;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.prepayId = prepayid;
            req.sign = paySign;
            // sendReq hands control to WeChat; the outcome arrives later through the receiver
            // added in addNotifications.
            api.sendReq(req);
        } catch (Exception ignored) {

        }
    }

    /**
     * Asks the server whether payOrderId has been paid. Success stops the timer and reloads the
     * balance; anything else starts the timer again, so the checks repeat until success or until
     * onDestroy.
     */
    private void getPayResult() {
        Map<String, String> params = new HashMap<>();
        params.put("payOrderId", payOrderId);

        RechargeActivity weakSelf = this;
        getApiUserShell().getPayResult(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                if (responseData == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    // The check runs again, as for an unpaid order.
                    weakSelf.getPayResultSuccess(false);
                } else {
                    // Any non-success code restarts the timer so the check runs again.
                    if (responseData.code != ResponseData.successCode) {
                        weakSelf.getPayResultSuccess(false);
                    } else {
                        weakSelf.getPayResultSuccess(true);
                    }
                }
            }
        });
    }

    private void getPayResultSuccess(boolean success) {
        if (success) {
            stopTimer();
            fetchUser();
        } else {
            startTimer();
        }
    }

    /**
     * stopLoading runs on every response, failures included, so the balance label comes back even
     * when the fetch fails.
     */
    private void fetchUser() {
        HashMap<String, String> params = new HashMap<>();
        RechargeActivity weakSelf = this;
        getApiUser().getUser(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData responseData) {
                RechargeActivity.this.stopLoading();
                if (responseData == null) {
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                } else if (responseData.code == ResponseData.successCode) {
                    weakSelf.getUserResponse(responseData.data);
                }
            }
        });
    }

    /**
     * shellCoin is read as an int and shown as text, e.g. 150 shows "150"; a missing or
     * non-integer value leaves the label as it was.
     */
    private void getUserResponse(Object data) {
        if (data != null) {
            JSONObject bodyObj = (JSONObject)data;
            try {
                String userCoin = bodyObj.getInt("shellCoin") + "";
                amountTV.setText(userCoin);
            } catch (Exception e){

            }
        }
    }

    //add notify for receive message actively
    private void addNotifications() {

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Only broadcasts with exactly this action string reach the receiver.
        IntentFilter intentFilter = new IntentFilter("kWechatPayCallbackNotification");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without errCode reads as 0 and so counts as a success.
                int errorCode = intent.getIntExtra("errCode",0);
                wxPayResponseWithErrCode(errorCode);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Follows the WeChat SDK codes: 0 is success, -2 is user cancel, and -1 and every other code
     * are handled as failure. A cancel also reloads the balance, because that path does not pass
     * through wechatPayFinished.
     */
    private void wxPayResponseWithErrCode(int errCode) {
        if (errCode == 0) {
            wechatPayFinished(true);
        } else if (errCode == -1) {
            wechatPayFinished(false);
        } else if (errCode == -2) {
            adapter.resetChecked();
            fetchUser();
            Toast.makeText(this, getString(R.string.Weixin_pay_cancel), Toast.LENGTH_LONG).show();
        } else {
            wechatPayFinished(false);
        }
    }

    private void wechatPayFinished(boolean success) {
        // The grid's check is cleared whether the payment succeeded or failed.
        adapter.resetChecked();
        if (success) {
            startLoading();
            getPayResult();
        } else {
            Toast.makeText(this, getString(R.string.Weixin_pay_failed), Toast.LENGTH_LONG).show();
            stopLoading();
        }
    }

    private void startTimer() {
        if (mCustomTimer == null) {
            // The timer is built once and reused; each later call only restarts it.
            mCustomTimer = new CustomTimer(1000, true);
            mCustomTimer.callBack = new CustomTimer.CustomTimerCallBack() {
                @Override
                public void timerCallback(CustomTimer timer) {
                    // Runs a check only for the timer currently held, so a timer that stopTimer
                    // has dropped cannot start one.
                    if (mCustomTimer == timer) {
                        RechargeActivity.this.timeReach();
                    }
                }
            };
        }
        mCustomTimer.startTimer(true);
    }

    private void timeReach() {
        getPayResult();
    }

    private void stopTimer() {
        if (mCustomTimer != null) {
            mCustomTimer.stopTimer();
            mCustomTimer = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the checks and unregistering the receiver keeps later timer ticks and pay
        // broadcasts from reaching a destroyed activity.
        stopTimer();
        removeNotifications();
    }
}
