/*
 * Hosts a two-page pager for recent chats and contacts, with a bar of text tabs, badge counters on
 * those tabs, and a subscription to friends' online-state events. onCreateView builds the pages
 * and tabs in initViews, then initData subscribes to the current friend list. The host passes
 * messages, blacklist, mute, sort and friend-change notices in through the public methods, which
 * forward them to the chat list at index 0 and the contact list at index 1. Online-state events
 * are stored in OnlineStateManager and both lists are told to refresh. onDestroy removes the
 * observer and releases both lists.
 */
package com.ixvenia.rejoapplication.Fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.event.EventSubscribeService;
import com.netease.nimlib.sdk.event.EventSubscribeServiceObserver;
import com.netease.nimlib.sdk.event.model.Event;
import com.netease.nimlib.sdk.event.model.EventSubscribeRequest;
import com.netease.nimlib.sdk.friend.FriendService;
import com.netease.nimlib.sdk.friend.model.FriendChangedNotify;
import com.netease.nimlib.sdk.friend.model.MuteListChangedNotify;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.ixvenia.rejoapplication.Adapters.CommonViewPagerAdapter;
import com.ixvenia.rejoapplication.AddFriendActivity;
import com.ixvenia.rejoapplication.CustomViews.ListView.ContactListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.SectionListView;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Event.OnlineStateManager;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.Tools.Dimen;

import java.util.ArrayList;
import java.util.List;

import q.rorbin.badgeview.QBadgeView;

public class RemoteFragment extends Fragment implements View.OnClickListener {

    private View mRootView;
    private QBadgeView mBadgeView1;
    private QBadgeView mBadgeView2;

    //最近会话、联系人
    private ViewPager mViewPager;
    /**
     * Index 0 is the SectionListView and index 1 the ContactListView. Every cast in this class
     * relies on that order.
     */
    private List<View> mListViews;
    /**
     * Holds one TextView per child of segment_bar, in layout order. A tab's position must equal
     * the page index it selects.
     */
    private List<TextView> mSegmentItems;
    private int mSegmentIndex;

    private boolean isMaleDevice;

    /**
     * At most one observer stays registered. subscribeFriends removes the old one before
     * installing a new one, and onDestroy removes the last.
     */
    private Observer<List<Event>> mEventObserver;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_remote, container, false);

        initViews();
        initData();

        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing false removes the registration, so the SDK stops calling into a destroyed
        // fragment. Clearing the field prevents a second removal.
        if (mEventObserver != null) {
            NIMClient.getService(EventSubscribeServiceObserver.class)
                    .observeEventChanged(mEventObserver, false);
            mEventObserver = null;
        }

        // Reads mListViews, which is built in onCreateView, so this expects the view to have been
        // created.
        SectionListView chatListview = (SectionListView)mListViews.get(0);
        if (chatListview != null) {
            chatListview.releaseResource();
        }

        ContactListView contactListView = (ContactListView)mListViews.get(1);
        if (contactListView != null) {
            contactListView.releaseResource();
        }
    }

    //#region === Private Methods ====

    private void initViews() {

        isMaleDevice = SettingManager.IsMaleDevice();

        Context context = this.getContext();

        //1.状态栏
        View sView = mRootView.findViewById(R.id.status_bar);
        // Sizes the spacer view to the status bar height so that the content below starts under
        // the bar.
        int statusBarHeight = Dimen.getStatusBarHeight(context);
        ConstraintLayout.LayoutParams sParam = (ConstraintLayout.LayoutParams)sView.getLayoutParams();
        sParam.height = statusBarHeight;
        sView.setLayoutParams(sParam);

        //2.导航条
        View addView = mRootView.findViewById(R.id.navi_right_item);
        addView.setOnClickListener(this);

        //3.ViewPager
        mListViews = new ArrayList<View>();
        SectionListView chatLV = new SectionListView(context);
        ContactListView contactLV = new ContactListView(context);
        mListViews.add(chatLV);
        mListViews.add(contactLV);

        mViewPager = mRootView.findViewById(R.id.viewPager);
        mViewPager.setAdapter(new CommonViewPagerAdapter(mListViews));
        final RemoteFragment weakSelf = this;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override public void onPageScrollStateChanged(int state) {}
            @Override
            public void onPageSelected(int position)
            {
                // A swipe recolors the tabs through setSelectedIndex. Its setCurrentItem call then
                // points at the page that is already shown.
                weakSelf.setSelectedIndex(position);
            }
        });

        mSegmentItems = new ArrayList<>();
        LinearLayout segmentLayout = mRootView.findViewById(R.id.segment_bar);
        int childCount = segmentLayout.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            // Every child of segment_bar is cast to TextView, so a child of any other type would
            // throw here.
            TextView TextView = (TextView)segmentLayout.getChildAt(i);
            mSegmentItems.add(TextView);

            TextView.setOnClickListener(this);
        }
        // Starts on the chat page. isMaleDevice is already set above, so the right tab colors
        // apply.
        setSelectedIndex(0);

        // The male layout gets a transparent bar, its own separator color and a white add icon.
        if (isMaleDevice) {
            mRootView.findViewById(R.id.navi_bar)
                    .setBackgroundColor(this.getContext().getResources().getColor(R.color.transparentColor));

            mRootView.findViewById(R.id.bar_line)
                    .setBackgroundColor(getContext().getColor(R.color.male_sperator_line_color));

            ((ImageView) mRootView.findViewById(R.id.add_logo))
                    .setColorFilter(Color.WHITE);
        }

    }

    private void initData() {

        this.subscribeFriends();
    }

    private void setSelectedIndex(int index) {
        Context context = this.getContext();
        int selectedColor;
        int normalColor;
        if (this.isMaleDevice) {
            selectedColor   = context.getColor(R.color.white);
            normalColor     = context.getColor(R.color.white6_color);
        } else {
            selectedColor   = context.getColor(R.color.main_color);
            normalColor     = context.getColor(R.color.main_title_color);
        }

        // Every tab is reset to the normal color first and then the chosen one is recolored, so
        // exactly one tab shows the selected color. index must lie within mSegmentItems, or get
        // throws.
        for (int i = 0; i < mSegmentItems.size(); ++i) {
            TextView textView = mSegmentItems.get(i);
            textView.setTextColor(normalColor);
        }

        mSegmentItems.get(index).setTextColor(selectedColor);

        this.mSegmentIndex = index;
        // Keeps the pager in step when the change starts from a tab tap.
        mViewPager.setCurrentItem(index);
    }

    private TextView textViewAtIndex(int index) {

        return mSegmentItems.get(index);
    }

    //index : 0 - 对话列表，1 - 通讯录
    public void showBadgeAtIndex(int index, int number) {

        // Each badge view is created on first use, bound to the tab's TextView, and then reused. A
        // number above zero is shown, so 3 shows "3", while zero or a negative number hides the
        // badge. Any index other than 0 or 1 changes no badge.
        TextView textView = this.textViewAtIndex(index);
        if (index == 0) {
            if (mBadgeView1 == null)
                mBadgeView1 = this.getmBadgeView(textView);

            if (number > 0) {
                mBadgeView1.setBadgeNumber(number);
                mBadgeView1.setVisibility(View.VISIBLE);
            } else {
                mBadgeView1.setVisibility(View.GONE);
            }

        } else if (index == 1) {
            if (mBadgeView2 == null) {
                mBadgeView2 = this.getmBadgeView(textView);
            }
            if (number > 0) {
                mBadgeView2.setBadgeNumber(number);
                mBadgeView2.setVisibility(View.VISIBLE);
            } else {
                mBadgeView2.setVisibility(View.GONE);
            }

        }
    }

    private QBadgeView getmBadgeView(View v) {

        // Anchors the badge at the top-end corner of the target view with a fixed offset and
        // padding.
        QBadgeView view = new QBadgeView(this.getContext());
        view.bindTarget(v);
        view.setBadgeGravity(Gravity.TOP|Gravity.END);
        view.setGravityOffset(20, 8, true);
        view.setBadgePadding(3, true);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat) {
            this.setSelectedIndex(0);
        } else if (id == R.id.contact) {
            this.setSelectedIndex(1);
        } else if (id == R.id.navi_right_item) {
            startActivity(new Intent(this.getContext(), AddFriendActivity.class));
        }
    }

    //#endregion

    //#region === Public Methods ===

    public void updateBadgeCount(int contactCount, int chatCount) {

        // Watch the argument order: chatCount goes to tab 0 and contactCount to tab 1. For
        // example, updateBadgeCount(2, 5) shows 5 on chats and 2 on contacts. The same counts are
        // also passed to each list.
        this.showBadgeAtIndex(0,  chatCount);
        this.showBadgeAtIndex(1,  contactCount);

        SectionListView chatListview = (SectionListView)this.mListViews.get(0);
        ContactListView contactListView = (ContactListView)this.mListViews.get(1);

        chatListview.updateBadgeCount(chatCount);
        contactListView.updateBadgeCount(contactCount);
    }

    public void updateContact(FriendChangedNotify notify) {

        ContactListView listView = (ContactListView)this.mListViews.get(1);
        if (listView != null)
            listView.updateContact(notify);

        // Subscribes again after the list update, so the request covers the current friend
        // accounts, including newly added ones.
        this.subscribeFriends();
    }

    //#endregion

    //#region === 事件订阅 ===

    private static final long SUBS_FREQ = 30 * 1000;
    private static boolean waitInitSubs = false;
    private static long lastSubsTime = -1L;
    /**
     * 24*60*60 = 86400, one day counted in seconds, used as the subscription expiry.
     */
    public static final long SUBSCRIBE_EXPIRY = 24 * 60 * 60;

    private static boolean initSubsFinished = true;

    //订阅好友在线状态
    private void subscribeFriends() {

        // Each call takes the full friend list and sends one new subscription request covering all
        // of it.
        List<String> allAccounts = NIMClient.getService(FriendService.class).getFriendAccounts();

        EventSubscribeRequest request = new EventSubscribeRequest();
        request.setEventType(1);
        request.setExpiry(SUBSCRIBE_EXPIRY);
        // Asks the SDK to deliver the current values on subscribe, so states arrive through the
        // observer without waiting for the next change.
        request.setSyncCurrentValue(true);
        request.setPublishers(allAccounts);

        NIMClient.getService(EventSubscribeService.class)
                .subscribeEvent(request)
                .setCallback(new RequestCallbackWrapper<List<String>>() {
                    // The list of subscribed accounts is not used, and a failed subscription goes
                    // unreported.
                    @Override
                    public void onResult(int code, List<String> result, Throwable exception) {
                        //订阅成功的帐号列表，下发的在线事件就是从这些帐号中产生的
                    }
                });

        // Removes the previous observer first, so repeated calls never leave two observers each
        // handling the same events.
        if (mEventObserver != null) {
            NIMClient.getService(EventSubscribeServiceObserver.class)
                    .observeEventChanged(mEventObserver, false);
        }
        mEventObserver = new Observer< List<Event> >() {
                    @Override
                    public void onEvent(List<Event> events) {

                        // Empty batches are skipped. Events are stored in OnlineStateManager
                        // before either list is told to refresh, so the store already holds them
                        // when the lists update.
                        if (events.size() > 0) {
                            OnlineStateManager.getInstance().addEvents(events);

                            SectionListView listView = (SectionListView)mListViews.get(0);
                            if (listView != null) {
                                listView.updateSubscribeEvent();
                            }

                            ContactListView contactListView = (ContactListView)mListViews.get(1);
                            if (contactListView != null) {
                                contactListView.updateSubscribeEvent();
                            }
                        }
                    }
                };
        NIMClient.getService(EventSubscribeServiceObserver.class)
                .observeEventChanged(mEventObserver, true);
    }

    //#endregion

    //#region === 消息相关 ===

    //接收发送的消息
    public void receiveMessages(List<IMMessage> msgs) {

        // Incoming messages go only to the chat list.
        SectionListView listView = (SectionListView)mListViews.get(0);
        if (listView != null) {
            listView.receiveChatMessages(msgs);
        }
    }

    //黑名单变化通知
    public void receiveBlacklistNotification(boolean addUser, String imAccid) {

        // Blacklist changes go to both lists with the same flag and account id.
        SectionListView listView = (SectionListView)mListViews.get(0);
        if (listView != null) {
            listView.receiveBlacklistNotification(addUser, imAccid);
        }

        ContactListView contactListView = (ContactListView)mListViews.get(1);
        if (contactListView != null) {
            contactListView.receiveBlacklistNotification(addUser, imAccid);

        }
    }

    //聊天消息"禁言" 状态监听。
    public void updateMuteListChangedNotify(MuteListChangedNotify notify) {
        // Mute changes go to both lists.
        SectionListView listView = (SectionListView)mListViews.get(0);
        if (listView != null) {
            listView.updateMuteListChangedNotify(notify);
        }

        ContactListView contactListView = (ContactListView)mListViews.get(1);
        if (contactListView != null) {
            contactListView.updateMuteListChangedNotify(notify);
        }
    }

    public void updateContactSort() {

        // Only the chat list is told to re-sort. The contact list is not touched.
        SectionListView listView = (SectionListView)mListViews.get(0);
        if (listView != null) {
            listView.updateContactSort();
        }
    }

    //#endregion

}
