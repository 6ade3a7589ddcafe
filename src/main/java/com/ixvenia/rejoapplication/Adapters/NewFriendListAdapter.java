/*
 * Lists incoming friend-request system messages from the NetEase IM SDK, one row per message, with
 * the sender's avatar and name looked up in the SDK's user cache and the message text. Each row
 * ends in either an agree button or a status label, chosen from the friendship state and the
 * message's age. Tapping the button accepts the request through FriendService, shows the host
 * activity's loading indicator until the callback arrives, and on success refreshes that row so it
 * rebinds into the already-friend state. Row positions are carried as string tags on the buttons,
 * so one shared click listener can find the right message.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.model.SystemMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;

import java.util.Date;
import java.util.List;

public class NewFriendListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener{
    static final int VIEW_TYPE_COMMON = 1;

    private Context mContext;
    private List<NimUserInfo> userInfos;
    private List<SystemMessage> systemMessages;
    private CellSelectedListener cellSelectedListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        RejoImageView imageView;
        TextView nameTextView;
        TextView msgTextView;
        Button addButton;
        TextView addedTextView;

        public ViewHolder(View view) {
            super(view);
            // 好友
            imageView = view.findViewById(R.id.user_head);
            nameTextView = view.findViewById(R.id.user_name);
            msgTextView = view.findViewById(R.id.user_msg);
            addButton = view.findViewById(R.id.btn_agree);
            addedTextView = view.findViewById(R.id.btn_be_friend);
        }
    }

    public NewFriendListAdapter(Context context) {
        this.mContext = context;
    }
    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_COMMON;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_new_friend, parent, false);
        view.setBackgroundColor(Color.WHITE);
        return new ViewHolder(view) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is stored as a string tag on both the row and the button, and onClick
        // parses it back with Integer.parseInt.
        String tag = "" + position;
        holder.itemView.setTag(tag);
        ViewHolder vh = (ViewHolder)holder;
        RejoImageView imageView = vh.imageView;
        TextView nameTextView = vh.nameTextView;
        TextView msgTextView = vh.msgTextView;
        Button btn = vh.addButton;
        TextView beFriendTextView = vh.addedTextView;

        btn.setTag(tag);
        // The adapter itself listens to every button and tells the rows apart by their tag.
        btn.setOnClickListener(this);

        // 操作数据模型
        SystemMessage systemMsg = systemMessages.get(position);
        String account = systemMsg.getFromAccount();
        // getUserInfo can return null when the sender's profile is not available locally. In that
        // case the avatar falls back to the default image and the name to the raw account.
        NimUserInfo userInfo = NIMClient.getService(UserService.class).getUserInfo(account);
        imageView.setThumbnailWithUrl(userInfo != null ? userInfo.getAvatar() : null, R.mipmap.avartar_default, 0.5f);
        nameTextView.setText(userInfo != null ? userInfo.getName() : account);
        msgTextView.setText(systemMsg.getContent());

        FriendService friendService = NIMClient.getService(FriendService.class);
        // 已被加为好友
        if (friendService.isMyFriend(account)) {
            beFriendTextView.setText(mContext.getString(R.string.Agree));
            btn.setVisibility(View.INVISIBLE);
            beFriendTextView.setVisibility(View.VISIBLE);
        } else {
            Date now = new Date();
            // 24小时过期
            if (now.getTime() - systemMsg.getTime() > 1000 * 60 * 60 * 24) {
                beFriendTextView.setText(mContext.getString(R.string.Expire));
                btn.setVisibility(View.INVISIBLE);
                beFriendTextView.setVisibility(View.VISIBLE);
            } else {
                // For a fresh request the label is hidden rather than gone, so only the button
                // shows. INVISIBLE still reserves the label's space, so the row layout stays the
                // same in all three states.
                beFriendTextView.setText(mContext.getString(R.string.Agree));
                btn.setVisibility(View.VISIBLE);
                beFriendTextView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder is never asked to index a missing
        // list.
        if (systemMessages != null) {
            return systemMessages.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onClick(View v) {
        // The tag was set in onBindViewHolder to the position the button was bound at.
        int position = Integer.parseInt((String)v.getTag());
        // 同意好友
        RejoBaseActivity baseActivity = getBaseActivity();
        baseActivity.showLoading(baseActivity.getResources().getString(R.string.Please_waitting));
        SystemMessage systemMessage = systemMessages.get(position);
        String account = systemMessage.getFromAccount();
        // Passing true accepts the request. The result arrives later through the callback, not on
        // return.
        NIMClient.getService(FriendService.class).ackAddFriendRequest(account, true).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // 去掉菊花
                baseActivity.hideLoading();
                // Rebinds only this row. Once the SDK reports the friendship, isMyFriend switches
                // it to the agreed label.
                notifyItemChanged(position);
            }

            @Override
            public void onFailed(int code) {
                // On failure or exception only the loading indicator is removed, and the row keeps
                // its button so the user can tap again.
                baseActivity.hideLoading();
            }

            @Override
            public void onException(Throwable exception) {
                baseActivity.hideLoading();
            }
        });
    }

    public void setCellSelectedListener(CellSelectedListener listener) {
        cellSelectedListener = listener;
    }

    public void setUserInfos(List<NimUserInfo> userInfos) {
        this.userInfos = userInfos;
    }

    public void updateSystemMessages(List<SystemMessage> msgs) {
        // The list is held by reference and then the whole list is redrawn.
        systemMessages = msgs;
        notifyDataSetChanged();
    }

    /**
     *
     *  BaseActivity
     */
    private RejoBaseActivity getBaseActivity() {
        // Throws ClassCastException if the constructor's context is not a RejoBaseActivity.
        return (RejoBaseActivity)mContext;
    }
}
