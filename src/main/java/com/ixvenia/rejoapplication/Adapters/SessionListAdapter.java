/*
 * Lists recent chat sessions from the NIM SDK, limited to contacts who are friends. Each row shows
 * avatar, name, time, a last-message summary, an unread badge and an online-state icon. Every row
 * is tagged with its contact account, and indexOfSessionId turns that tag back into a list index
 * for taps and long presses. A long press opens a popup whose delete item removes the session from
 * both the SDK and the list. mLongSelectedIndex links the two gestures: onLongClick sets it, and
 * the next tap dispatch skips the listener and resets it to -1.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateCode;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import q.rorbin.badgeview.QBadgeView;

// 会话列表的cell适配器


public class SessionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnTouchListener, View.OnLongClickListener {

    /**
     * The single view type returned for every position.
     */
    static final int VIEW_TYPE_NORMLA = 0;

    private List<RecentContact> items;


    /**
     * -1 while no long press is pending. Otherwise it holds the index found by onLongClick, which
     * the next released tap consumes.
     */
    private int mLongSelectedIndex = -1;
    private Context mContext;


    public CellSelectedListener cellSelectedListener;

    private boolean isMaleDevice;


    private Map<String, Event> subscribeMap;


    public SessionListAdapter(Context context) {
        this.mContext = context;
        this.isMaleDevice = SettingManager.IsMaleDevice();
    }


    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {

        int action = motionEvent.getAction();


        int selectedColorId;
        int backColorID;

        if (isMaleDevice) {
            selectedColorId = R.color.male_cell_selected_color;
            backColorID = R.color.male_cell_back_color;
        } else {
            selectedColorId = R.color.cell_selected_color;
            backColorID = R.color.white;
        }


        if (action == MotionEvent.ACTION_DOWN) {
            v.setBackgroundResource(selectedColorId);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            v.setBackgroundResource(backColorID);
        }

        if (action == MotionEvent.ACTION_UP) {
            v.setBackgroundResource(backColorID);
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            int width = v.getWidth();
            int height = v.getHeight();

            boolean inViewRect = x > 0 && x < width && y > 0 && y < height;

            if (inViewRect) {
                didSelectedWithCellView(v);
            }
        }

        // Returning false leaves the event to the view itself, so its long-click detection still
        // runs alongside this highlighting.
        return false;
    }


    //cell 的点击操作事件点击
    private void didSelectedWithCellView(View view) {
        // After a long press the lifting finger still produces ACTION_UP. This branch swallows
        // that tap so opening the menu does not also open the session.
        if (mLongSelectedIndex >= 0) {
            //             长按操作取消cell的点击事件
        } else {
            String tag = (String) view.getTag();
            // -1 is passed on when the tagged account is no longer in items.
            int selectedIndex = indexOfSessionId(tag);
            if (cellSelectedListener != null) {
                cellSelectedListener.didSelectedAtIndex(selectedIndex);
            }
        }

        mLongSelectedIndex = -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        if (isMaleDevice) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_session_male, parent, false);
            ViewHolder vh = new ViewHolder(view);
            vh.itemView.setOnTouchListener(this);
            return vh;
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_session, parent, false);
            ViewHolder vh = new ViewHolder(view);
            vh.itemView.setOnTouchListener(this);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ViewHolder viewHolder = (ViewHolder) holder;

        RejoImageView imageView = viewHolder.imageView;
        TextView nameTV = viewHolder.nameTV;
        ImageView stateLogo = viewHolder.stateLogo;
        TextView timeTV = viewHolder.timeTV;
        TextView contentTV = viewHolder.contentTV;
        QBadgeView badgeView = viewHolder.badgeView;


        // items is non-null here, because getItemCount returns 0 until updateList has set it.
        RecentContact recentContact = items.get(position);
        String account = recentContact.getContactId();


        UserService userService = NIMClient.getService(UserService.class);
        NimUserInfo userInfo = userService.getUserInfo(account);
        String newChatTime = TimeUtil.getNewChatTime(mContext, recentContact.getTime());
        String content = getContentByRecentContact(recentContact);
        int unreadCount = recentContact.getUnreadCount();


        FriendService friendService = NIMClient.getService(FriendService.class);


        int badgeNum;

        // Contacts with message notification off show badge 0 whatever their unread count, for
        // example 5 unread becomes 0.
        if (friendService.isNeedMessageNotify(account)) {
            badgeNum = unreadCount;
        } else {
            badgeNum = 0;
        }

        // When getUserInfo returns null, the avatar is null and the name falls back to the account
        // id.
        String userAvatar = userInfo != null ? userInfo.getAvatar() : null;

        imageView.setThumbnailWithUrl(userAvatar, R.mipmap.avartar_default, 0.5f);
        nameTV.setText(userInfo != null ? userInfo.getName() : account);
        timeTV.setText(newChatTime);
        contentTV.setText(content);
        badgeView.setBadgeNumber(badgeNum);

        // Listeners are attached on every bind, and the long-click listener is set only here, not
        // in onCreateViewHolder.
        holder.itemView.setOnTouchListener(this);
        holder.itemView.setOnLongClickListener(this);
        // indexOfSessionId matches this tag against each contact id.
        holder.itemView.setTag(account);

        OnlineStateCode stateCode = OnlineStateManager.getInstance().onlineStateCodeForAccount(account);
        // Any state other than Online, Offline or Busy keeps resource id 0 for the icon.
        int stateLogoRes = 0;

        if (stateCode == OnlineStateCode.Online) {
            stateLogoRes = R.mipmap.friend_on_line;
        } else if (stateCode == OnlineStateCode.Offline) {
            stateLogoRes = R.mipmap.offline;

        } else if (stateCode == OnlineStateCode.Busy) {
            stateLogoRes = R.mipmap.busy;
        }
        stateLogo.setImageResource(stateLogoRes);

    }

    @Override
    public int getItemCount() {
        int count = 0;
        if (items != null) {
            count += items.size();
        }
        return count;
    }

    @Override
    public boolean onLongClick(View v) {
        // The account is taken now, at long-press time, and its index is looked up again when a
        // menu item is chosen.
        final String sessionId = (String) v.getTag();
        int selectedIndex = indexOfSessionId(sessionId);
        mLongSelectedIndex = selectedIndex;


        // The popup is anchored to the long-pressed row and reuses the cell_song_menu resource.
        PopupMenu menu = new PopupMenu(mContext, v);


        menu.getMenuInflater().inflate(R.menu.cell_song_menu, menu.getMenu());


        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int menuID = item.getItemId();
                if (menuID == R.id.cell_menu_delete) {
                    int currentIndex = indexOfSessionId(sessionId);
                    // If the session left the list after the long press, for example because
                    // updateList replaced items, nothing is deleted.
                    if (currentIndex < 0) {
                        return false;
                    }
                    RecentContact contact = items.get(currentIndex);
                    // The session is removed in the SDK first, then from the local list.
                    NIMClient.getService(MsgService.class).deleteRecentContact(contact);
                    // Removing the last row rebinds everything. Any other row uses
                    // notifyItemRemoved, so only that position is reported removed and later rows
                    // shift up.
                    if (currentIndex == items.size() - 1) {
                        items.remove(currentIndex);
                        notifyDataSetChanged();
                    } else {
                        items.remove(currentIndex);
                        notifyItemRemoved(currentIndex);
                    }
                }
                return false;
            }
        });

        menu.show();
        // true tells the view the long click was handled.
        return true;
    }

    static public class ViewHolder extends RecyclerView.ViewHolder {

        RejoImageView imageView;
        TextView nameTV;
        ImageView stateLogo;
        TextView timeTV;
        TextView contentTV;
        QBadgeView badgeView;


        public ViewHolder(View view) {
            super(view);


            imageView = view.findViewById(R.id.user_head);
            nameTV = view.findViewById(R.id.user_name);
            stateLogo = view.findViewById(R.id.state_logo);
            timeTV = view.findViewById(R.id.msg_time);
            contentTV = view.findViewById(R.id.msg_content);

            // The badge is built in code and bound to badge_container, at the end edge, vertically
            // centered and with zero offset.
            FrameLayout badgeContainer = view.findViewById(R.id.badge_container);
            badgeView = new QBadgeView(badgeContainer.getContext());
            badgeView.bindTarget(badgeContainer);
            badgeView.setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            badgeView.setGravityOffset(0, 0, true);
            badgeView.setBadgePadding(3, true);
        }
    }


    public void updateList(List<RecentContact> data) {
        // A null argument is ignored and the previous list stays.
        if (data == null) {
            return;
        }

        // Builds a new list in the same order that keeps only friends: 3 sessions with 2 friends
        // give 2 rows. items then refers to this new list, not the caller's, and getItems returns
        // it.
        List<RecentContact> myRecentContacts = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            RecentContact contact = data.get(i);
            String account = contact.getContactId();
            FriendService friendService = NIMClient.getService(FriendService.class);
            boolean myFriend = friendService.isMyFriend(account);
            if (myFriend) {
                myRecentContacts.add(contact);
            }
        }

        items = myRecentContacts;
        notifyDataSetChanged();
    }

    public List<RecentContact> getItems() {
        return this.items;
    }

    /**
     * Linear search comparing each contact id with equals; returns -1 when none matches.
     */
    private int indexOfSessionId(String sessionID) {
        for (int i = 0; i < items.size(); i++) {
            RecentContact recentContact = items.get(i);
            if (recentContact.getContactId().equals(sessionID)){
                return i;
            }
        }

        return -1;

    }


    /**
     * Rebinds every row so each state icon is read again from OnlineStateManager; the list itself
     * is unchanged.
     */
    public void updateSubscribeEvent() {
        notifyDataSetChanged();
    }

    private String getContentByRecentContact(RecentContact contact) {
        MsgTypeEnum msgType = contact.getMsgType();
        // Message types not handled below produce an empty summary.
        String content = "";
        if (msgType == MsgTypeEnum.text) {
            content = contact.getContent();
        } else if (msgType == MsgTypeEnum.audio) {
            content = mContext.getResources().getString(R.string.Audio);
        } else if (msgType == MsgTypeEnum.image) {
            content = mContext.getResources().getString(R.string.Image);
        } else if (msgType == MsgTypeEnum.custom) {
            // A custom attachment is cast to CustomAttachment. attachType 0 gives the model label,
            // and any other value gives the alarm label.
            CustomAttachment customAttachment = (CustomAttachment) contact.getAttachment();
            int attachType = customAttachment.attachType;
            if (attachType == 0) {
                content = mContext.getResources().getString(R.string.Model_session);
            } else {
                content = mContext.getResources().getString(R.string.Alram_session);
            }


        } else if (msgType == MsgTypeEnum.nrtc_netcall) {
            MsgAttachment attachment = contact.getAttachment();
            // Reads the int "type" from the attachment's JSON. If parsing fails or the key is
            // missing, channelType stays 0. Only ChannelType.AUDIO gives the voice-call label;
            // every other result gives the video-call label.
            String jsonStr = attachment.toJson(false);
            int channelType = 0;
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                channelType = jsonObject.getInt("type");
            } catch (Exception e) {

            }
            ChannelType type = ChannelType.retrieveType(channelType);
            if (type == ChannelType.AUDIO) {
                content = mContext.getResources().getString(R.string.Voice_call_session);
            } else {
                content = mContext.getResources().getString(R.string.Video_call_session);
            }

        }
        return content;
    }


    @Override
    public int getItemViewType(int position) {
        return VIEW_TYPE_NORMLA;
    }
}
