/*
 * Shows the user's pump modes as swipeable pages, with a segment bar whose indicator follows the
 * pager: three pages (sync, Jingdian, created) when isCaipingDevice is set, otherwise two
 * (Jingdian, created). Picking a mode does one of three things: hands its index back to the
 * caller, opens a play screen found by model id, or starts the play-now activity. A local
 * broadcast receiver is registered in onCreate and removed in onDestroy. It tells every page when
 * a mode stops playing, and reloads the created page when a wave has been made. When the
 * "play_now" extra is set, speech recognition starts on each resume and turns recognized words
 * into pump commands or into a mode looked up by name.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.Adapters.MyPumpModelsAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.ABFloatingView;
import com.ixvenia.rejoapplication.CustomViews.ListView.MyModelsListView;
import com.ixvenia.rejoapplication.CustomViews.ListView.MyPumpModelsListView;
import com.ixvenia.rejoapplication.DBHelper.ModelDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.SpeechItem;
import com.ixvenia.rejoapplication.Dialog.NameInputDialog;
import com.ixvenia.rejoapplication.Enums.RecognizeType;
import com.ixvenia.rejoapplication.Interfaces.TextOutputListener;
import com.ixvenia.rejoapplication.Manager.BluetoothControl;
import com.ixvenia.rejoapplication.Manager.SettingManager;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeListener;
import com.ixvenia.rejoapplication.Speech.SpeechRecognizeManager;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.SystemModelsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for segment taps, page selections, the name dialog's text and
 * speech results, so all of that work lands in the methods below.
 */
public class MyPumbModelsActivity extends RejoBaseActivity implements View.OnClickListener, MyModelsListView.ModelsListSelectionListener, TextOutputListener, SpeechRecognizeListener {
    public static final int kMODELS_REQUEST_CODE = 100;
    public static final int kMODELS_REQUEST_CODE2 = 101;
    /**
     * Request code matched in onActivityResult to pick up the mode made by CreateWaveActivity.
     */
    public static final int kCreate_Wave_Code = 102;

    private ViewPager mViewPager;
    private LinearLayout mSegmentBar;
    private View mSegmentLine;
    /**
     * Page currently selected; onWindowFocusChanged reads it back to place the indicator.
     */
    private int mSegmentIndex;
    /**
     * Distance the indicator travels from the first segment to the last. updateSegmentLinePosition
     * sets it and didPageScrolled reads it.
     */
    private int mMaxDistance;
    /**
     * True when the screen was opened to choose a mode. initViews copies it from ModelConfig, and
     * it decides whether a selection returns a result or plays.
     */
    private boolean isPicking;
    /**
     * Comes from the "play_now" intent extra. It turns on speech in onResume and sends picked
     * selections to the play screen by model id.
     */
    private boolean isShowPlayNow;
    private boolean isCaipingDevice;
    private boolean isMaleDevice;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver broadcastReceiver;
    private ABFloatingView floatingView;
    /**
     * Guard that lets only one play screen be launched; it is cleared again in onResume.
     */
    private boolean isShowModelActivity;
    CustomNavigationBar navigationBar;
    private ModelDBHelper dbHelper;
    /**
     * Out-value of getModelInfosWithName: the position of the match within the list it returns.
     */
    private int tempIndex;
    /**
     * Pages in pager order. Which index holds which source type depends on isCaipingDevice.
     */
    List<MyPumpModelsListView> mListViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device kind is decided before inflating, because the two layouts differ in how many
        // segments they have.
        isCaipingDevice = BluetoothControl.getInstance().isCaipingPumpDevice();
        if (isCaipingDevice) {
            setContentView(R.layout.activity_caiping_pump_models);
        } else {
            setContentView(R.layout.activity_my_pump_models);
        }
        // Runs before initViews, so the system modes are set up before the first page is given its
        // source type.
        initData();
        initViews();
        // isPicking is only filled in inside initViews, so this check has to come after it. When
        // just browsing, current music and mode playback is stopped.
        if (!isPicking) {
            stopMusicAndModel();
        }
        addNotifications();
        // Read after setup because it is used only later, in onResume and didSelectedWithModels.
        isShowPlayNow = getIntent().getBooleanExtra("play_now", false);
    }

    private void initData() {
        SystemModelsHelper helper = new SystemModelsHelper(this);
        helper.setupSystemModesl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the launch guard each time the activity comes back to the foreground, so a new
        // pick or voice command can open a play screen again.
        isShowModelActivity = false;
        if (isShowPlayNow) {
            setupSpeech();
        }
    }

    private void initViews() {
        isMaleDevice = SettingManager.IsMaleDevice();
        isPicking = ModelConfig.getInstance().isPickingModels;
        String title = getResources().getString(R.string.ren_wu_bao);
        int width = Dimen.dpToPixel(20);
        int height = Dimen.dpToPixel(20);
        navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setHiddenBarLine(true);
        navigationBar.setTitle(title);
        navigationBar.setRightImageResId(R.mipmap.micro_add_male, width, height, -1);
        // Captured by the anonymous listeners so they call back into this activity.
        MyPumbModelsActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.addModelBtnClicked();
            }
        };
        int barHeight = navigationBar.getLayoutParams().height;
        floatingView = findViewById(R.id.floating_btn);
        // The floating button is shown only on DeviceTypeTwo. Its first limit keeps it below the
        // navigation bar height plus 35dp.
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            ConstraintLayout constraintLayout = findViewById(R.id.main_view);
            floatingView.setVisibility(View.VISIBLE);
            floatingView.setMinTop(barHeight + Dimen.dpToPixel(35), Dimen.dpToPixel(15));
            floatingView.setParentLayout(constraintLayout);
        }
        mListViews = new ArrayList<>();
        // This page order must match the indices used in setSelectedIndex, onClick and the
        // create-wave broadcast branch.
        if (isCaipingDevice) {
            MyPumpModelsListView listViewForSync = new MyPumpModelsListView(MyPumbModelsActivity.this);
            MyPumpModelsListView listViewForJingdian = new MyPumpModelsListView(MyPumbModelsActivity.this);
            MyPumpModelsListView listViewForCreated = new MyPumpModelsListView(MyPumbModelsActivity.this);
            listViewForSync.selectionListener = this;
            listViewForJingdian.selectionListener = this;
            listViewForCreated.selectionListener = this;
            mListViews.add(listViewForSync);
            mListViews.add(listViewForJingdian);
            mListViews.add(listViewForCreated);
        } else {
            MyPumpModelsListView listViewForJingdian = new MyPumpModelsListView(MyPumbModelsActivity.this);
            MyPumpModelsListView listViewForCreated = new MyPumpModelsListView(MyPumbModelsActivity.this);
            listViewForJingdian.selectionListener = this;
            listViewForCreated.selectionListener = this;
            mListViews.add(listViewForJingdian);
            mListViews.add(listViewForCreated);
        }
        mViewPager = findViewById(R.id.viewPager);
        mViewPager.setAdapter(new MyPumpModelsAdapter(mListViews));
        // Scroll offsets move the indicator as the finger drags, and a settled page updates the
        // label colors and source type.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                weakSelf.didPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                weakSelf.setSelectedIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mSegmentLine = findViewById(R.id.segment_line);
        mSegmentBar = findViewById(R.id.segment_bar);
        int childCount = mSegmentBar.getChildCount();
        // Every child of the segment bar must be a LinearLayout; each one routes its taps to
        // onClick.
        for (int i = 0; i < childCount; ++i) {
            LinearLayout v = (LinearLayout) mSegmentBar.getChildAt(i);
            v.setOnClickListener(this);
        }
        // Picks the first page at start. The indicator is placed later, in onWindowFocusChanged,
        // because view widths are still 0 before layout.
        setSelectedIndex(0);
        if (isMaleDevice) {
            ConstraintLayout mainView = findViewById(R.id.main_view);
            navigationBar.updateUIForTransparent();
        }
    }

    /**
     * Resets every segment label to the normal color, highlights the one at index, then gives that
     * page its source type so it loads its list. Example: on a two-page device, index 1 sets
     * mListViews.get(1) to ModelSourceTypeCreated.
     */
    private void setSelectedIndex(int index) {
        int colorSelected = isMaleDevice ? getColor(R.color.white) : getColor(R.color.main_color);
        int colorNormal = isMaleDevice ? getColor(R.color.white6_color) : getColor(R.color.main_title_color);
        int childCount = mSegmentBar.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            TextView item = getTextViewAtIndex(i);
            item.setTextColor(colorNormal);
        }
        TextView v = getTextViewAtIndex(index);
        v.setTextColor(colorSelected);
        mSegmentIndex = index;
        // On three-page devices, any index other than 0 or 1 falls through to the created page.
        if (isCaipingDevice) {
            if (index == 0) {
                MyPumpModelsListView listViewForSync = mListViews.get(0);
                listViewForSync.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeSync);
            } else if (index == 1) {
                MyPumpModelsListView listViewForJingdian = mListViews.get(1);
                listViewForJingdian.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
            } else {
                MyPumpModelsListView listViewForCreated = mListViews.get(2);
                listViewForCreated.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);
            }
        } else {
            if (index == 0) {
                MyPumpModelsListView listViewForJingdian = mListViews.get(0);
                listViewForJingdian.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
            } else {
                MyPumpModelsListView listViewForCreated = mListViews.get(1);
                listViewForCreated.setModelsType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);
            }
        }
    }

    /**
     * Centers the indicator under segment index. Example: bar width 900 with 3 segments gives
     * w2=300 and mMaxDistance=600; with a 60px line, index 1 gives x = 300+150-30 = 420.
     */
    private void updateSegmentLinePosition(int index) {
        int w = mSegmentBar.getWidth();
        int size = mSegmentBar.getChildCount();
        int w2 = w / size;
        int w3 = mSegmentLine.getWidth();
        mMaxDistance = w - w2;
        ConstraintLayout.LayoutParams paramss = (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        int x = (int) (w2 * index + w2 * 0.5);
        x -= w3 * 0.5;
        paramss.leftMargin = x;
        mSegmentLine.setLayoutParams(paramss);
    }

    // Moves the segment indicator in step with the pager scroll offset.
    private void didPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The scroll position is turned into a fraction of the full span w*(size-1), then scaled
        // by mMaxDistance. Example: w=900, size=3, position 0 and offset 0.5 give 450/1800 = 0.25,
        // dis = 150, x = 150+150-30 = 270. This matches what updateSegmentLinePosition would give
        // halfway between pages.
        int w = mSegmentBar.getWidth();
        int size = mSegmentBar.getChildCount();
        // The int cast drops the fractional pixel before the division.
        float precent = (int) (position * w + w * positionOffset);
        precent = precent / (w * (size - 1));
        float dis = mMaxDistance * precent;
        float x = dis + w / size * 0.5f;
        x -= mSegmentLine.getWidth() * 0.5;
        ConstraintLayout.LayoutParams paramss = (ConstraintLayout.LayoutParams) mSegmentLine.getLayoutParams();
        paramss.leftMargin = (int) x;
        mSegmentLine.setLayoutParams(paramss);
    }

    @Override
    public void onClick(View v) {
        // Maps segment view ids to page indices. On two-page layouts, segment_item1 and
        // segment_item2 map to pages 0 and 1. An id that matches nothing falls back to page 0.
        int vId = v.getId();
        int newIndex = 0;
        if (isCaipingDevice) {
            if (vId == R.id.segment_item0) {
                newIndex = 0;
            } else if (vId == R.id.segment_item1) {
                newIndex = 1;
            } else if (vId == R.id.segment_item2) {
                newIndex = 2;
            }
        } else {
            if (vId == R.id.segment_item1) {
                newIndex = 0;
            } else if (vId == R.id.segment_item2) {
                newIndex = 1;
            }
        }
        setSelectedIndex(newIndex);
        mViewPager.setCurrentItem(newIndex);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateSegmentLinePosition(mSegmentIndex);
    }

    /**
     * Each segment is expected to hold its label TextView as its first child.
     */
    private TextView getTextViewAtIndex(int index) {
        LinearLayout v = (LinearLayout) mSegmentBar.getChildAt(index);
        TextView item = (TextView) v.getChildAt(0);
        return item;
    }


    /**
     * Sets the picking flag directly; initViews also assigns it from ModelConfig.
     */
    public void setIsPicking(boolean picking) {
        isPicking = picking;
    }

    /**
     * One receiver handles both actions, and onReceive tells them apart by action string.
     */
    private void addNotifications() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter("kModelStopPlayNotification");
        intentFilter.addAction("kCreateWaveDoneNotification");
        MyPumbModelsActivity weakSelf = this;
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("kModelStopPlayNotification")) {
                    ALog.d("aa", "bb");
                    // The stop notification carries the id of the mode that stopped. Every page is
                    // told, and each page decides whether it holds that id.
                    String modelId = intent.getStringExtra("modelId");
                    weakSelf.modelStopForModelId(modelId);
                } else if (intent.getAction().equals("kCreateWaveDoneNotification")) {
                    // Uses the device type recorded in onCreate, so the index matches the page
                    // list built in initViews.
                    if (isCaipingDevice) {
                        MyPumpModelsListView listViewForCreated = mListViews.get(2);
                        listViewForCreated.updateList();
                    } else {
                        MyPumpModelsListView listViewForCreated = mListViews.get(1);
                        listViewForCreated.updateList();
                    }
                    // Refreshes the recognizer's mode group so that a newly created mode is part
                    // of what it matches.
                    SpeechRecognizeManager.getInstance().updateGroupItems(RecognizeType.RecognizeTypeModel.getCode());
                }
            }
        };
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * The null check skips unregistering if addNotifications never ran.
     */
    private void removeNotifications() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Forwards the stopped id to every page in mListViews.
     */
    protected void modelStopForModelId(String modelId) {
        for (MyPumpModelsListView listView : mListViews) {
            listView.modelPlayerStopForModelId(modelId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the receiver, which holds this activity, is not called after destroy.
        removeNotifications();
    }

    @Override
    public void didSelectedWithModels(List<ModelInfo> modelInfos, int index) {
        ModelConfig.getInstance().currentModelInfos = modelInfos;
        if (isPicking) {
            if (isShowPlayNow) {
                ModelConfig.getInstance().currentModelInfos = modelInfos;
                if (modelInfos != null) {
                    // index is a position within modelInfos, the list of the page that was tapped.
                    ModelInfo info = modelInfos.get(index);
                    showPlaynowActivityByModelId(info.modelId);
                }
            } else {
                // Reuses the launching intent so the caller gets its own extras back along with
                // "index".
                Intent intent = getIntent();
                intent.putExtra("index", index);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            showPlayNowActivity(index);
        }
    }

    /**
     * Passes only the index. The play screen relies on ModelConfig.currentModelInfos having been
     * set in didSelectedWithModels.
     */
    private void showPlayNowActivity(int autoPlayIndex) {
        if (SettingManager.getInstance().deviceType == RejoEnum.DeviceType.DeviceTypeTwo) {
            Intent intent = new Intent(this, PlayNowTwoActivity.class);
            intent.putExtra("autoPlayIndex", autoPlayIndex);
            intent.putExtra("isAutoPlay", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, PlayNowActivity.class);
            intent.putExtra("autoPlayIndex", autoPlayIndex);
            intent.putExtra("isAutoPlay", true);
            startActivity(intent);
        }
    }

    /**
     * The entered name comes back through didOutputText, since this activity is the dialog's text
     * listener.
     */
    private void addModelBtnClicked() {
        NameInputDialog dialog = new NameInputDialog();
        dialog.showDialog(this);
        dialog.textOutputListener = this;
    }

    @Override
    public void didOutputText(String modelName) {
        Intent intent;
        intent = new Intent(this, CreateWaveActivity.class);
        intent.putExtra("model_name", modelName);
        startActivityForResult(intent, kCreate_Wave_Code);
        SpeechRecognizeManager.getInstance().endSpeech();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success, the new ModelInfo under "model_info" is forwarded to a play screen chosen by
        // isPumpDevice.
        if (kCreate_Wave_Code == requestCode && resultCode == Activity.RESULT_OK) {
            ModelInfo modelInfo = (ModelInfo) data.getSerializableExtra("model_info");
            Intent intent;
            if (BluetoothControl.getInstance().isPumpDevice()) {
                intent = new Intent(this, PumpPlaynowActivity.class);
            } else {
                intent = new Intent(this, PumpPlaynowActivity2.class);
            }
            intent.putExtra("create_model_info", modelInfo);
            startActivity(intent);
        }
    }

    private void setupSpeech() {
        // The listener is set before starting, so recognized results arrive in this activity.
        SpeechRecognizeManager.getInstance().listener = this;
        SpeechRecognizeManager.getInstance().startSpeech();
    }

    @Override
    public void didRecognizeResultString(String str) {

    }

    @Override
    public void updateVolumn(int volumu) {
        ALog.d("volume", "volume:" + volumu);
    }

    @Override
    public void didRecognizeSpeechItem(SpeechItem speechItem) {
        ALog.d("speech", "word:" + speechItem.word);
        if (speechItem != null) {
            // The recognized type picks the action: on and off send fixed pump values, and a mode
            // word opens that mode's play screen by name.
            if (speechItem.type == RecognizeType.RecognizeTypeOn.getCode()) {
                BluetoothControl.getInstance().sendPumpAndIntenstiy(1, 100);
            } else if (speechItem.type == RecognizeType.RecognizeTypeOff.getCode()) {
                BluetoothControl.getInstance().sendPumpAndIntenstiy(0, 0);
            } else if (speechItem.type == RecognizeType.RecognizeTypeModel.getCode()) {
                showPlaynowActivity(speechItem.word);
            }
        }
    }

    /**
     * Searches the sync, Jingdian and created source types in that order, matching the exact name.
     * The first match wins: its position goes into tempIndex and its whole list is returned. It
     * returns null when no list has the name. Example: a name found at position 2 of the created
     * list sets tempIndex to 2 and returns the created list.
     */
    private List<ModelInfo> getModelInfosWithName(String modelName) {
        String modelTableName = SystemModelsHelper.getModelTable_Name();
        ModelDBHelper modelDBHelper = new ModelDBHelper(this, modelTableName);
        List<ModelInfo> modelInfos = modelDBHelper.searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeSync);
        int index = -1;
        for (int i = 0; i < modelInfos.size(); ++i) {
            ModelInfo info = modelInfos.get(i);
            if (info.name.equals(modelName)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            tempIndex = index;
            return modelInfos;
        }
        modelInfos = modelDBHelper.searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeJindian);
        index = -1;
        for (int i = 0; i < modelInfos.size(); ++i) {
            ModelInfo info = modelInfos.get(i);
            if (info.name.equals(modelName)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            tempIndex = index;
            return modelInfos;
        }
        modelInfos = modelDBHelper.searchItemsByType(RejoEnum.ModelSourceType.ModelSourceTypeCreated);
        index = -1;
        for (int i = 0; i < modelInfos.size(); ++i) {
            ModelInfo info = modelInfos.get(i);
            if (info.name.equals(modelName)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            tempIndex = index;
            return modelInfos;
        }
        return null;
    }

    private void showPlaynowActivity(String modelName) {
        // A null list means no match, and only a non-null list means tempIndex was set on this
        // call.
        List<ModelInfo> modelInfos = getModelInfosWithName(modelName);
        if (modelInfos == null) {
            return;
        }
        int autoPlayIndex = tempIndex;
        if (autoPlayIndex == -1) {
            return;
        }
        // If a play screen was already launched since the last resume, repeated voice matches are
        // ignored.
        if (isShowModelActivity) {
            return;
        }
        isShowModelActivity = true;
        // The play screen reads the list from ModelConfig and starts at autoPlayIndex within it.
        ModelConfig.getInstance().currentModelInfos = modelInfos;
        Intent intent;
        if (BluetoothControl.getInstance().isPumpDevice()) {
            intent = new Intent(this, PumpPlaynowActivity.class);
        } else {
            intent = new Intent(this, PumpPlaynowActivity2.class);
        }
        intent.putExtra("isAutoPlay", true);
        intent.putExtra("autoPlayIndex", autoPlayIndex);
        startActivity(intent);
    }

    /**
     * Finds modelId in the list that didSelectedWithModels has just stored, and uses its position
     * as the auto-play index.
     */
    private void showPlaynowActivityByModelId(String modelId) {
        List<ModelInfo> modelInfos = ModelConfig.getInstance().currentModelInfos;
        int autoPlayIndex = -1;
        for (int i = 0; i < modelInfos.size(); ++i) {
            ModelInfo info = modelInfos.get(i);
            if (info.modelId.equals(modelId)) {
                autoPlayIndex = i;
                break;
            }
        }
        if (autoPlayIndex == -1) {
            return;
        }
        if (isShowModelActivity) {
            return;
        }
        isShowModelActivity = true;
        ModelConfig.getInstance().currentModelInfos = modelInfos;
        Intent intent;
        if (BluetoothControl.getInstance().isPumpDevice()) {
            intent = new Intent(this, PumpPlaynowActivity.class);
        } else {
            intent = new Intent(this, PumpPlaynowActivity2.class);
        }
        intent.putExtra("isAutoPlay", true);
        intent.putExtra("autoPlayIndex", autoPlayIndex);
        startActivity(intent);
    }

    /**
     * Creates the helper on the first call and reuses it after that.
     */
    private ModelDBHelper getDbHelper() {
        if (dbHelper == null) {
            String modelTableName = SystemModelsHelper.getModelTable_Name();
            dbHelper = new ModelDBHelper(this, modelTableName);
        }
        return dbHelper;
    }
}
