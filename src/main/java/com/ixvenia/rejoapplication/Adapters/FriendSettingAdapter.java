/*
 * Builds a three-group settings list for one chat contact and turns switch flips and a row tap
 * into IM SDK calls. Group 0 holds a blacklist switch, group 1 a do-not-disturb switch and a
 * pin-to-top switch, and group 2 one cell that clears the chat history; every group has an empty
 * header and no footer. updateAccount sets the contact, and binding reads the current states from
 * FriendService and the "setting" SharedPreferences. A user flip is routed through
 * onCheckedChanged to one handler, and each SDK callback rebinds the list so the switches show the
 * stored state again. The hosting Context must be a RejoBaseActivity, which shows loading,
 * messages and is finished after some actions.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import org.apache.commons.lang3.StringUtils;

public class FriendSettingAdapter extends GroupedRecyclerViewAdapter implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Child view types: every child of group 2 uses the quit layout, all other children use the
     * switch layout.
     */
    static final int VIEW_TYPE_NORMAL = 0;
    static final int VIEW_TYPE_QUIT = 1;

    private Context mContext;
    /**
     * Contact whose settings are shown; while it is null, binding skips the FriendService lookups
     * and uses the default false values.
     */
    private String account;

    public FriendSettingAdapter(Context context) {
        super(context);
        mContext = context;
    }

    public FriendSettingAdapter(Context context, boolean gravityCenter) {
        super(context, gravityCenter);
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        // Fixed shape: group 0 is the blacklist, group 1 has two switches, group 2 is the
        // clear-history cell.
        return 3;
    }

    @Override
    public int getChildrenCount(int i) {
        // Only group 1 has two children: do-not-disturb at child 0 and pin-to-top at child 1.
        if (i == 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public boolean hasHeader(int i) {
        return true;
    }

    @Override
    public boolean hasFooter(int i) {
        return false;
    }

    @Override
    public int getHeaderLayout(int i) {
        // Every group gets the empty header layout, and onBindHeaderViewHolder leaves it unbound.
        return R.layout.view_empty;
    }

    @Override
    public int getFooterLayout(int i) {
        return 0;
    }

    @Override
    public int getChildLayout(int viewType) {
        if (viewType == VIEW_TYPE_QUIT) {
            return R.layout.cell_quit;
        }
        return R.layout.cell_switch;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder baseViewHolder, int i) {

    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder baseViewHolder, int i) {

    }

    @Override
    public int getChildViewType(int group, int child) {
        if (group == 2) {
            return VIEW_TYPE_QUIT;
        }
        return VIEW_TYPE_NORMAL;
    }

    @Override
    public void onBindChildViewHolder(BaseViewHolder baseViewHolder, int group, int child) {
        if (group == 2) {
            // The whole clear-history row gets the click listener; onClick does not check which
            // view was tapped, so any click here opens the clear dialog.
            baseViewHolder.itemView.setOnClickListener(this);
        }else {
            TextView cellTitle = (TextView) baseViewHolder.itemView.findViewById(R.id.cell_title);
            Switch cellSwitch = (Switch) baseViewHolder.itemView.findViewById(R.id.switch_id);
            // Tag encodes group and child, e.g. group 1 child 1 gives "1-1", which
            // onCheckedChanged splits to pick the action.
            cellSwitch.setTag(String.format("%d-%d",group, child));
            // The listener is attached before setChecked below, so these programmatic checks also
            // reach onCheckedChanged, where the isPressed guard keeps them from firing actions.
            cellSwitch.setOnCheckedChangeListener(this);
            if (group == 0) {
                boolean isInBlack = false;
                if (account != null) {
                    isInBlack = NIMClient.getService(FriendService.class).isInBlackList(account);
                }
                cellTitle.setText(mContext.getString(R.string.Add_to_blacklist));
                cellSwitch.setChecked(isInBlack);
            }
            if (group == 1) {
                if (child == 0) {
                    boolean isNeedOn = false;
                    if (account != null) {
                        isNeedOn = NIMClient.getService(FriendService.class).isNeedMessageNotify(account);
                    }
                    cellTitle.setText(mContext.getString(R.string.No_disturbling));
                    // The switch shows muted, the inverse of the SDK notify flag:
                    // isNeedMessageNotify true leaves it unchecked, and a null account leaves it
                    // checked.
                    cellSwitch.setChecked(!isNeedOn);
                }else if (child == 1) {
                    SharedPreferences prefs = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
                    // Only one account can be pinned: the switch is on when the stored
                    // "top_account" equals this account, and the default "" never equals a null
                    // account.
                    if (prefs.getString("top_account", "").equals(account)) {
                        cellSwitch.setChecked(true);
                    }else {
                        cellSwitch.setChecked(false);
                    }
                    cellTitle.setText(mContext.getString(R.string.Top_record));
                }
            }
        }
    }

    public void updateAccount(String account) {
        this.account = account;
        // Rebinds every cell, so all three switches reload their state for the new account.
        notifyDataChanged();
    }

    private RejoBaseActivity getBaseActivity(){
        // Throws ClassCastException unless the adapter was built with a RejoBaseActivity context.
        return (RejoBaseActivity)mContext;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Only touches by the user pass; setChecked calls made during binding also land here, but
        // the button is not pressed then.
        if (!buttonView.isPressed()) {
            return;
        }
        // "0-x" goes to the blacklist, "1-0" to do-not-disturb, "1-1" to pin-to-top with the new
        // value; the blacklist and disturb handlers ignore isChecked and toggle from the state
        // read back from FriendService.
        String[] position = StringUtils.split((String)buttonView.getTag(), "-");
        if (position[0].equals("0")) {
            settingBlacklist();
        }else {
            if (position[1].equals("0")){
                settingDisturbling();
            }

            if (position[1].equals("1")) {
                topAccount(isChecked);
            }
        }
    }

    private void settingBlacklist() {
        // The direction of the change comes from the SDK's current blacklist state, not from the
        // switch.
        boolean isInBlack = false;
        if (account != null) {
            isInBlack = NIMClient.getService(FriendService.class).isInBlackList(account);
        }
        if (isInBlack) {
            //移出黑名单
            getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));
            NIMClient.getService(FriendService.class).removeFromBlackList(account).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int i, Void aVoid, Throwable throwable) {
                    // hideLoading and the rebind run on success and failure alike; after a failure
                    // the rebind returns the switch to the SDK's state.
                    getBaseActivity().hideLoading();
                    notifyDataChanged();
                    if (i == ResponseCode.RES_SUCCESS) {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                        // Local broadcast tells other screens that the contact left the blacklist,
                        // with the account as an extra.
                        Intent intent = new Intent("kBlacklistNotification");
                        intent.putExtra("isAddToBlackList", false);
                        intent.putExtra("account", account);
                        broadcastManager.sendBroadcast(intent);
                    }else {
                        Toast.makeText(mContext, R.string.Setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            //加入黑名单
            getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));
            NIMClient.getService(FriendService.class).addToBlackList(account).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int i, Void aVoid, Throwable throwable) {
                    getBaseActivity().hideLoading();
                    notifyDataChanged();
                    if (i == ResponseCode.RES_SUCCESS) {
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
                        Intent intent = new Intent("kBlacklistNotification");
                        intent.putExtra("isAddToBlackList", true);
                        intent.putExtra("account", account);
                        broadcastManager.sendBroadcast(intent);

                        // After blocking, the screen closes with RESULT_OK and hands back the
                        // intent it was started with.
                        Intent intentToNull = getBaseActivity().getIntent();
                        getBaseActivity().setResult(Activity.RESULT_OK, intentToNull);
                        getBaseActivity().finish();
                    }else {
                        Toast.makeText(mContext, R.string.Setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void settingDisturbling() {
        // Flips the notify flag: a contact that currently notifies (switch off) gets
        // setMessageNotify false, i.e. muted; otherwise it is set back to true.
        boolean isNeeded = false;
        if (account != null) {
            isNeeded = NIMClient.getService(FriendService.class).isNeedMessageNotify(account);
        }
        if (isNeeded) {
            //设置免打扰
            getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));
            NIMClient.getService(FriendService.class).setMessageNotify(account,false).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int i, Void aVoid, Throwable throwable) {
                    getBaseActivity().hideLoading();
                    notifyDataChanged();
                    // Success needs no further step, since the rebind above already shows the new
                    // state.
                    if (i != ResponseCode.RES_SUCCESS) {
                        Toast.makeText(mContext, R.string.Setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }else {
            //取消免打扰
            getBaseActivity().showLoading(mContext.getString(R.string.Please_waitting));
            NIMClient.getService(FriendService.class).setMessageNotify(account, true).setCallback(new RequestCallbackWrapper<Void>() {
                @Override
                public void onResult(int i, Void aVoid, Throwable throwable) {
                    getBaseActivity().hideLoading();
                    notifyDataChanged();
                    if (i != ResponseCode.RES_SUCCESS) {
                        Toast.makeText(mContext, R.string.Setting_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    private void topAccount(boolean isChecked) {
        //设置置顶用户
        SharedPreferences prefs = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Checking stores this account under "top_account" and so replaces any previously pinned
        // one; unchecking writes "" instead of removing the key, which binding reads as none
        // pinned.
        SharedPreferences.Editor editor = prefs.edit();
        if (isChecked) {
            editor.putString("top_account", account);
        }else {
            editor.putString("top_account", "");
        }
        // commit writes synchronously, so the new value is stored before the broadcast below goes
        // out.
        editor.commit();
        // The broadcast carries no extras, so the pinned account is only available from the
        // "setting" preferences.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("kTopAccountNotification"));
    }

    private void showClearDialog() {
        String message = mContext.getString(R.string.Are_you_sure_to_clearup_chat_record);
        // The config travels to RejoDialogActivity in the intent; the account rides along as
        // extra, and "kCommonRequestTag" ties the dialog to the listener registered below.
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "kCommonRequestTag";
        config.extra = account;
        config.message = message;
        config.cancelTitle = mContext.getString(R.string.cancel);
        config.confirmTitle = mContext.getString(R.string.ok);
        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        // The listener is added after the dialog activity is started; "dialog_confirm" clears the
        // history, while "dialog_cancel" and any other action do nothing.
        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String action) {
                if (!"kCommonRequestTag".equals("kCommonRequestTag")) {
                    return;
                }
                if (action.equals("dialog_cancel")) {
                    return;
                }else if (action.equals("dialog_confirm")) {
                    startCleaupChatHistory();
                }
            }
        }, "kCommonRequestTag");
    }

    @Override
    public void onClick(View v) {
        showClearDialog();
    }

    private void startCleaupChatHistory() {
        SessionTypeEnum type = SessionTypeEnum.P2P;
        // Clears the one-to-one (P2P) session with this account.
        NIMClient.getService(MsgService.class).clearChattingHistory(account, type, false);
        getBaseActivity().showSuccessWithText(getBaseActivity().getString(R.string.Record_has_crearup));
        // The success message is shown first; 2100 ms later the screen closes with RESULT_OK and
        // its original intent, leaving the message visible until then.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getBaseActivity().getIntent();
                getBaseActivity().setResult(Activity.RESULT_OK, intent);
                getBaseActivity().finish();
            }
        }, 2100);
    }
}
