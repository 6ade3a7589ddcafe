/*
 * Shows three model lists in a ViewPager, under a tab bar whose text colours and sliding underline
 * follow the pager. onCreate stops playback, prepares system models, builds the views and then
 * listens for a local "model stopped" broadcast, which it passes on to every list. The underline
 * is first placed in onWindowFocusChanged, which also sets mMaxDistance; didPageScrolled then
 * moves it in proportion to the scroll. When a list reports a selection, the activity either
 * returns the index to its caller (picking mode) or opens the play screen that matches the device
 * type.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.MyModelsAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABFloatingView;
import com.ixvenia.rejoapplication.CustomViews.ListView.MyModelsListView;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.ArrayList;
import java.util.List;

public class MyModelsActivity extends RejoBaseActivity implements View.OnClickListener, MyModelsListView.ModelsListSelectionListener {

    public static final int kMODELS_REQUEST_CODE = 100;
    public static final int kMODELS_REQUEST_CODE2 = 101;
    private ViewPager mViewPager;
    private LinearLayout mSegmentBar;
    private View mSegmentLine;
    /**
     * Read once in initViews; setSelectedIndex uses it to pick tab colours, so it must be set
     * before the first setSelectedIndex call.
     */
    private boolean isMaleDevice;
    /**
     * Pages in pager order; index 0, 1 and 2 must match the segment items handled in onClick.
     */
    List<MyModelsListView> mListViews;
    /**
     * Last selected tab, kept so onWindowFocusChanged can re-place the underline under it.
     */
    private int mSegmentIndex;
    /**
     * Farthest the underline can travel, equal to the bar width minus one item width; it stays 0
     * until updateSegmentLinePosition runs.
     */
    private int mMaxDistance;
    private ABFloatingView floatingView;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Starts from ModelConfig in initViews and can be changed through setIsPicking;
     * didSelectedWithModels checks it to choose between returning a result and starting playback.
     */
    private boolean isPicking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_models);
        this.stopMusicAndModel();
        // initData runs before initViews, and the broadcast receiver is registered only after all
        // views and lists exist.
        this.initData();
        this.initViews();
        this.addNotifications();
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        // Any value set through setIsPicking before this point is overwritten here.
        isPicking = ModelConfig.getInstance().isPickingModels;
        String my_models = getResources().getString(R.string.my_models);

        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.setTitle(my_models);
        // The left button closes the activity; the right button has no action.
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                finish();
            }
            @Override
            public void rightButtonClick(View v) {

            }
        };

        //获取导航栏高度
        int navHeight = navigationBar.getLayoutParams().height;

        floatingView = findViewById(R.id.floating_btn);
        //DeviceTypeTwo 设备显示浮动按钮
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            ConstraintLayout mainView = findViewById(R.id.main_view);
            floatingView.setVisibility(View.VISIBLE);
            // Only DeviceTypeTwo shows the floating button, limited to below the navigation bar
            // height plus 35 dp, with 15 dp as the second bound.
            floatingView.setMinTop(navHeight + Dimen.dpToPixel(35), Dimen.dpToPixel(15));
            floatingView.setParentLayout(mainView);
        }

        mListViews = new ArrayList<>();
        MyModelsListView listView1 = new MyModelsListView(this);
        MyModelsListView listView2 = new MyModelsListView(this);
        MyModelsListView listView3 = new MyModelsListView(this);
        // The order of types here sets the page order: Jindian, then Created, then Download.
        listView1.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
        listView2.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);
        listView3.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeDownload);

        // Each list reports taps back through didSelectedWithModels.
        listView1.selectionListener = this;
        listView2.selectionListener = this;
        listView3.selectionListener = this;
        mListViews.add(listView1);
        mListViews.add(listView2);
        mListViews.add(listView3);

        MyModelsActivity activity = this;
        mViewPager = findViewById(R.id.viewPager);
        MyModelsAdapter adapter = new MyModelsAdapter(mListViews);
        mViewPager.setAdapter(adapter);
        // Scrolling slides the underline smoothly, and a settled page recolours the tab text.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                activity.didPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                activity.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSegmentLine = findViewById(R.id.segment_line);
        mSegmentBar = findViewById(R.id.segment_bar);
        int count = mSegmentBar.getChildCount();
        // Every segment bar child is cast to LinearLayout, so the layout must contain only such
        // items, each with a TextView as its first child.
        for (int i = 0; i < count; i++) {
            LinearLayout item = (LinearLayout) mSegmentBar.getChildAt(i);
            item.setOnClickListener(this);
        }
        // Only the colours are set here; the underline is placed later, in onWindowFocusChanged,
        // once the views have widths.
        this.setSelectedIndex(0);


        if (isMaleDevice) {
            View mainView = this.findViewById(R.id.main_view);
            mainView.setBackgroundColor(this.getColor(R.color.male_back_color));

            mSegmentLine.setBackgroundColor(Color.WHITE);

            //male
            navigationBar.updateUIForMale2();

            View shadowLine = this.findViewById(R.id.shadow_line);
            shadowLine.setBackgroundColor(this.getColor(R.color.male_sperator_line_color));
        }
    }

    private void initData() {
        SystemModelsHelper helper = new SystemModelsHelper(this);
        helper.setupSystemModesl();
    }

    /**
     * First resets every tab to the normal colour, then highlights the one at index; index must be
     * below the bar's child count.
     */
    private void setSelectedIndex(int index) {
        int selectedColor = 0;
        int normalColor = 0;
        if (isMaleDevice) {
            selectedColor = this.getColor(R.color.white);
            normalColor = this.getColor(R.color.white6_color);
        }
        else {
            selectedColor = this.getColor(R.color.main_color);
            normalColor = this.getColor(R.color.main_title_color);
        }
        int count = mSegmentBar.getChildCount();
        for (int i = 0; i < count; i++) {
            TextView tv = this.getTextViewAtIndex(i);
            tv.setTextColor(normalColor);
        }
        TextView tv = this.getTextViewAtIndex(index);
        tv.setTextColor(selectedColor);

        mSegmentIndex = index;
    }

    private void updateSegmentLinePosition(int index) {
        int segmentBarWidth = mSegmentBar.getWidth();
        int segmentItemWidth = segmentBarWidth / mSegmentBar.getChildCount();
        int segmentLineWidth = mSegmentLine.getWidth();
        //最大移动的距离为segmentBar的宽度减去一个segment item的宽度。
        mMaxDistance = segmentBarWidth - segmentItemWidth;

        int left = (int)(segmentItemWidth * index + segmentItemWidth * 0.5);
        int leftMargin = (int) (left - segmentLineWidth * 0.5);

        ConstraintLayout.LayoutParams layoutParams =  (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        mSegmentLine.setLayoutParams(layoutParams);
    }

    private void didPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int segmentBarWidth = mSegmentBar.getWidth();
        int segmentCount = mSegmentBar.getChildCount();
        int segmentItemWidth = segmentBarWidth / segmentCount;

        //按滑动进度将指示线在最大移动距离内按比例移动
        int move1 = (int)(position * segmentBarWidth + positionOffset * segmentBarWidth);
        int move2 = (segmentCount - 1) * segmentBarWidth;
        float percent1 = move1 / (float)move2;
        float percent2 = mMaxDistance * percent1;
        float left = (float) (percent2 + segmentItemWidth * 0.5);
        int leftMargin = (int) (left - mSegmentLine.getWidth() * 0.5);
        ConstraintLayout.LayoutParams layoutParams =  (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        layoutParams.leftMargin = leftMargin;
        mSegmentLine.setLayoutParams(layoutParams);
    }

    /**
     * Maps the tapped item to a page; an unknown id falls back to index 0. setCurrentItem then
     * fires the pager listener, which moves the underline.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        int index = 0;
        switch (id) {
            case R.id.segment_item1: {
                index = 0;
            }
            break;
            case R.id.segment_item2: {
                index = 1;
            }
            break;
            case R.id.segment_item3: {
                index = 2;
            }
            break;
        }
        this.setSelectedIndex(index);
        mViewPager.setCurrentItem(index);
    }

    /**
     * Runs whenever focus is gained or lost, and re-measures the bar so mMaxDistance and the
     * underline position reflect current widths.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        this.updateSegmentLinePosition(mSegmentIndex);
    }

    /**
     * Assumes each segment item is a LinearLayout whose first child is its TextView label.
     */
    private TextView getTextViewAtIndex(int index) {
        LinearLayout item = (LinearLayout) mSegmentBar.getChildAt(index);
        return (TextView) item.getChildAt(0);
    }

    public void setIsPicking(boolean isPicking) {
        this.isPicking = isPicking;
    }

    /**
     * Listens on the app-local broadcast channel for "kModelStopPlayNotification" and passes the
     * "modelId" extra on to modelStopForModelId.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("kModelStopPlayNotification");
        MyModelsActivity weakSelf = this;
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                ALog.d("aa", "bb");
                String stopModelId = intent.getStringExtra("modelId");
                weakSelf.modelStopForModelId(stopModelId);
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * The null check covers the case where addNotifications never ran, such as onCreate failing
     * before it.
     */
    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Sends the stop to all three lists; a broadcast without "modelId" passes null through
     * unchanged.
     */
    protected void modelStopForModelId(String modelId) {

        for (MyModelsListView listView : mListViews) {
            listView.modelPlayerStopForModelId(modelId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.removeNotifications();
    }

    @Override
    public void didSelectedWithModels(List<ModelInfo> modelList, int index) {
        // Stored before either branch, so both the picking caller and the play screen can find the
        // chosen model by index in ModelConfig.
        ModelConfig.getInstance().currentModelInfos = modelList;
        if (isPicking) {
            // Reuses the starting intent as the result data and adds "index" to it before
            // finishing.
            Intent intent = this.getIntent();
            intent.putExtra("index", index);
            this.setResult(Activity.RESULT_OK, intent);
            this.finish();
        }
        else {
            this.showPlayNowActivity(index);
        }
    }

    /**
     * Both branches send the same autoplay extras; only the target activity differs by device
     * type.
     */
    private void showPlayNowActivity(int index) {
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            Intent intent = new Intent(this, PlayNowTwoActivity.class);
            intent.putExtra("autoPlayIndex", index);
            intent.putExtra("isAutoPlay", true);
            this.startActivity(intent);
        }
        else {
            Intent intent = new Intent(this, PlayNowActivity.class);
            intent.putExtra("autoPlayIndex", index);
            intent.putExtra("isAutoPlay", true);
            this.startActivity(intent);
        }
    }
}
