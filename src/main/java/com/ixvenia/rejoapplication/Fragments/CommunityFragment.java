/*
 * Builds a three-page social screen: a segment bar of tabs over a ViewPager holding the
 * popularity, recent and collection list views. The tabs and the pager are kept in step, so a
 * swipe or a tab tap recolors the tabs and starts loading that page. A local broadcast receiver
 * forwards stop-playback and collect or uncollect events to the list views. On a friend-picker
 * request, the receiver stores the model and opens FriendPickerActivity. The picked account then
 * receives the model as a custom P2P IM message carrying the model JSON and its local file path,
 * and the host activity shows success or failure text.
 */
package com.ixvenia.rejoapplication.Fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.ResponseCode;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.CommonViewPagerAdapter;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABFloatingView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelCollectionListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelPopularityListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.ModelRecentListView;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.FriendPickerActivity;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.NimRejo.Custom.CustomAttachment;
import com.ixvenia.rejoapplication.R;
import com.ixvenia.rejoapplication.RejoBaseActivity;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelPlayer;
import com.ixvenia.rejoapplication.Tools.RejoEnum;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 社交界面
 */

public class CommunityFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView. Every view lookup in this fragment goes through it.
     */
    private View mRootView;
    private LinearLayout mSegmentBar;
    private ViewPager mViewPager;
    /**
     * Pages in order 0 popularity, 1 recent, 2 collection. This order must match the segment bar's
     * child order, the ids handled in onClick and the casts in setSelectedIndex.
     */
    private List<View> mListViews;
    private int mSegmentIndex;
    private boolean isMaleDevice;
    /**
     * Assigned only on DeviceTypeTwo devices, so it may stay null. showFloatingBtn checks for null
     * before hiding it.
     */
    private ABFloatingView floatingView;
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when a kPickerFriendNotification arrives and read later in sendModelToFriend, once the
     * picker returns. It must survive that round trip.
     */
    private ModelInfo currentModelInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_community, container, false);
        initViews();
        return mRootView;
    }

    /**
     * Public hook that shows or hides the floating button. It is not called from initViews, so the
     * button is only configured when this runs.
     */
    public void viewWillShow() {
        this.showFloatingBtn();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        View statusBar = mRootView.findViewById(R.id.status_bar);
        // Sizes the status_bar spacer to the system status bar height, so the content starts below
        // it.
        int statusHeight = Dimen.getStatusBarHeight(getContext());
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)statusBar.getLayoutParams();
        layoutParams.height = statusHeight;
        statusBar.setLayoutParams(layoutParams);

        // The receiver is registered while the view is built and unregistered in onDestroy.
        this.addNotifications();

        Context context = getContext();
        mListViews = new ArrayList<>();
        ModelPopularityListView popularityView = new ModelPopularityListView(context);
        ModelRecentListView recentView = new ModelRecentListView(context);
        ModelCollectionListView collectionView = new ModelCollectionListView(context);
        mListViews.add(popularityView);
        mListViews.add(recentView);
        mListViews.add(collectionView);

        mViewPager = (ViewPager) mRootView.findViewById(R.id.viewPager);
        // The adapter pages the three views in list order.
        mViewPager.setAdapter(new CommonViewPagerAdapter(mListViews));

        CommunityFragment weakSelf = this;
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                weakSelf.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mSegmentBar = (LinearLayout) mRootView.findViewById(R.id.segment_bar);
        int number = mSegmentBar.getChildCount();
        // Every child of the segment bar is cast to TextView, so the bar may contain only
        // TextViews. onClick tells them apart by id.
        for (int index = 0; index < number; index++) {
            TextView textView = (TextView) mSegmentBar.getChildAt(index);
            textView.setOnClickListener(this);
        }
        // No page-change callback fires for the pager's initial page, so page 0 is colored and
        // loaded here directly.
        setSelectedIndex(0);

        if (this.isMaleDevice) {
            mRootView.findViewById(R.id.navi_bar).setBackgroundColor(context.getResources().getColor(R.color.transparentColor));
            mRootView.findViewById(R.id.bar_line).setBackgroundColor(context.getColor(R.color.male_sperator_line_color));
        }
    }

    private void showFloatingBtn() {
        //显示按钮
        ViewGroup navigationView = mRootView.findViewById(R.id.navi_bar);
        // Reads the height declared in navi_bar's layout params, so the layout must give it a
        // fixed size. MATCH_PARENT or WRAP_CONTENT would yield -1 or -2.
        int navigationHeight = navigationView.getLayoutParams().height;

        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            this.floatingView = mRootView.findViewById(R.id.floating_btn);
            ConstraintLayout mainView = mRootView.findViewById(R.id.main_view);
            this.floatingView.setVisibility(View.VISIBLE);
            int viewHeight = Dimen.dpToPixel(35);
            // The first argument is the navigation height plus 35 dp. For example, a 132 px bar
            // plus 105 px (if dpToPixel(35) is 105) gives 237.
            this.floatingView.setMinTop(navigationHeight + viewHeight, Dimen.dpToPixel(15));
            this.floatingView.setParentLayout(mainView);
        } else {
            // On other device types, a floating view found by an earlier call is hidden. If none
            // was found, nothing changes.
            if (this.floatingView != null) {
                this.floatingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Paints every tab with the deselected color, then repaints the chosen one, and records the
     * index. It then casts the page at that index to its concrete type and calls startLoadData,
     * even when the page is reselected. The index must be within both the segment bar's children
     * and mListViews.
     */
    private void setSelectedIndex(int selectedIndex) {
        Context context = getContext();
        int selectedColor;
        int deselectedColor;
        int number = mSegmentBar.getChildCount();
        // Male devices use the white pair of colors; others use the main theme colors.
        if (isMaleDevice) {
            selectedColor = context.getColor(R.color.white);
            deselectedColor = context.getColor(R.color.white6_color);
        } else {
            selectedColor = context.getColor(R.color.main_color);
            deselectedColor = context.getColor(R.color.main_title_color);
        }

        for (int index = 0; index < number; index++) {
            TextView textView = (TextView) mSegmentBar.getChildAt(index);
            textView.setTextColor(deselectedColor);
        }

        TextView textView = (TextView) mSegmentBar.getChildAt(selectedIndex);
        textView.setTextColor(selectedColor);

        mSegmentIndex = selectedIndex;

        View listView = mListViews.get(selectedIndex);
        // The casts depend on the order in which mListViews was filled in initViews.
        if (selectedIndex == 0) {
            ModelPopularityListView  subListView = (ModelPopularityListView) listView;
            subListView.startLoadData();
        } else if (selectedIndex == 1) {
            ModelRecentListView  subListView = (ModelRecentListView) listView;
            subListView.startLoadData();
        } else if (selectedIndex == 2) {
            ModelCollectionListView  subListView = (ModelCollectionListView) listView;
            subListView.startLoadData();
        }
    }

    // Listener
    @Override
    public void onClick(View v) {
        // setCurrentItem fires onPageSelected only when the page changes. The direct
        // setSelectedIndex call makes tapping the current tab reload it too.
        int id = v.getId();

        if (id == R.id.popularity) {
            mViewPager.setCurrentItem(0);
            setSelectedIndex(0);
        } else if (id == R.id.recent) {
            mViewPager.setCurrentItem(1);
            setSelectedIndex(1);
        } else if (id == R.id.collection) {
            mViewPager.setCurrentItem(2);
            setSelectedIndex(2);
        }
    }

    // Notifications

    private void addNotifications() {

        // The filter covers four actions: the one given to the constructor plus the three added
        // after it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this.getContext());
        IntentFilter intentFilter = new IntentFilter("kModelStopPlayNotification");

        intentFilter.addAction("kCancelCollectModelNotification");
        intentFilter.addAction("kAddCollectModelNotification");
        intentFilter.addAction("kPickerFriendNotification");

        CommunityFragment weakSelf = this;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ALog.d("aa", "bb");
                String action = intent.getAction();
                // Only the stop and cancel-collect actions use modelId. The add action reads
                // "modelInfo" and the picker action reads "model".
                String modelId = intent.getStringExtra("modelId");

                if (action.equals("kModelStopPlayNotification")) {
                    weakSelf.modelStopForModelId(modelId);
                } else if (action.equals("kCancelCollectModelNotification")) {
                    weakSelf.modelCancelCollectForModelId(modelId);
                } else if (action.equals("kAddCollectModelNotification")) {
                    ModelInfo modelInfo = (ModelInfo) intent.getSerializableExtra("modelInfo");
                    weakSelf.modelAddCollectModel(modelInfo);
                } else if (action.equals("kPickerFriendNotification")) {
                    // The model is stored before the picker opens because the chosen account only
                    // arrives later, in onActivityResult.
                    CommunityFragment.this.currentModelInfo = (ModelInfo) intent.getSerializableExtra("model");
                    weakSelf.pickerFriend();
                }
            }
        };

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Asks each of the three pages to stop its player for modelId.
     */
    protected void modelStopForModelId(String modelId) {
        for (View view : mListViews) {
            if (view instanceof ModelPopularityListView) {
                ModelPopularityListView popularityListView = (ModelPopularityListView) view;
                popularityListView.modelPlayerStopForModelId(modelId);
            } else if (view instanceof ModelRecentListView) {
                ModelRecentListView recentListView = (ModelRecentListView) view;
                recentListView.modelPlayerStopForModelId(modelId);
            }
            if (view instanceof ModelCollectionListView) {
                ModelCollectionListView collectionListView = (ModelCollectionListView) view;
                collectionListView.modelPlayerStopForModelId(modelId);
            }
        }
    }

    /**
     * Each page updates its own collect state for modelId.
     */
    protected void modelCancelCollectForModelId(String modelId) {
        for (View view : mListViews) {
            if (view instanceof ModelPopularityListView) {
                ModelPopularityListView popularityListView = (ModelPopularityListView) view;
                popularityListView.modelCancelCollectForModelId(modelId);
            } else if (view instanceof ModelRecentListView) {
                ModelRecentListView recentListView = (ModelRecentListView) view;
                recentListView.modelCancelCollectForModelId(modelId);
            } else if (view instanceof ModelCollectionListView) {
                ModelCollectionListView collectionListView = (ModelCollectionListView) view;
                collectionListView.modelCancelCollectForModelId(modelId);
            }
        }
    }

    /**
     * Only the collection page receives the newly collected model.
     */
    protected void modelAddCollectModel(ModelInfo modelInfo) {
        for (View view : mListViews) {
            if (view instanceof ModelCollectionListView) {
                ModelCollectionListView collectionListView = (ModelCollectionListView) view;
                collectionListView.modelAddCollectModelInfo(modelInfo);
            }
        }
    }

    private void pickerFriend() {
        Intent intent = new Intent(this.getContext(), FriendPickerActivity.class);
        // The request code lets onActivityResult recognize the picker's return.
        this.startActivityForResult(intent, FriendPickerActivity.kFriend_Request_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A send happens only when the result is OK and the request code matches. A cancelled pick
        // sends nothing.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == FriendPickerActivity.kFriend_Request_code)) {
            String account = data.getStringExtra("account");
            this.sendModelToFriend(account);
        }
    }

    private void sendModelToFriend(String account) {
        // Resolves the local path from the stored model's fileName. The same path is given to
        // setPath and to filePath below.
        String filePath = FileUtil.getFilePath(this.getContext(), currentModelInfo.fileName);

        SessionTypeEnum sessionTypeEnum = SessionTypeEnum.P2P;
        String text = getString(R.string.Receive_model_message);
        CustomAttachment customAttachment = new CustomAttachment();
        customAttachment.attachType = 0;
        // The attachment content is the model's JSON string, so the receiver gets the model data
        // with the file.
        customAttachment.content = currentModelInfo.toJsonString();
        customAttachment.setPath(filePath);
        customAttachment.filePath = filePath;

        // Builds a one-to-one custom message to the picked account, with the localized
        // Receive_model_message string as its text.
        IMMessage message = MessageBuilder.createCustomMessage(
        account, sessionTypeEnum,
        text, customAttachment,
        new CustomMessageConfig());
        this.didSendMessage(message);
    }

    private void didSendMessage(IMMessage message) {
        // The uuid is captured before sending and passed on to sendMessageResponse by both result
        // callbacks.
        String messageId = message.getUuid();
        NIMClient.getService(MsgService.class)
                // 发送消息
                .sendMessage(message, false)
                // 设置发送消息的结果回调
                .setCallback(new RequestCallback<Void>() {
                    @Override
                    public void onSuccess(Void param) {
                        //消息发送成功
                        ALog.d("sendWithText", "onSuccess");
                        // 200 stands for success here. Failure passes the SDK code, and
                        // onException shows the failure text directly.
                        sendMessageResponse(messageId, MsgStatusEnum.success, ResponseCode.RES_SUCCESS);
                    }
                    @Override
                    public void onFailed(int code) {
                        //消息发送失败
                        ALog.d("sendWithText", "onFailed");
                        // A failure code is forwarded, and any code other than RES_SUCCESS leads
                        // to the failure text.
                        sendMessageResponse(messageId, MsgStatusEnum.fail, code);
                    }
                    @Override
                    public void onException(Throwable exception) {
                        //消息发送出现异常
                        ALog.d("sendWithText", "onFailed");
                        // The exception path does not go through sendMessageResponse; it shows the
                        // failure text itself.
                        getBaseActivity().showFailedWithText(getString(R.string.Share_failed));
                    }
                });
    }


    /**
     * The hosting context must be a RejoBaseActivity, or this cast throws ClassCastException.
     */
    private RejoBaseActivity getBaseActivity() {
        return (RejoBaseActivity) this.getContext();
    }

    /**
     * The outcome depends only on code: RES_SUCCESS shows Share_success, and any other value shows
     * Share_failed.
     */
    private void sendMessageResponse(String messageId, MsgStatusEnum status, int code) {
        if (code == ResponseCode.RES_SUCCESS) {
            this.getBaseActivity().showSuccessWithText(getString(R.string.Share_success));
        } else {
            this.getBaseActivity().showFailedWithText(getString(R.string.Share_failed));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the shared ModelPlayer if it is playing, so playback started from these pages does
        // not outlive the fragment.
        ModelPlayer player = ModelPlayer.getInstance();
        if (player.isPlaying()) {
            player.stop();
        }

        this.removeNotifications();
    }


}
