/*
 * Drives a fixed settings screen of seven rows: six setting cells followed by a footer that holds
 * clear-records and sign-out buttons. Cells report taps through a touch listener, which reads the
 * position tag set at bind time and passes that index to cellSelectedListener. The keep-screen-on
 * switch writes the "setting" preference and toggles the window flag at once. Each footer button
 * opens RejoDialogActivity with a RejoDialogConfig and registers a listener on RejoDialogReceiver
 * that acts only on "dialog_confirm". The context is cast to RejoBaseActivity for window flags and
 * success messages, so it must be that activity.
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
import com.ixvenia.rejoapplication.SplashActivity;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Receives the row index (0 to 5) of a tapped setting cell; while it is null, taps are
     * ignored.
     */
    public CellSelectedListener cellSelectedListener;
    /**
     * Holds the views of one setting cell; onBindViewHolder decides for each row which of them are
     * visible.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTV;
        TextView contentTV;
        TextView contentTV2;
        Switch aSwitch;
        ImageView moreLogo;
        public ViewHolder(View view) {
            super(view);

            titleTV = view.findViewById(R.id.cell_title);
            contentTV = view.findViewById(R.id.cell_content);
            contentTV2 = view.findViewById(R.id.cell_content2);
            aSwitch = view.findViewById(R.id.switch_on_off);
            moreLogo = view.findViewById(R.id.more_icon);

        }

    }

    /**
     * Used for strings, preferences and starting activities, and cast to RejoBaseActivity by
     * getBaseActivity.
     */
    private Context mContext;
    public SettingAdapter(Context context) {

        mContext = context;

    }


    /**
     * Highlights the cell on press and restores white on cancel or release. Returning true
     * consumes every event, so selection is decided here on ACTION_UP rather than by a click
     * listener. The release point is in the cell's own coordinates: for a cell 300 wide, lifting
     * at x = 310 or exactly at 0 restores the colour but selects nothing.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        int action = motionEvent.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            view.setBackgroundResource(R.color.cell_selected_color);

        }
        else if (action == MotionEvent.ACTION_CANCEL) {

            view.setBackgroundResource(R.color.white);

        }

        if (action == MotionEvent.ACTION_UP) {

            view.setBackgroundResource(R.color.white);

            float x = motionEvent.getX();
            float y = motionEvent.getY();

            int width = view.getWidth();
            int height = view.getHeight();

            // Only count as a selection if the finger was released inside the cell
            if (x > 0 && x < width && y > 0 && y < height) {

                didSelectedWithCellView(view);

            }

        }

        return true;

    }

    /**
     * The tag is the string position written in onBindViewHolder, for example "3" for the
     * Blacklist row, parsed back to 3 before it is passed on. Only normal rows get the touch
     * listener, so the footer never reaches here.
     */
    private void didSelectedWithCellView(View cell) {

        int index = Integer.parseInt((String)cell.getTag());

        CellSelectedListener listener = cellSelectedListener;
        if (listener != null) {

            listener.didSelectedAtIndex(index);

        }

    }

    /**
     * Normal rows get the touch listener. The footer's buttons are wired to onClick instead, and
     * the footer uses a plain RecyclerView.ViewHolder because nothing in it is rebound.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_NORMLA) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting, parent,  false);

            ViewHolder viewHolder = new ViewHolder(view);
            viewHolder.itemView.setOnTouchListener(this);

            return viewHolder;

        }
        else {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_setting_footer, parent,  false);

            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(view) {
            };

            Button clearUpBtn = view.findViewById(R.id.clearup_btn);
            Button signOutBtn = view.findViewById(R.id.sign_out_btn);

            clearUpBtn.setOnClickListener(this);
            signOutBtn.setOnClickListener(this);

            return viewHolder;

        }

    }

    /**
     * Fills one of the six rows by its fixed position. Each branch sets all four optional views,
     * so a recycled holder shows nothing left over from its previous row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Position 6 is the footer, whose holder is not a SettingAdapter.ViewHolder, so the cast
        // below would fail.
        if (position == 6) return;

        ViewHolder holder = (ViewHolder)viewHolder;

        TextView titleTV = holder.titleTV;
        TextView contentTV = holder.contentTV;
        TextView contentTV2 = holder.contentTV2;
        ImageView moreLogo = holder.moreLogo;
        Switch aSwitch = holder.aSwitch;

        if (position == 0) {

            titleTV.setText(mContext.getString(R.string.Mend_password));

            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);

        }
        else if (position == 1){

            titleTV.setText(mContext.getString(R.string.Keep_screen_light));

            aSwitch.setVisibility(View.VISIBLE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.GONE);

            // Reads the same "setting"/"screen_keep_on" key that onCheckedChanged writes,
            // defaulting to off.
            SharedPreferences preferences = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
            boolean keepScreenOn = preferences.getBoolean("screen_keep_on", false);
            aSwitch.setChecked(keepScreenOn);

        }
        else if (position == 2){

            titleTV.setText(mContext.getString(R.string.Language));
            contentTV.setText(mContext.getString(R.string.Current_lan));

            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.VISIBLE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);

        }
        else if (position == 3){

            titleTV.setText(mContext.getString(R.string.Blacklist));

            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);

        }
        else if (position == 4){

            titleTV.setText(mContext.getString(R.string.About));

            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);

        }
        else if (position == 5){

            titleTV.setText(mContext.getString(R.string.Log_out));

            aSwitch.setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
            contentTV2.setVisibility(View.GONE);
            moreLogo.setVisibility(View.VISIBLE);

        }

        // Every row's switch shares this listener, though only row 1 shows its switch.
        aSwitch.setOnCheckedChangeListener(this);

        // Stored as a string because didSelectedWithCellView parses it back with Integer.parseInt.
        holder.itemView.setTag("" + position);

    }

    /**
     * Persists the choice with commit, which writes synchronously. It then applies
     * FLAG_KEEP_SCREEN_ON to the current activity's window right away, so the change takes effect
     * without a restart.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean on) {

        SharedPreferences pref = mContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("screen_keep_on", on);
        editor.commit();

        RejoBaseActivity activity = getBaseActivity();
        if (on) {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }
        else {

            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        }

    }

    static final int VIEW_TYPE_NORMLA = 0;
    static final int VIEW_TYPE_FOOTER = 1;

    // Six setting rows plus the footer
    @Override
    public int getItemCount() {

        return 7;

    }

    /**
     * Only the last position, 6, is the footer; positions 0 to 5 use the setting-cell layout.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 6) {

            return VIEW_TYPE_FOOTER;

        }

        return VIEW_TYPE_NORMLA;

    }

    // MARK: - 底部按钮的点击方法
    @Override
    public void onClick(View btn) {

        // Both footer buttons share this handler and are told apart by their id.
        if (btn.getId() == R.id.clearup_btn) {

            cleaupChatRecords();

        }
        else if (btn.getId() == R.id.sign_out_btn) {

            willSignOut();

        }

    }

    /**
     * The dialog runs in its own activity, so its result arrives later through the
     * RejoDialogReceiver listener registered under "commonTag" rather than as a return value.
     */
    private void cleaupChatRecords() {

        final String tag = "commonTag";
        String message = mContext.getResources().getString(R.string.Are_you_sure_you_want_to_clear_chat_record);

        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = tag;
        config.extra = "";
        config.message = message;
        config.cancelTitle = mContext.getResources().getString(R.string.cancel);
        config.confirmTitle = mContext.getResources().getString(R.string.ok);

        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String action) {

                if (!tag.equals(tag)) {

                    return;

                }

                // Cancel, and any action other than "dialog_confirm", ends here without touching
                // the message database.
                if (action.equals("dialog_cancel")) {

                    return;

                }

                if (!action.equals("dialog_confirm")) {

                    return;

                }

                // Clears the NIM SDK's local message database, then shows a success message on the
                // hosting activity.
                NIMClient.getService(MsgService.class).clearMsgDatabase(true);

                RejoBaseActivity activity = getBaseActivity();
                activity.showSuccessWithText(mContext.getString(R.string.Record_has_crearup));

            }
        }, tag);

    }

    /**
     * Uses the same confirm flow as cleaupChatRecords, running signOut only on "dialog_confirm".
     */
    private void willSignOut() {

        final String tag = "commonTag";
        String message = mContext.getResources().getString(R.string.Are_you_sure_you_want_to_log_out);

        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = tag;
        config.extra = "";
        config.message = message;
        config.cancelTitle = mContext.getResources().getString(R.string.cancel);
        config.confirmTitle = mContext.getResources().getString(R.string.ok);

        Intent intent = new Intent(mContext, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        mContext.startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String action) {

                if (!tag.equals(tag)) {

                    return;

                }

                if (action.equals("dialog_cancel")) {

                    return;

                }

                if (!action.equals("dialog_confirm")) {

                    return;

                }

                signOut();

            }
        }, tag);

    }

    /**
     * Logs out of the NIM SDK, clears the account and resets the notification manager before
     * starting SplashActivity, so the new screen starts with no signed-in state.
     */
    private void signOut() {

        NIMClient.getService(AuthService.class).logout();
        AccountManager.getInstance().signOut(mContext);
        CustomNotificationManager.getInstance().reset();

        Intent intent = new Intent(mContext.getApplicationContext(), SplashActivity.class);
        // CLEAR_TASK only works together with NEW_TASK; it removes every activity in the task, so
        // Back cannot return to the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);

    }

    /**
     * Throws ClassCastException if the adapter was built with a context that is not a
     * RejoBaseActivity.
     */
    private RejoBaseActivity getBaseActivity() {

        return (RejoBaseActivity) mContext;

    }

    /**
     * Writes both flags to the "sexy-config" preferences and mirrors them into SettingManager, so
     * the stored and in-memory values agree.
     */
    private void saveSexyConfig(boolean hasChooseSexy, boolean isMaleDevice) {

        SharedPreferences pref = mContext.getSharedPreferences("sexy-config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("hasChooseSexy", hasChooseSexy);
        editor.putBoolean("isMaleDevice", isMaleDevice);
        editor.commit();

        SettingManager.setHasChooseSexy(hasChooseSexy);
        SettingManager.setIsMaleDevice(isMaleDevice);

    }

}
