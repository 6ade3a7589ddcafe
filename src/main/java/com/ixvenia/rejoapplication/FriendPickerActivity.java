/*
 * Shows the user's friends grouped under the uppercase first letter of each display name, and
 * returns the account the user taps to whoever started this screen. The friend list is built once
 * when the screen is created: all known users are filtered to friends, then blacklisted or unnamed
 * users are dropped, then users are bucketed by letter and the buckets are sorted before being
 * handed to the adapter. The adapter owns the displayed groups, and both the row tap and the
 * letter index read them back from it. A tap puts the chosen account, and any message passed in
 * under "message", into the result and closes the screen.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.Adapters.ContactPickerAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.IndexesView;
import com.ixvenia.rejoapplication.DataModels.ContactGroup;
import com.ixvenia.rejoapplication.Interfaces.GroupedCellSelectedListener;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FriendPickerActivity extends RejoBaseActivity
        implements GroupedCellSelectedListener, IndexesView.OnIndexesListener {

    /**
     * Public request code that a caller can pass when starting this picker for a result.
     */
    public static final int kFriend_Request_code = 1000;

    private RecyclerView recyclerView;
    private ContactPickerAdapter adapter;
    /**
     * Message received under the "message" extra; it is passed back unchanged with the picked
     * account, or left out of the result when absent.
     */
    private IMMessage forwardMessage;
    private Map<String, Event> subscribeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_picker);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        // Must run before initViews, because building the list can finish synchronously and a tap
        // then relies on this field being set.
        forwardMessage = (IMMessage) getIntent().getSerializableExtra("message");

        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setTitle(getString(R.string.Picker_friend));
        final FriendPickerActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {

            }
        };

        recyclerView = findViewById(R.id.recycle_view);
        IndexesView indexesView = findViewById(R.id.indexes_view);
        // The side index reports tapped letters to didSelectedWithText.
        indexesView.onIndexesListener = this;

        adapter = new ContactPickerAdapter(this);
        adapter.cellSelectedListener = this;
        recyclerView.setAdapter(adapter);
        updateFriendsList();
    }

    /**
     * Linear search by tag, returning the first group whose tag equals the key, or -1 when none
     * matches or the list is empty.
     */
    private int indexOfGroupByKey(String key, List<ContactGroup> data) {
        for (int i=0; i<data.size(); i++) {
            ContactGroup item = data.get(i);
            if (item.tag.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null only when the user service has no list; otherwise it returns a new list holding
     * each user that the friend service reports as a friend, possibly empty.
     */
    private List<NimUserInfo> getAllFriends() {
        List<NimUserInfo> users = NIMClient.getService(UserService.class).getAllUserInfo();
        if (users == null) {
            return null;
        }

        List<NimUserInfo> friends = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            NimUserInfo user = users.get(i);
            // Each user costs one friend-service lookup, so the work grows with the number of
            // users the service knows.
            if (NIMClient.getService(FriendService.class).isMyFriend(user.getAccount())) {
                friends.add(user);
            }
        }

        return friends;
    }

    /**
     * A null list leaves the adapter unchanged, so stale groups stay on screen; an empty list
     * still goes through and clears the groups.
     */
    private void updateFriendsList() {
        List<NimUserInfo> friendList = getAllFriends();
        if (friendList == null) {
            return;
        }
        updateGroupItems(friendList);
    }

    /**
     * Builds the letter groups in first-seen order, then sorts them by tag, so users inside one
     * group stay in input order.
     */
    private void updateGroupItems(List<NimUserInfo> allUserInfo) {
        List<ContactGroup> groupList = new ArrayList<>();
        for (int i = 0; i < allUserInfo.size(); i++) {

            NimUserInfo userInfo = allUserInfo.get(i);
            // Blacklisted users are skipped here even though they already passed the friend check.
            if (NIMClient.getService(FriendService.class).isInBlackList(userInfo.getAccount())) {
                continue;
            }
            String userName = userInfo.getName();
            if (StringUtils.isEmpty(userName)) {
                continue;
            }
            String letter;

            // The name is converted to pinyin with commas between syllables and split on commas;
            // empty tokens are dropped, so the first token starts with a real character.
            String[] splitString = StringUtils.split(Pinyin.toPinyin(userName, ","), ",");
            if (splitString.length > 0) {
                // For a name such as "Alice" the first token starts with "A", so the user lands in
                // group "A"; a lowercase start is uppercased, so "alice" joins the same group.
                letter = splitString[0].substring(0, 1).toUpperCase();
            } else {
                // Used only when the split yields no tokens at all.
                letter = "#";
            }

            // A new group is created on a letter's first appearance; later users with that letter
            // are appended to it.
            int result = indexOfGroupByKey(letter, groupList);

            if (result == -1) {
                ContactGroup group = new ContactGroup();
                group.tag = letter;
                group.getItems().add(userInfo);

                groupList.add(group);
            } else {
                ContactGroup group = groupList.get(result);
                group.getItems().add(userInfo);
            }
        }

        // Tags are compared through English collation keys instead of String.compareTo, so
        // ordering follows locale collation rules rather than raw char codes.
        final Collator collator = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(groupList, new Comparator<ContactGroup>() {
            @Override
            public int compare(final ContactGroup lhs, final ContactGroup rhs) {

                CollationKey key1 = collator.getCollationKey(lhs.tag);
                CollationKey key2 = collator.getCollationKey(rhs.tag);
                return key1.compareTo(key2);
            }
        });

        // The adapter takes over this list; the tap handlers below read groups back from it by
        // position.
        adapter.updateGroupItems(groupList);
    }


    /**
     * Public entry for callers to rebuild the list from the current friend data.
     */
    public void updateContact() {
        updateFriendsList();
    }

    /**
     * Only forwards to the adapter once it exists, since it is created in onCreate.
     */
    public void updateSubscribeEvent() {
        if (adapter != null) {
            adapter.updateSubscribeEvent();
        }
    }

    //-----------------------------------------------------------
    // Action

    @Override
    public void didSelectedWithGroupPosition(int groupPosition, int section) {
        // The group position and item position index into the adapter's current groups, so they
        // must come from the list shown at tap time.
        List<ContactGroup> contactGroups = adapter.getGroupItems();
        ContactGroup group = contactGroups.get(groupPosition);
        List<?> userInfoList = group.getItems();
        NimUserInfo item = (NimUserInfo) userInfoList.get(section);
        // The launching intent is reused as the result, so its original extras travel back along
        // with the account.
        Intent intent = getIntent();
        intent.putExtra("account", item.getAccount());
        // The message key is written only when a message was passed in, so callers must handle the
        // key being absent.
        if (forwardMessage != null) {
            intent.putExtra("message", forwardMessage);
        }
        // The result must be set before finish for the caller to receive it.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    public void releaseResource() {

    }

    @Override
    public void didSelectedWithText(String letter) {
        // Stays -1 when no group carries the tapped letter, and then nothing scrolls.
        int selectIndex = -1;

        List<ContactGroup> contactGroups = adapter.getGroupItems();
        for (int i=0; i<contactGroups.size(); i++) {
            ContactGroup group = contactGroups.get(i);
            if (group.tag.equals(letter)) {
                selectIndex = i;
                break;
            }
        }
        if (selectIndex >= 0) {
            // Scrolls to three times the group index, so for example the third group (index 2)
            // scrolls to position 6.
            int selectPosition = selectIndex * 3;
            recyclerView.smoothScrollToPosition(selectPosition);
        }
    }

}
