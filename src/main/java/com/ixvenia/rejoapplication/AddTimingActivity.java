/*
 * Lets the user create a new alarm or edit an existing one, then save or delete it. It starts from
 * an AlramInfo passed in the "alramInfo" extra, or a new one, and a non-empty alramId means edit
 * mode. Taps on the list rows and menu open picker activities for a model, a sound recording,
 * weekdays and a name. Each result is written into the working AlramInfo and pushed to the
 * adapter. Save writes the alarm to the database and RejoAlramManager. Save and delete both finish
 * with RESULT_OK and an "action" code: 0 for a new alarm, 1 for an update, 2 for a delete.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.AddTimingAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.DataModels.CommonCellItem;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.Dialog.RejoDialogActivity;
import com.ixvenia.rejoapplication.Dialog.RejoDialogConfig;
import com.ixvenia.rejoapplication.Dialog.RejoDialogReceiver;
import com.ixvenia.rejoapplication.Manager.RejoAlramManager;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.FileUtil;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.RejoEnum;
import com.ixvenia.rejoapplication.Tools.TimeUtil;
import com.ixvenia.rejoapplication.Tools.WeekHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AddTimingActivity extends RejoBaseActivity implements AddTimingAdapter.AddTimingListener {

    private RecyclerView recyclerView;
    private AddTimingAdapter mAdapter;
    /**
     * Working alarm that every picker result mutates and okButtonClick persists; an empty alramId
     * means it has never been saved.
     */
    private AlramInfo tempAlramInfo;

    static final int kAlram_Request_code = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initViews, because initViews reads tempAlramInfo.localTime and
        // alramId and would hit a null tempAlramInfo otherwise.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_timing);

        initData();
        initViews();
    }

    private void initViews() {
        CustomNavigationBar barView = findViewById(R.id.navi_bar);
        barView.setTitle(this.getResources().getString(R.string.Add_alram));
        barView.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        barView.setRightItemText(this.getResources().getText(R.string.save).toString());
        AddTimingActivity weakSelf = this;
        barView.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View v) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View v) {
                okButtonClick();
            }
        };

        List<CommonCellItem> dataList = this.getList();
        recyclerView = this.findViewById(R.id.recycle_view);
        mAdapter = new AddTimingAdapter(this);
        mAdapter.setTimingListener(this);
        // Seeds the adapter's time from the stored alarm; okButtonClick reads the edited value
        // back through getTime, so the time lives in the adapter until save.
        mAdapter.setTime(tempAlramInfo.localTime);

        mAdapter.updateList(dataList);
        recyclerView.setAdapter(mAdapter);

        // The delete footer is added only in edit mode, since a new alarm has no database row or
        // scheduled alarm to remove.
        if (!StringUtils.isEmpty(tempAlramInfo.alramId)) {
            // delete button
            View deleteBtnView = View.inflate(this, R.layout.view_menu_footer, null);
            TextView bottomImageView = deleteBtnView.findViewById(R.id.footer_ok_btn);
            bottomImageView.setText(R.string.Delete_alram);

            // Footer is sized to the full screen width and 84 dp tall.
            deleteBtnView.setLayoutParams(new RecyclerView.LayoutParams(Dimen.screenWidth(), Dimen.dpToPixel(84)));
            mAdapter.addFooterView(deleteBtnView);

            bottomImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteBtnClick();
                }
            });
        }
    }

    private void initData() {
        // getSerializableExtra returns null when the screen is opened to add an alarm, which
        // selects a fresh AlramInfo; otherwise copyOne's result is edited rather than the extra
        // itself.
        AlramInfo tempAlramInfo1 = (AlramInfo) this.getIntent().getSerializableExtra("alramInfo");
        if (tempAlramInfo1 == null) {
            this.tempAlramInfo = new AlramInfo();
        }
        else {
            this.tempAlramInfo = tempAlramInfo1.copyOne();
        }
    }

    /**
     * Builds three rows in a fixed order; cellClickAtIndex relies on row 1 being the weekday cycle
     * and row 2 the name. In edit mode the rows show the stored file display name, weekday string
     * and name. For a new alarm they show placeholders, and the name row shows its own label as
     * content.
     */
    private List<CommonCellItem> getList() {
        List<CommonCellItem> dataList = new ArrayList<>();
        if (!StringUtils.isEmpty(tempAlramInfo.alramId)) {
            CommonCellItem item1 = new CommonCellItem();
            item1.title = getResources().getString(R.string.Model);
            item1.content = tempAlramInfo.fileDisplayName;
            dataList.add(item1);

            String weekString = WeekHelper.getWeekString(this, tempAlramInfo.weekDays);

            CommonCellItem item2 = new CommonCellItem();
            item2.title = getResources().getString(R.string.Circle);
            item2.content = weekString;
            dataList.add(item2);

            CommonCellItem item3 = new CommonCellItem();
            item3.title = getResources().getString(R.string.Alarm_name);
            item3.content = tempAlramInfo.name;
            dataList.add(item3);
        }
        else {
            CommonCellItem item1 = new CommonCellItem();
            item1.title = getResources().getString(R.string.Alram_type);
            item1.content = getResources().getString(R.string.None);
            dataList.add(item1);

            CommonCellItem item2 = new CommonCellItem();
            item2.title = getResources().getString(R.string.Circle);
            item2.content = getResources().getString(R.string.Never);
            dataList.add(item2);

            CommonCellItem item3 = new CommonCellItem();
            item3.title = getResources().getString(R.string.Alarm_name);
            item3.content = getResources().getString(R.string.Alarm_name);
            dataList.add(item3);
        }

        return dataList;
    }

    /**
     * Maps each stored weekday entry, parsed as an integer, to the label at that position in
     * WeekHelper.weekDays. For example, entries "0" and "3" give the labels at positions 0 and 3.
     * Each entry must be a numeric string within that list's range, or parseInt or get throws. A
     * null weekDays gives an empty list.
     */
    private List<String> selectedWeekdays() {
        List<String> weekDays = WeekHelper.weekDays(this);

        List<String> selectedArray = new ArrayList<>();
        if (tempAlramInfo.weekDays == null) {
            return selectedArray;
        }
        for (int i = 0; i < tempAlramInfo.weekDays.size(); i++) {
            String dayNumber = tempAlramInfo.weekDays.get(i);
            selectedArray.add(weekDays.get(Integer.parseInt(dayNumber)));
        }

        return selectedArray;
    }

    @Override
    public void menuIndexClick(int index) {
        // Index 0 picks a saved model. The shared ModelConfig flag is set before launching, so it
        // is already in place when MyModelsActivity starts. Index 1 records a sound, and other
        // indexes are ignored.
        if (index == 0) {
            ModelConfig.getInstance().isPickingModels = true;
            Intent intent = new Intent(this, MyModelsActivity.class);
            this.startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
        }
        else if (index == 1) {
            Intent intent = new Intent(this, AudioPickerActivity.class);
            this.startActivityForResult(intent, AudioPickerActivity.kAudio_Picker_Result_Code);
        }
    }

    @Override
    public void cellClickAtIndex(int index) {
        // Row 0 has no action here, because the model or sound is chosen through menuIndexClick.
        // Row 1 opens a multi-choice list of all weekday labels with the current ones preselected.
        if (index == 1) {
            List<String> weekDays = WeekHelper.weekDays(this);
            String[] items = weekDays.toArray(new String[weekDays.size()]);

            List<String> selectedArray = selectedWeekdays();
            String[] selectedItems = selectedArray.toArray(new String[selectedArray.size()]);

            Intent intent = new Intent(this, MultiSelectionActivity.class);
            intent.putExtra("items", items);
            intent.putExtra("selectedItems", selectedItems);
            intent.putExtra("title", this.getResources().getString(R.string.Circle));
            intent.putExtra("isMultiChoose", true);
            this.startActivityForResult(intent, MultiSelectionActivity.kItems_REQUEST_CODE);
        }
        else if (index == 2) {
            String tempName = tempAlramInfo.name;
            // A null name is replaced with an empty string so the input screen always receives a
            // string extra.
            if (tempName == null) {
                tempName = "";
            }
            String title = this.getResources().getString(R.string.Alarm_name);

            Intent intent = new Intent(this, NameInputActivity.class);
            intent.putExtra("name", tempName);
            intent.putExtra("title", title);
            this.startActivityForResult(intent, NameInputActivity.kName_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch matches the request code used when launching, and acts only on RESULT_OK; a
        // cancelled picker leaves tempAlramInfo and the adapter unchanged.
        super.onActivityResult(requestCode, resultCode, data);

        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned index points into the shared ModelConfig.currentModelInfos list and
                // defaults to 0 when the extra is absent, so that list must still be populated
                // here.
                int selectIndex = data.getIntExtra("index", 0);
                ModelConfig config = ModelConfig.getInstance();
                ModelInfo info = config.currentModelInfos.get(selectIndex);
                didGetModelInfo(info);
            }
        }
        else if (MultiSelectionActivity.kItems_REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String[] selectItems = data.getStringArrayExtra("selectedItems");
                // Arrays.asList gives a fixed-size list backed by the returned array, which
                // becomes the alarm's weekDays as is.
                List<String> list = Arrays.asList(selectItems);

                tempAlramInfo.weekDays = list;
                mAdapter.setWeekDays(list);
            }
        }
        else if (NameInputActivity.kName_REQUEST_CODE == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String name = data.getStringExtra("name");
                tempAlramInfo.name = name;
                mAdapter.setName(name);
            }
        }
        else if (AudioPickerActivity.kAudio_Picker_Result_Code == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                String path = data.getStringExtra("path");
                float duration = data.getFloatExtra("recordTime", 0);

                // Keeps the text after the last '/'. For example, "/data/rec/a.m4a" gives "a.m4a";
                // a path with no '/' gives lastIndexOf -1, so the whole path is kept.
                String fileName = path.substring(path.lastIndexOf("/") + 1);
                // The float duration is truncated to whole seconds before formatting and storing;
                // for example, 12.7 becomes 12 in both the display name and the duration field.
                String namePlay =  String.format("Sound %s", TimeUtil.timeStringByDuration((int)duration));
                tempAlramInfo.alramType = RejoEnum.AlramType.AlramTypeSound;
                tempAlramInfo.fileName = fileName;
                tempAlramInfo.fileDisplayName = namePlay;
                tempAlramInfo.duration = (int)duration;
                tempAlramInfo.filePath = path;

                mAdapter.setSoundName(namePlay);
            }
        }
    }

    /**
     * Switches the alarm to model type and overwrites every file field, so a previously chosen
     * sound is fully replaced. The full path is resolved by FileUtil from the model's fileName.
     */
    private void didGetModelInfo(ModelInfo model) {
        mAdapter.setModelInfo(model);

        String filePath = FileUtil.getFilePath(this, model.fileName);
        tempAlramInfo.alramType = RejoEnum.AlramType.AlramTypeModel;
        tempAlramInfo.fileDisplayName = model.name;
        tempAlramInfo.fileName = model.fileName;
        tempAlramInfo.duration = model.duration;
        tempAlramInfo.filePath = filePath;
    }

    private void okButtonClick() {
        // The name is checked before the type, so with neither set only the name toast appears;
        // either failure returns without touching the database.
        if (StringUtils.isEmpty(this.tempAlramInfo.name)) {
            Toast.makeText(this, R.string.Please_set_alram_name, Toast.LENGTH_LONG).show();
            return;
        }
        if (this.tempAlramInfo.alramType == RejoEnum.AlramType.AlramTypeNone) {
            Toast.makeText(this, R.string.Please_choose_alram_type, Toast.LENGTH_LONG).show();
            return;
        }

        int action = 0;
        if (!StringUtils.isEmpty(this.tempAlramInfo.alramId)) {
            this.tempAlramInfo.localTime = mAdapter.getTime();
            AlramInfo alramInfo = this.tempAlramInfo;

            AlramDBHelper dbHelper = new AlramDBHelper(this, "alram_table.db");
            dbHelper.updateAlram(alramInfo);

            // 本地闹钟
            RejoAlramManager manager = RejoAlramManager.getInstance();
            // The alarm is cancelled before being re-added, so the scheduled alarm matches the
            // updated time and weekdays instead of running alongside the old one.
            manager.cancelAlram(alramInfo);
            manager.addAlram(alramInfo);

            action = 1;
        }
        else {
            // New ids are the current epoch time in milliseconds as a decimal string; for example,
            // 1700000000000 ms gives "1700000000000".
            this.tempAlramInfo.alramId = "" + new Date().getTime();
            this.tempAlramInfo.localTime = mAdapter.getTime();
            // Every newly created alarm starts with noticeWhenMissed set to 1; updates keep
            // whatever value the alarm already had.
            this.tempAlramInfo.noticeWhenMissed = 1;
            AlramInfo alramInfo = this.tempAlramInfo;

            AlramDBHelper dbHelper = new AlramDBHelper(this, "alram_table.db");
            dbHelper.insert(alramInfo);

            // 本地闹钟
            RejoAlramManager.getInstance().addAlram(alramInfo);

            action = 0;
        }

        // Reuses the launching intent as the result, carrying the saved alarm and the action code
        // (0 new, 1 update).
        Intent intent = this.getIntent();
        intent.putExtra("alramInfo", this.tempAlramInfo);
        intent.putExtra("action", action);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }

    /**
     * Shows a confirmation dialog as a separate activity and registers a listener under the
     * "kHandleControlRequestTag" tag on the RejoDialogReceiver singleton. The listener deletes
     * only when the action is "dialog_confirm"; "dialog_cancel" and any other action do nothing.
     */
    private void deleteBtnClick() {
        String tip = getResources().getString(R.string.Are_you_sure_to_delete_this_alram);
        RejoDialogConfig config = new RejoDialogConfig();
        config.tag = "kHandleControlRequestTag";
        config.extra = "";
        config.message = tip;
        config.cancelTitle = getResources().getString(R.string.cancel);
        config.confirmTitle = getResources().getString(R.string.ok);

        Intent intent = new Intent(this, RejoDialogActivity.class);
        intent.putExtra("dialog_config", config);
        startActivity(intent);

        RejoDialogReceiver.getInstance().addInterface(new RejoDialogReceiver.RejoDialogListener() {
            @Override
            public void didTriggerAction(String action) {
                String tag = "kHandleControlRequestTag";
                if (!"kHandleControlRequestTag".equals(tag)) {
                    return;
                }

                if (action.equals("dialog_cancel")) {
                    return;
                }
                if (action.equals("dialog_confirm")) {
                    sureToDelete();
                }
            }

        }, "kHandleControlRequestTag");
    }

    /**
     * The scheduled alarm is cancelled before the database row is deleted. The result carries only
     * the alramId and action 2, not the full AlramInfo.
     */
    private void sureToDelete() {
        // 本地闹钟
        RejoAlramManager.getInstance().cancelAlram(tempAlramInfo);

        AlramDBHelper dbHelper = new AlramDBHelper(this, "alram_table.db");
        dbHelper.deleteAlram(tempAlramInfo.alramId);

        Intent intent = this.getIntent();
        intent.putExtra("alramId", tempAlramInfo.alramId);
        intent.putExtra("action", 2);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }
}
