/*
 * Shows one chat conversation as a grouped RecyclerView list in which each IMMessage is a group
 * with a time header, exactly one child cell for the message itself, and an empty footer. The
 * child's view type comes from the message type and direction. That type is then mapped to a
 * layout, which may also depend on a device setting read at construction. Binding tags each
 * message container with the message UUID, and the click and long-click handlers read that tag
 * back to find the message by a linear search of the shared messages list. Long-click opens a
 * popup menu whose copy, delete, forward and revoke actions call the NIM SDK, change the list and
 * report through the host ConversationActivity.
 */
package com.ixvenia.rejoapplication.Adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter;
import com.donkingliang.groupedadapter.holder.BaseViewHolder;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.avsignalling.constant.ChannelType;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.wanglu.photoviewerlibrary.OnLongClickListener;
import com.wanglu.photoviewerlibrary.PhotoViewer;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatAlramCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatImageCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatModelCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatNetcallCell;
import com.ixvenia.rejoapplication.CustomViews.ChatCells.ChatVoiceCell;
import com.ixvenia.rejoapplication.CustomViews.Extentions.RejoImageView;
import com.ixvenia.rejoapplication.DataModels.NimImageInfo;
import com.ixvenia.rejoapplication.FriendPickerActivity;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;

import java.util.List;

import org.json.JSONObject;

public class ConversationListAdapter extends GroupedRecyclerViewAdapter implements View.OnLongClickListener, View.OnClickListener{

    /**
     * Set only by updateMessages, which stores the caller's list reference itself; delete and
     * revoke remove entries from that same list in place. Null until the first update, which
     * getGroupCount treats as an empty list.
     */
    private List<IMMessage> messages;

    private Context mContext;
    /**
     * Read once in the constructor, so a later change to the setting only affects adapters built
     * after it.
     */
    private boolean isMaleDevice;

    /**
     * Signed-in user's info, looked up on the first outgoing bind and kept once the lookup returns
     * non-null.
     */
    private NimUserInfo myUserInfo;
    /**
     * Peer info used for every incoming message; it is only changed through updateUserInfo.
     */
    private NimUserInfo userInfo;


    public ConversationListAdapter(Context context) {
        super(context);
        mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();
    }

    public ConversationListAdapter(Context context, boolean hasHeaderAndFooter) {
        super(context, hasHeaderAndFooter);
        mContext = context;
        isMaleDevice = SettingManager.IsMaleDevice();
    }

    @Override
    public int getGroupCount() {
        // A null list reports zero groups, so the adapter can be attached before any messages are
        // loaded.
        if (messages == null) {
            return 0;
        } else {
            return messages.size();
        }
    }

    /**
     * Every group has a header, so each message is shown with its own time label.
     */
    @Override
    public boolean hasHeader(int groupPosition) {
        return true;
    }

    /**
     * Footers are always present but use an empty layout and bind nothing.
     */
    @Override
    public boolean hasFooter(int groupPosition) {
        return true;
    }

    @Override
    public int getHeaderViewType(int groupPosition) {
        return super.getHeaderViewType(groupPosition);
    }

    /**
     * Each group holds exactly one child, so childPosition is always 0 and groupPosition alone
     * indexes messages.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    /**
     * The view type pairs message type with direction: Out picks the Right variant and any other
     * direction the Left one. For example, an incoming audio message yields MsgViewTypeVoiceLeft's
     * code. Message types not listed fall through to 0.
     */
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        IMMessage message = messages.get(groupPosition);
        MsgTypeEnum msgType = message.getMsgType();

        if (msgType == MsgTypeEnum.text) {
            return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeTextRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeTextLeft.getCode();

        } else if (msgType ==MsgTypeEnum.audio) {
            return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeVoiceRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeVoiceLeft.getCode();

        } else if (msgType ==MsgTypeEnum.image) {
            return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeImageRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeImageLeft.getCode();

        } else if (msgType ==MsgTypeEnum.custom) {
            // Custom messages are cast to CustomAttachment; attachType 0 selects the model cell
            // and any other value the Alram cell.
            CustomAttachment attachment = (CustomAttachment)message.getAttachment();
            if (attachment.attachType == 0) {
                return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeModelRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeModelLeft.getCode();
            } else {
                return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeAlramRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeAlramLeft.getCode();
            }

        } else if (msgType ==MsgTypeEnum.nrtc_netcall) {
            return message.getDirect() == MsgDirectionEnum.Out ? RejoEnum.MsgViewTypeEnum.MsgViewTypeNetcallRight.getCode() : RejoEnum.MsgViewTypeEnum.MsgViewTypeNetcallLeft.getCode();

        } else if (msgType ==MsgTypeEnum.tip) {
            CustomAttachment attachment = (CustomAttachment) message.getAttachment();
            return RejoEnum.MsgViewTypeEnum.MsgViewTypeTip.getCode();

        }
        return 0;
    }

    /**
     * Maps each view type code back to a layout. Most types have a _male variant picked by
     * isMaleDevice, while the image and tip layouts are shared by both settings. An unmatched code
     * returns 0.
     */
    @Override
    public int getChildLayout(int childViewType) {
        if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeTextLeft.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_text_left_male : R.layout.cell_chat_text_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeTextRight.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_text_right_male : R.layout.cell_chat_text_right;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeVoiceLeft.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_audio_left_male : R.layout.cell_chat_audio_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeVoiceRight.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_audio_right_male : R.layout.cell_chat_audio_right;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeImageLeft.getCode()) {
            return R.layout.cell_chat_image_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeImageRight.getCode()) {
            return R.layout.cell_chat_image_right;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeModelLeft.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_model_left_male : R.layout.cell_chat_model_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeModelRight.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_model_right_male : R.layout.cell_chat_model_right;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeAlramLeft.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_alram_left_male : R.layout.cell_chat_alram_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeAlramRight.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_alram_right_male : R.layout.cell_chat_alram_right;

        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeNetcallLeft.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_netcall_left_male : R.layout.cell_chat_netcall_left;
        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeNetcallRight.getCode()) {
            return isMaleDevice ? R.layout.cell_chat_netcall_right_male : R.layout.cell_chat_netcall_right;

        } else if (childViewType == RejoEnum.MsgViewTypeEnum.MsgViewTypeTip.getCode()) {
            return R.layout.cell_chat_tip;
        }
        return 0;
    }

    /**
     * Every header uses the same time layout, whatever viewType is passed.
     */
    @Override
    public int getHeaderLayout(int viewType) {
        return R.layout.cell_chat_time;
    }

    @Override
    public int getFooterLayout(int viewType) {
        return R.layout.view_empty;
    }

    @Override
    public void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition) {
        // The header text is this message's own timestamp, formatted by TimeUtil.getNewChatTime.
        IMMessage message = messages.get(groupPosition);
        long time = message.getTime();
        String timeStr = TimeUtil.getNewChatTime(mContext, time);
        TextView timelabel = holder.itemView.findViewById(R.id.chat_time);
        timelabel.setText(timeStr);
    }

    @Override
    public void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition) {
    }

    /**
     * The avatar follows the sender's side. Outgoing messages use the signed-in user's info, and
     * incoming ones use whatever updateUserInfo last set; without that info the default avatar shows.
     */
    @Override
    public void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition) {
        IMMessage message = messages.get(groupPosition);
        // Resolved before the tip check; for an outgoing message this can trigger the one-time
        // lookup of the signed-in user's info.
        NimUserInfo messageUserInfo = getMessageByMsgDirection(message.getDirect());

        MsgTypeEnum msgType = message.getMsgType();
        // Tip cells have no avatar, container or status views, so they return before those lookups
        // and never get click or long-click listeners.
        if (msgType == MsgTypeEnum.tip) {
            TextView tipTV = (TextView) holder.itemView.findViewById(R.id.chat_tip);
            tipTV.setText(message.getContent());
            return;
        }

        // Every non-tip layout needs msg_container, because the image, custom and netcall branches
        // cast it or attach listeners to it and the tagging at the end uses it.
        View msgContainerView = holder.itemView.findViewById(R.id.msg_container);
        RejoImageView userHeadImageView =  holder.itemView.findViewById(R.id.user_head);
        userHeadImageView.setThumbnailWithUrl(messageUserInfo != null ? messageUserInfo.getAvatar() : null, R.mipmap.avartar_default, 0.5F);

        if (msgType == MsgTypeEnum.text) {
            TextView timelabel =  holder.itemView.findViewById(R.id.chat_content_text);
            timelabel.setText(message.getContent());

        } else if (msgType ==MsgTypeEnum.audio) {
            ChatVoiceCell audioCell = holder.itemView.findViewById(R.id.audio_cell);
            audioCell.updateMessage(message);

        } else if (msgType ==MsgTypeEnum.image) {
            // For images the container itself is the ChatImageCell, and its click listener opens
            // the photo viewer in onClick.
            ChatImageCell imageCell = (ChatImageCell)msgContainerView;
            imageCell.updateMessage(message);
            msgContainerView.setOnClickListener(this);

        } else if (msgType ==MsgTypeEnum.custom) {
            // Repeats the attachType test from getChildViewType so that the cast matches the
            // layout chosen there.
            CustomAttachment attachment = (CustomAttachment)message.getAttachment();
            if (attachment.attachType == 0) {
                ChatModelCell modelCell = (ChatModelCell)msgContainerView;
                modelCell.updateMessage(message);
            } else {
                ChatAlramCell alramCell = (ChatAlramCell)msgContainerView;
                alramCell.updateMessage(message);
            }

        } else if (msgType ==MsgTypeEnum.nrtc_netcall) {
            ChatNetcallCell netcallCell = holder.itemView.findViewById(R.id.netcall_cell);
            netcallCell.updateMessage(message);
            // A click on a netcall container starts a new call of the same type in onClick.
            msgContainerView.setOnClickListener(this);

            message.getAttachment();

        }
        
        // Only outgoing messages show send progress or failure.
        if (message.getDirect() == MsgDirectionEnum.Out) {
            oberveOutMessageStatus(message, holder);
        }

        // onClick and onLongClick use this UUID tag to find the message again, since the view
        // holds no position.
        msgContainerView.setTag(message.getUuid());
        msgContainerView.setOnLongClickListener(this);
    }

    /**
     * Does not refresh the list; the new info appears only as incoming rows are bound again.
     */
    public void updateUserInfo(NimUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Replaces the list reference and refreshes all groups.
     */
    public void updateMessages(List<IMMessage> messages) {
        this.messages = messages;
        notifyDataChanged();
    }

    /**
     * Acts exactly like the one-argument form, refreshing all groups.
     */
    public void updateMessages(List<IMMessage> messages, boolean needRefresh) {
        this.messages = messages;
        notifyDataChanged();
    }
    /**
     * Returns the list the adapter is using, which menu actions modify in place.
     */
    public List<IMMessage> getMessages() {
        return messages;
    }
    /**
     * For Out, the signed-in user's info is fetched through UserService using the account's userId
     * and then cached. While that lookup returns null it is tried again on each outgoing bind.
     * Every other direction returns the peer info.
     */
    private NimUserInfo getMessageByMsgDirection(MsgDirectionEnum direction) {
        if (direction == MsgDirectionEnum.Out) {
            if (this.myUserInfo == null) {
                String userId = AccountManager.getInstance().getUserInfo(mContext).userId;
                NimUserInfo nimInfo = NIMClient.getService(UserService.class).getUserInfo(userId);
                this.myUserInfo = nimInfo;
            }
            return myUserInfo;
        } else {
            return this.userInfo;
        }
    }

    /**
     * Sending shows the progress bar, success hides it with INVISIBLE and fail shows the failed
     * icon. Any other status leaves both views as they already were.
     */
    private void oberveOutMessageStatus(IMMessage message, BaseViewHolder holder) {
        MsgStatusEnum messageStatus = message.getStatus();
        ProgressBar progressBar = (ProgressBar)holder.itemView.findViewById(R.id.progress_bar);
        ImageView faiedLog = (ImageView)holder.itemView.findViewById(R.id.failed_logo);

        // Layouts that lack either view skip the status display entirely.
        if (progressBar != null && faiedLog != null) {
            if (messageStatus == MsgStatusEnum.sending) {
                progressBar.setVisibility(View.VISIBLE);
                faiedLog.setVisibility(View.GONE);
            } else if (messageStatus == MsgStatusEnum.success) {
                progressBar.setVisibility(View.INVISIBLE);
                faiedLog.setVisibility(View.GONE);
            } else if (messageStatus == MsgStatusEnum.fail) {
                progressBar.setVisibility(View.INVISIBLE);
                faiedLog.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Linear scan by UUID that returns the first matching group index, or -1 if none matches;
     * messages must be non-null.
     */
    private int indexOfMessageId(String messageId) {
        for (int i = 0; i < messages.size(); i++) {
            IMMessage msg = messages.get(i);
            if (msg.getUuid().equals(messageId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebinds only that message's child, where the displayed status is read again from the
     * IMMessage in the list. IDs not in the list are ignored.
     */
    public void updateMessageStatus(String messageId, MsgStatusEnum messageStatus) {
        int index = indexOfMessageId(messageId);
        if (index != -1) {
            notifyChildChanged(index,0);
        }
    }

    // longclick
    @Override
    public boolean onLongClick(View view) {
        // The UUID comes from the tag set during binding. Outgoing audio, image and custom
        // messages get menu_chat_common_revoke instead of menu_chat_common, text picks between its
        // two menus by direction, and netcall uses one menu for both directions. Returning true
        // consumes the long press.
        String messageId = (String)view.getTag();
        int index = indexOfMessageId(messageId);
        IMMessage message = messages.get(index);
        if (message.getMsgType() ==MsgTypeEnum.text) {
            if (message.getDirect() == MsgDirectionEnum.In) {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_text);
            } else {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_text_wd);
            }
        } else if (message.getMsgType() ==MsgTypeEnum.audio) {
            if (message.getDirect() == MsgDirectionEnum.In) {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common);
            } else {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common_revoke);
            }

        } else if (message.getMsgType() ==MsgTypeEnum.image) {
            if (message.getDirect() == MsgDirectionEnum.In) {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common);
            } else {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common_revoke);
            }

        } else if (message.getMsgType() ==MsgTypeEnum.custom) {
            if (message.getDirect() == MsgDirectionEnum.In) {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common);
            } else {
                this.showTextPopupMenu(view, index, R.menu.menu_chat_common_revoke);
            }


        } else if (message.getMsgType() ==MsgTypeEnum.nrtc_netcall) {
            this.showTextPopupMenu(view, index, R.menu.menu_net_call);
        }
        return true;
    }

    /**
     * index is captured when the menu opens and used unchanged when an item is picked. An item
     * whose ID matches none of the four actions does nothing.
     */
    private void showTextPopupMenu(View view, int index, int menuRes) {
        PopupMenu popup = new PopupMenu(mContext, view);
        MenuInflater inflater = popup.getMenuInflater();

        inflater.inflate(menuRes, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.chat_cell_copy) {
                    copyMessageAtPosition(index);
                } else if (menuItem.getItemId() == R.id.chat_cell_delete){
                    deleteMessageAtPosition(index);
                } else if (menuItem.getItemId() == R.id.chat_cell_transfer) {
                    transferMessageAtPosition(index);
                } else if (menuItem.getItemId() == R.id.chat_cell_revoke) {
                    revokeMessageAtPosition(index);
                }
                return false;//如果有自己消费，就返回true
            }
        });

        popup.show();
    }

    /**
     * mContext must be a ConversationActivity; menu actions and clicks cast it.
     */
    private ConversationActivity getBaseActivity() {
        return (ConversationActivity) mContext;
    }
    private void copyMessageAtPosition(int index) {
        IMMessage message = this.messages.get(index);
        MsgTypeEnum msgType = message.getMsgType();
        ClipboardManager myClipboard = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies getContent() as plain text whatever the message type, then reports success
        // through the activity.
        myClipboard.setPrimaryClip(ClipData.newPlainText("Label", message.getContent()));

        this.getBaseActivity().showSuccessWithText(mContext.getString(R.string.Content_copied));
    }

    /**
     * Removing the last group refreshes everything, and removing any other group notifies only
     * that group's removal, header and footer included.
     */
    private void deleteMessageAtPosition(int index) {
        IMMessage message = this.messages.get(index);
        // The SDK deletion is requested before the local row is removed.
        NIMClient.getService(MsgService.class).deleteChattingHistory(message, false);
        if (index == messages.size() - 1) {
            this.messages.remove(index);
            notifyDataChanged();
        } else {
            this.messages.remove(index);
            notifyGroupRemoved(index);
        }
    }

    private void transferMessageAtPosition(int index) {
        IMMessage message = this.messages.get(index);
        Intent intent = new Intent(this.getBaseActivity(), FriendPickerActivity.class);
        // The whole IMMessage is passed under the "message" extra. The picker's result returns to
        // ConversationActivity under kFriend_Request_code.
        intent.putExtra("message", message);
        this.getBaseActivity().startActivityForResult(intent, FriendPickerActivity.kFriend_Request_code);
    }
    /**
     * Shows a loading indicator and asks the SDK to revoke. The callback hides the indicator and
     * picks one of three outcomes: success removes the row, RES_OVERDUE shows the timeout dialog,
     * and any other code shows the failure text.
     */
    private void revokeMessageAtPosition(int index) {
        this.getBaseActivity().showLoading(mContext.getString(R.string.Revoking));
        IMMessage message = this.messages.get(index);
        NIMClient.getService(MsgService.class).revokeMessage(message, null, null, false, "", "").setCallback(new RequestCallbackWrapper<Void>() {
            @Override
            public void onResult(int code, Void result, Throwable exception) {
                getBaseActivity().hideLoading();
                if (ResponseCode.RES_SUCCESS == code) {
                    // Removes the row by UUID rather than by the captured index, since the list
                    // may have changed while the request was pending.
                    removeMessage(message);
                    getBaseActivity().showSuccessWithText(mContext.getString(R.string.Revoke_done));
                } else if (ResponseCode.RES_OVERDUE == code) {
                    getBaseActivity().showDialogWithText(mContext.getString(R.string.Revoke_timeout));
                } else {
                    getBaseActivity().showFailedWithText(mContext.getString(R.string.Revoke_failed));
                }

            }
        });
    }

    /**
     * Uses the same removal rule as deleteMessageAtPosition, but finds the row by UUID and does
     * nothing when it is absent.
     */
    private void removeMessage(IMMessage message) {
        int index = indexOfMessageId(message.getUuid());
        if (index != -1) {
            if (index == messages.size() - 1) {
                this.messages.remove(index);
                notifyDataChanged();
            } else {
                this.messages.remove(index);
                notifyGroupRemoved(index);
            }
        }
    }

    /**
     * Removes the given message locally only; a message not in the list is ignored.
     */
    public void receiveRevokeMessage(IMMessage message) {
        this.removeMessage(message);
    }

    /**
     * Only image and netcall containers get this listener. Images open their full URL in
     * PhotoViewer, starting from the bound image view, and netcalls read the call type from the
     * attachment JSON and start a matching call.
     */
    @Override
    public void onClick(View view) {
        String messageId = (String)view.getTag();
        int index = indexOfMessageId(messageId);
        IMMessage message = messages.get(index);
        MsgTypeEnum msgType = message.getMsgType();
        if (msgType == MsgTypeEnum.image) {
            // NimImageInfo parses the attachment JSON to get the image URL that the viewer shows.
            String json = message.getAttachment().toJson(false);

            NimImageInfo imageInfo = new NimImageInfo(json);
            String actualImageUrl = imageInfo.getImageUrl();

            ImageView imageView = view.findViewById(R.id.image_id);

            PhotoViewer.INSTANCE.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public void onLongClick(View view) {
                    showImageActionSheet();
                }
            }).setClickSingleImg(actualImageUrl, imageView).setShowImageViewInterface((imageView1, url) -> {
                // PhotoViewer asks for each image to be shown, and Glide loads that URL into the
                // given view.
                Glide.with(mContext).load(url).into(imageView1);
            }).start((ConversationActivity)mContext);

        } else if(message.getMsgType() == MsgTypeEnum.nrtc_netcall) {
            String json = message.getAttachment().toJson(false);
            // type starts at 0, and a missing key or bad JSON is swallowed, leaving it at 0.
            // ChannelType.retrieveType then decides the call: AUDIO starts an audio call and every
            // other result starts a video call.
            int type = 0;
            try {
                JSONObject jsonObject = new JSONObject(json);
                type = jsonObject.getInt("type");

            } catch (Exception e) {

            }

            ConversationActivity activity = (ConversationActivity)mContext;
            if (ChannelType.retrieveType(type) == ChannelType.AUDIO) {
                activity.startAudioCall();
            } else {
                activity.startVideoCall();
            }
        }
    }

    private void showImageActionSheet() {
        Toast.makeText(mContext, "addd", Toast.LENGTH_LONG).show();
    }
}
