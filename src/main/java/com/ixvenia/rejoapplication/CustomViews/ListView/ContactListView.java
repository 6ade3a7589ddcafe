/*
 * Contact list screen: it loads the user's friends from the NIM SDK's local user cache, groups
 * them by the upper-cased first letter of their pinyin name, sorts the groups and hands them to
 * ContactGroupAdapter. Friend, blacklist and contact notifications all rebuild the whole grouping
 * from scratch through updateFriendsList or updateGroupItems. The adapter reports taps back
 * through didSelectedWithGroupPosition, where section 0 opens the new-friend screen and later
 * sections map to groups offset by one; the side IndexesView reports a letter to
 * didSelectedWithText, which scrolls to that group.
 */
package com.ixvenia.rejoapplication.CustomViews.ListView;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.Friend;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.Adapters.ContactGroupAdapter;
import com.ixvenia.rejoapplication.ConversationActivity;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.IndexesView;
import com.ixvenia.rejoapplication.DataModels.ContactGroup;
import com.ixvenia.rejoapplication.Interfaces.GroupedCellSelectedListener;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NewFriendActivity;
import com.ixvenia.rejoapplication.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ContactListView extends FrameLayout implements GroupedCellSelectedListener, IndexesView.OnIndexesListener {
    private RecyclerView recyclerView;
    private ContactGroupAdapter adapter;
    /**
     * Starts at 0; initViews pushes this value into the new adapter, and later counts arrive
     * through updateBadgeCount.
     */
    private int badgeCount;
    private Map<String, Event> subscribeMap;
    private boolean isMaleDevice;

    public ContactListView(Context context) {
        super(context) ;
        initViews(context);
    }
    public ContactListView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        initViews(context);
    }
    public ContactListView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {

        // Read once at construction, so a later change of the setting does not recolor this view.
        isMaleDevice = SettingManager.IsMaleDevice();

        View view = View.inflate(context, R.layout.list_contact, null);
        recyclerView = view.findViewById(R.id.recycle_view);
        this.addView(view);
        IndexesView indexesView = view.findViewById(R.id.indexes_view);
        // This view listens to the index bar so a tapped letter reaches didSelectedWithText.
        indexesView.onIndexesListener = this;

        adapter = new ContactGroupAdapter(this.getContext());
        adapter.cellSelectedListener = this;
        recyclerView.setAdapter(adapter);
        // At this point badgeCount still holds its default 0, since initViews runs from the
        // constructor.
        adapter.updateBadgeCount(this.badgeCount);

        if (isMaleDevice) {
            recyclerView.setBackgroundColor(context.getColor(R.color.male_back_color));
        }

        this.updateFriendsList();
    }

    /**
     * Linear search by tag; returns -1 when no group has that tag, which tells updateGroupItems to
     * create one.
     */
    private int indexOfGroupByKey(String key, List<ContactGroup> groupItems) {
        int index = -1;
        for (int i = 0; i < groupItems.size(); i++) {
            ContactGroup group = groupItems.get(i);
            if (group.tag.equals(key)) {
                index = i;
                break;
            }
        }
        return index;
    }

    private List<NimUserInfo> getAllFriends() {
        // The cached profiles are each checked with isMyFriend, so only accounts the friend
        // service reports as friends are kept; a null result is passed on so callers can skip the
        // rebuild.
        List<NimUserInfo> allUserInfos = NIMClient.getService(UserService.class).getAllUserInfo();
        if (allUserInfos == null) return null;

        List<NimUserInfo> friends = new ArrayList<>();
        for (int i = 0; i < allUserInfos.size(); i++) {
            NimUserInfo userInfo = allUserInfos.get(i);
            if (NIMClient.getService(FriendService.class).isMyFriend(userInfo.getAccount())) {
                friends.add(userInfo);
            }
        }
        return friends;
    }

    private void updateFriendsList() {
        // A null from getAllFriends leaves the groups currently on screen unchanged.
        List<NimUserInfo> allUserInfos = getAllFriends();
        if (allUserInfos == null) return;
        updateGroupItems(allUserInfos);
    }

    /**
     * Blacklisted accounts and users with an empty name are left out. The tag is the first character
     * of the first comma-separated pinyin token of the name, upper-cased, and falls back to "#" when splitting
     * yields nothing. Each tag gets exactly one group.
     */
    private void updateGroupItems(List<NimUserInfo> groupItems) {
        List<ContactGroup> friendGroups = new ArrayList<>();
        for (int i = 0; i < groupItems.size(); i++) {
            NimUserInfo userInfo = groupItems.get(i);
            if (NIMClient.getService(FriendService.class).isInBlackList(userInfo.getAccount())) continue;
            String name = userInfo.getName();
            if (StringUtils.isEmpty(name)) continue;
            // Example: a name whose pinyin begins with the syllable li gives first token li and
            // tag L.
            String[] pinyin = StringUtils.split(Pinyin.toPinyin(name, ","), ",");
            String tag = "#";
            if (pinyin.length > 0) {
                tag = pinyin[0].substring(0, 1).toUpperCase();
            }
            // Each tag maps to a single group, and users join their group in input order.
            int groupIndex = this.indexOfGroupByKey(tag, friendGroups);
            if (groupIndex == -1) {
                ContactGroup group = new ContactGroup();
                group.tag = tag;
                group.getItems().add(userInfo);
                friendGroups.add(group);
            } else {
                ContactGroup group = friendGroups.get(groupIndex);
                group.getItems().add(userInfo);
            }
        }

        // Groups are ordered by English collation of their tags; members inside a group keep the
        // order they were added in.
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(friendGroups, new Comparator<ContactGroup>() {
            @Override
            public int compare(ContactGroup o1, ContactGroup o2) {
                return collator.getCollationKey(o1.tag).compareTo(collator.getCollationKey(o2.tag));
            }
        });
        // The adapter receives a freshly built list each time rather than a patch of the old one.
        adapter.updateGroupItems(friendGroups);
    }

    /**
     * Stores the count for later and forwards it when the adapter exists.
     */
    public void updateBadgeCount(int count) {
        this.badgeCount = count;
        if (adapter != null) {
            adapter.updateBadgeCount(this.badgeCount);
        }
    }

    public void updateMuteListChangedNotify(MuteListChangedNotify notify) {

    }

    public void updateContact(final FriendChangedNotify notify) {
        // Rebuilds from the local cache right away, then fetches profiles for the added or updated
        // accounts so users missing from the cache can be included in a second rebuild.
        this.updateFriendsList();
        // A separate list from the one just shown; onSuccess extends it with fetched users before
        // regrouping.
        final List<NimUserInfo> allUserInfos = getAllFriends();
        List<Friend> friends = notify.getAddedOrUpdatedFriends();
        List<String> userIds = new ArrayList<>();
        for (int i = 0; i < friends.size(); i++) {
            Friend friend = friends.get(i);
            userIds.add(friend.getAccount());
        }
        // Fetched users already present by account are skipped and the rest appended;
        // updateGroupItems then drops blacklisted and unnamed ones. Failures and exceptions leave
        // the first rebuild in place.
        NIMClient.getService(UserService.class).fetchUserInfo(userIds).setCallback(new RequestCallback<List<NimUserInfo>>(){
            @Override
            public void onSuccess(List<NimUserInfo> param) {
                for (int i = 0; i < param.size(); i++) {
                    NimUserInfo newUserInfo = param.get(i);
                    if (!isContainUser(newUserInfo, allUserInfos)) {
                        allUserInfos.add(newUserInfo);
                    }
                }
                updateGroupItems(allUserInfos);
            }
            @Override
            public void onFailed(int code) {

            }

            @Override
            public void onException(Throwable exception) {

            }
        });

    }

    /**
     * True as soon as any entry has an equal account string; otherwise the whole list is scanned
     * and false returned.
     */
    private boolean isContainUser(NimUserInfo user, List<NimUserInfo> friends) {
        for (int i = 0; i < friends.size(); i++) {
            NimUserInfo userInfo = friends.get(i);
            if (user.getAccount().equals(userInfo.getAccount())) {
                return true;
            }
        }
        return  false;
    }

    /**
     * Delegates to the adapter only; no regrouping happens here.
     */
    public void updateSubscribeEvent() {
        if (adapter != null) {
            adapter.updateSubscribeEvent();
        }
    }

    /**
     * Both arguments go unused: the whole list is rebuilt, and the blacklist check in
     * updateGroupItems then removes or restores the account.
     */
    public void receiveBlacklistNotification(boolean add, String account) {
        updateFriendsList();
    }

    public void releaseResource() {}

    @Override
    public void didSelectedWithGroupPosition(int section, int position) {
        Intent intent;
        if (section == 0) {
            intent = new Intent(getContext(), NewFriendActivity.class);
            this.getContext().startActivity(intent);
        } else {
            ContactGroup group = adapter.getGroupItems().get(section - 1);
            NimUserInfo userInfo = group.getItems().get(position);
            intent = new Intent(this.getContext(), ConversationActivity.class);
            intent.putExtra("sessionId", userInfo.getAccount());
            this.getContext().startActivity(intent);
        }
    }

    @Override
    public void didSelectedWithText(String text) {
        List<ContactGroup> groupItems = adapter.getGroupItems();
        int index = -1;
        for (int i = 0; i < groupItems.size(); i++) {
            ContactGroup group = groupItems.get(i);
            if (group.tag.equals(text)) {
                index = i;
                break;
            }
        }

        // Tags without a group are ignored; a found group is reached at adapter position index *
        // 3, e.g. the group at index 2 scrolls to position 6.
        if (index >= 0) {
            recyclerView.smoothScrollToPosition(index * 3);
        }

    }
}
