/*
 * Displays the recent-conversation list from the NIM messaging SDK and keeps it current.
 * Construction builds the RecyclerView with a SessionListAdapter, runs an initial query and
 * registers two SDK observers. Any change or deletion the SDK reports triggers a full reload
 * rather than an edit of the current list. Each reload moves the account saved as "top_account" in
 * the "setting" preferences to the head of the list before handing it to the adapter. Tapping a
 * row opens ConversationActivity for that contact and clears its unread count. releaseResource
 * must be called when the view is discarded so the observers are unregistered.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.ixvenia.rejoapplication.Adapters.SessionListAdapter;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SectionListView extends FrameLayout implements CellSelectedListener {

    RecyclerView recyclerView;
    SessionListAdapter adapter;
    /**
     * Kept in fields because unregistering needs the same instances that were registered.
     */
    Observer<List<RecentContact>> messageObserver;
    Observer<RecentContact> deletemessageObserver;
    /**
     * Read once from SettingManager at construction; here it only selects the background colour.
     */
    boolean isMaleDevice;

    public SectionListView(Context context) {
        super(context);

        initViews(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        isMaleDevice = SettingManager.IsMaleDevice();

        View view = View.inflate(context, R.layout.list_common_view, null);
        recyclerView = view.findViewById(R.id.recycle_view);

        addView(view);

        adapter = new SessionListAdapter(getContext());
        adapter.cellSelectedListener = this;
        recyclerView.setAdapter(adapter);

        loadRecentContacts();
        observeRecentContact();
        observeRecentContactDeleted();

        if(isMaleDevice){
            recyclerView.setBackgroundColor(context.getColor(R.color.male_back_color));
        }


    }



    /**
     * Asynchronous: the adapter is only updated once the SDK callback delivers a result.
     */
    private void loadRecentContacts() {
        NIMClient.getService(MsgService.class).queryRecentContacts(MsgTypeEnum.tip)
                .setCallback(new RequestCallbackWrapper<List<RecentContact>>() {
                    @Override
                    public void onResult(int code, List<RecentContact> recents, Throwable e) {
                        // A failed query leaves the displayed list as it is.
                        if (code == ResponseCode.RES_SUCCESS) {
                            SectionListView.this.didGetRecentContacts(recents);
                        }
                    }
                });
    }

    /**
     * Reorders the result in place. With contacts [A, B, C] and top_account B, the list becomes
     * [B, A, C]. An empty preference value, or an account that is not in the list, leaves the
     * order unchanged.
     */
    private void didGetRecentContacts(List<RecentContact> recents) {
        SharedPreferences preferences = getContext().getSharedPreferences("setting", Context.MODE_PRIVATE);

        String account = preferences.getString("top_account", "");

        NIMClient.getService(FriendService.class).isMyFriend(account);

        if (!StringUtils.isEmpty(account)) {
            int index = indexOfAccount(account, recents);
            if (index != -1) {
                RecentContact contact = recents.get(index);
                recents.remove(index);
                recents.add(0, contact);
            }
        }

        adapter.updateList(recents);
    }

    /**
     * Linear search by contact id; returns the first match, or -1 when there is none.
     */
    private int indexOfAccount(String account, List<RecentContact> items) {
        for (int i = 0; i < items.size(); i++) {
            RecentContact contact = items.get(i);
            if (contact.getContactId().equals(account)) {
                return i;
            }
        }

        return -1;
    }

    public void receiveChatMessages(List<IMMessage> messages) {

    }

    /**
     * Mute changes and sort changes both redo the full query instead of editing the current list.
     */
    public void updateMuteListChangedNotify(MuteListChangedNotify notify) {
        loadRecentContacts();
    }

    public void updateContactSort() {
        loadRecentContacts();
    }

    public void updateBadgeCount(int newTotalUnreadCount) {

    }

    /**
     * Passes subscription-event changes straight through to the adapter.
     */
    public void updateSubscribeEvent() {
        if (adapter != null) {
            adapter.updateSubscribeEvent();
        }
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // The tapped row index maps directly to a position in the recent-contact list.
        List<RecentContact> contacts = adapter.getItems();
        RecentContact model = contacts.get(index);

        Intent intent = new Intent(getContext(), ConversationActivity.class);
        intent.putExtra("sessionId", model.getContactId());
        getContext().startActivity(intent);
        // The unread count is cleared by contact id and session type after the conversation screen
        // is launched.
        NIMClient.getService(MsgService.class).clearUnreadCount(model.getContactId(), model.getSessionType());

    }

    private void observeRecentContact() {
        messageObserver = new Observer<List<RecentContact>>() {
            @Override
            public void onEvent(List<RecentContact> recentContacts) {
                SectionListView.this.loadRecentContacts();
            }
        };

        // Passing true registers the observer; releaseResource passes false with the same observer
        // to unregister it.
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(messageObserver, true);
    }

    private void observeRecentContactDeleted() {
        deletemessageObserver = new Observer<RecentContact>() {
            @Override
            public void onEvent(RecentContact contact) {
                // A deletion reloads the list, which no longer holds that contact.
                SectionListView.this.loadRecentContacts();
            }
        };
        NIMClient.getService(MsgServiceObserve.class).observeRecentContactDeleted(deletemessageObserver, true);
    }


    /**
     * Undoes the two registrations made in initViews; without this call the SDK keeps notifying a
     * view that is no longer shown.
     */
    public void releaseResource() {
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(messageObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeRecentContactDeleted(deletemessageObserver, false);
    }

    /**
     * Only additions to the blacklist are handled: a removal returns at once, and a null adapter
     * list means there is nothing to remove.
     */
    public void receiveBlacklistNotification(boolean add, String account) {
        if (!add) {
            return;
        }

        List<RecentContact> items = adapter.getItems();
        if (items == null) {
            return;
        }

        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            RecentContact one = items.get(i);
            if (one.getContactId().equals(account)) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            RecentContact contact = items.get(index);
            // The contact is deleted from the SDK's recent list and also removed locally, so the
            // view updates without waiting for a reload.
            NIMClient.getService(MsgService.class).deleteRecentContact(contact);
            items.remove(index);
            adapter.updateList(items);
        }
    }
}
