/*
 * A RecyclerView adapter for a settings screen with a fixed layout of eight rows. Positions 0 to 6
 * are setting rows, and position 7 is a footer with "clear chat" and "sign out" buttons. Taps on
 * setting rows are passed to cellSelectedListener as position numbers. The two switch rows save
 * their state straight away: screen-on goes to the "setting" preferences and the window flags, and
 * speech recognition goes to SettingManager. Both footer buttons open a confirmation dialog
 * activity and act only when the dialog reports "dialog_confirm". The Context passed in must be a
 * RejoBaseActivity.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.CustomNotificationManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.SplashActivity;

public class MaleSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;
    private Context mContext;

    /**
     * Receives the position of a tapped setting row, taken from the row's String tag.
     */
    public CellSelectedListener cellSelectedListener;

    public MaleSettingAdapter(Context context) {
        mContext = context;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN) {
            view.setBackgroundResource(R.color.cell_selected_color);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            view.setBackgroundResource(R.color.white);
        }
        if(action == MotionEvent.ACTION_UP) {
            view.setBackgroundResource(R.color.white);

            //通过手指位置，判断cell被选择
            float x = event.getX();
            float y = event.getY();
            int width = view.getWidth();
            int height = view.getHeight();

            if(x > 0 && x < width && y > 0 && y < height) {
                didSelectedWithCellView(view);
            }
        }

        // Returning true consumes every touch on the row itself, so the selection here is the only
        // tap handling a row gets.
        return true;
    }

    private void didSelectedWithCellView(View view) {
        // Reads the String tag set in onBindViewHolder, for example "3" for the language row.
        int index = Integer.parseInt((String)view.getTag());

        if(this.cellSelectedListener != null) {
            this.cellSelectedListener.didSelectedAtIndex(index);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_NORMLA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting, parent, false);
            RecyclerView.ViewHolder viewHolder = new ViewHolder(view);
            // Only the row view gets the touch listener; its switch reports through
            // onCheckedChanged instead.
            viewHolder.itemView.setOnTouchListener(this);
            return viewHolder;

        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_footer, parent, false);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };
            //设置按钮的点击事件
            Button clearChatBtn = (Button) view.findViewById(R.id.clearup_btn);
            Button logoutBtn = (Button) view.findViewById(R.id.sign_out_btn);
            clearChatBtn.setOnClickListener(this);
            logoutBtn.setOnClickListener(this);

            return viewHolder;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer row has no ViewHolder fields to fill, and casting it below would fail, so it
        // returns here.
        if(position == 7) {
            return;
        }

        ViewHolder viewHolder = (ViewHolder)holder;
        TextView titleTV = viewHolder.titleTV;
        TextView contentTV = viewHolder.contentTV;
        TextView contentTV2 = viewHolder.contentTV2;
        ImageView moreLogo = viewHolder.moreLogo;
        Switch aSwitch = viewHolder.aSwitch;
        // The listener is detached before setChecked so that restoring the saved state does not
        // run onCheckedChanged and write the settings again.
        aSwitch.setOnCheckedChangeListener(null);

        if(position == 0) {
            //重设密码
            titleTV.setText(mContext.getString(R.string.Mend_password));
            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
        } else if(position == 1) {
            //屏幕常亮
            titleTV.setText(mContext.getString(R.string.Keep_screen_light));
            aSwitch.setVisibility(View.VISIBLE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.GONE);

            SharedPreferences settingSP = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            // The screen-on setting defaults to false when it has never been saved.
            boolean isScreenOn = settingSP.getBoolean("screen_keep_on",false);
            aSwitch.setChecked(isScreenOn);

            // The switch tag is stored as an Integer because onCheckedChanged casts it straight to
            // int.
            aSwitch.setTag(position);
        } else if (position == 2) {
            //语音识别
            titleTV.setText(mContext.getString(R.string.speech_recognition));
            aSwitch.setVisibility(View.VISIBLE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.GONE);

            boolean isSpeechOpen = SettingManager.getInstance().getSpeechRecognizeOpen();
            aSwitch.setChecked(isSpeechOpen);

            aSwitch.setTag(position);
        } else if(position == 3) {
            //语言切换
            titleTV.setText(mContext.getString(R.string.Language));
            contentTV.setText(mContext.getString(R.string.Current_lan));
            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.VISIBLE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
        } else if(position == 4) {
            //黑名单
            titleTV.setText(mContext.getString(R.string.Blacklist));
            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
        } else if(position == 5) {
            //关于
            titleTV.setText(mContext.getString(R.string.About));
            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
        } else if(position == 6) {
            //登出
            titleTV.setText(mContext.getString(R.string.Log_out));
            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);
        }

        // The listener is reattached only after the saved state is shown, so later changes come
        // from user toggles.
        aSwitch.setOnCheckedChangeListener(this);

        //设置tag值
        holder.itemView.setTag("" + position);
    }

    // 开关切换：屏幕常亮、语音识别
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The tag is 1 for the screen-on row and 2 for the speech row, set in onBindViewHolder.
        int tag = (int)compoundButton.getTag();
        if(tag == 1) {
            SharedPreferences settingSP = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settingSP.edit();
            editor.putBoolean("screen_keep_on", isChecked);
            // commit writes synchronously, so the value is saved before the window flag is
            // changed.
            editor.commit();

            // The flag is applied to the hosting activity's window, so the change takes effect at
            // once as well as being saved.
            RejoBaseActivity activity = this.getBaseActivity();
            if(isChecked == true) {
                //保持屏幕常亮
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                //允许屏幕变暗
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else if (tag == 2) {
            if(isChecked == true) {
                //开启语音识别
                SettingManager.getInstance().setSpeechRecognizeOpen(true);
            } else {
                //关闭语音识别
                SettingManager.getInstance().setSpeechRecognizeOpen(false);
                // Turning recognition off also stops any speech session that is running.
                SpeechRecognizeManager.getInstance().endSpeech();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Both footer buttons share this listener and are told apart by view id.
        if(view.getId() == R.id.clearup_btn) {
            this.cleaupChatRecords();
        } else if(view.getId() == R.id.sign_out_btn) {
            this.willSignOut();
        }
    }

    //MARK: - Private

    private void cleaupChatRecords() {
        String message = mContext.getResources().getString(R.string.Are_you_sure_you_want_to_clear_chat_record);
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "commonTag";
        config.extra = "";
        config.message = message;
        config.cancelTitle = mContext.getResources().getString(R.string.cancel);
        config.confirmTitle = mContext.getResources().getString(R.string.ok);

        // The confirmation is shown as a separate activity that reads its config from the
        // "dialog_config" extra.
        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        // The answer comes back asynchronously through RejoDialogReceiver under the "commonTag"
        // tag; this listener is registered after the dialog activity is started.
        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String value) {
                if(("commonTag".equals("commonTag")) == false) {
                    return;
                }
                // Cancel does nothing; only confirm acts.
                if(value.equals("dialog_cancel")) {

                } else if(value.equals("dialog_confirm")) {
                    //点击确认，可以删除聊天记录
                    NIMClient.getService(MsgService.class).clearMsgDatabase(true);

                    // Needs the context to be a RejoBaseActivity in order to show the success
                    // message.
                    MaleSettingAdapter.this.getBaseActivity().showSuccessWithText(mContext.getString(R.string.Record_has_crearup));
                }
            }
        }, "commonTag");
    }

    private void willSignOut() {
        String message = mContext.getResources().getString(R.string.Are_you_sure_you_want_to_log_out);
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "commonTag";
        config.extra = "";
        config.message = message;
        config.cancelTitle = mContext.getResources().getString(R.string.cancel);
        config.confirmTitle = mContext.getResources().getString(R.string.ok);

        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String value) {
                // This check always passes because it compares two equal constants, so every value
                // the listener receives goes on to the branches below.
                if(("commonTag".equals("commonTag")) == false) {
                    return;
                }
                // As with clearing chat, only "dialog_confirm" leads to sign-out.
                if(value.equals("dialog_cancel")) {

                } else if(value.equals("dialog_confirm")) {
                    //点击确认，可以退出登录了。
                    signOut();
                }
            }
        }, "commonTag");
    }

    private void signOut() {
        // The chat SDK session is logged out first, then the local account is signed out and the
        // notification state is reset, before the app returns to the splash screen.
        NIMClient.getService(AuthService.class).logout();
        AccountManager.getInstance().signOut(mContext);

        //自定义通知管理者登出
        CustomNotificationManager.getInstance().reset();

        Intent intent = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        // NEW_TASK together with CLEAR_TASK wipes the current task, so the back button cannot
        // return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);
    }


    private RejoBaseActivity getBaseActivity() {
        // The cast throws ClassCastException if the adapter was built with any other kind of
        // Context.
        return (RejoBaseActivity)mContext;
    }

    /**
     * Writes both flags to the "sexy-config" preferences and mirrors them into SettingManager's
     * static state, so saved and in-memory values agree.
     */
    private void saveSexyConfig(boolean hasChooseSexy, boolean isMaleDevice) {
        SharedPreferences sexyConfigSP = mContext.getSharedPreferences("sexy-config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sexyConfigSP.edit();
        editor.putBoolean("hasChooseSexy", hasChooseSexy);
        editor.putBoolean("isMaleDevice", isMaleDevice);
        editor.commit();

        SettingManager.setHasChooseSexy(hasChooseSexy);
        SettingManager.setIsMaleDevice(isMaleDevice);
    }

    @Override
    public int getItemCount() {
        // Seven setting rows plus the footer; adding a row means updating this count, the footer
        // position and the branches in onBindViewHolder together.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 7 is the footer, matching the early return in onBindViewHolder.
        if(position == 7) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_NORMLA;
    }


    /**
     * Looks up the title, the two content labels, the arrow icon and the switch of a setting cell.
     * Each bind decides which of these are visible.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView titleTV;
        TextView contentTV;
        TextView contentTV2;
        ImageView moreLogo;
        Switch aSwitch;

        public ViewHolder(View itemView) {
            super(itemView);
            this.titleTV = (TextView)itemView.findViewById(R.id.cell_title);
            this.contentTV = (TextView)itemView.findViewById(R.id.cell_content);
            this.contentTV2 = (TextView)itemView.findViewById(R.id.cell_content2);
            this.aSwitch = (Switch)itemView.findViewById(R.id.switch_on_off);
            this.moreLogo = (ImageView)itemView.findViewById(R.id.more_icon);
        }
    }

}
