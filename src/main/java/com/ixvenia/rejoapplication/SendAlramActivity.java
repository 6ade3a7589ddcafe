/*
 * Builds or edits one alarm. The incoming alarm is copied into tempAlramInfo, or a blank one is
 * made, and its settings are shown as a list; the copy is updated as the template, sound,
 * repeat-day and name screens return. OK requires a name and a type, stamps an id from the current
 * time, reads the time from the adapter and returns the alarm with action 0. For an existing
 * alarm, a confirmed delete cancels its schedule, removes it from the local database and returns
 * its id with action 2. Leaving through the left bar button sets no result.
 */
package com.ixvenia.rejoapplication;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.TimeZone;

/**
 * Receives menu and cell taps from its AddTimingAdapter.
 */
public class SendAlramActivity extends RejoBaseActivity implements AddTimingAdapter.AddTimingListener {

    static final int kAlram_Request_code = 500;
    private AddTimingAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Working copy of the alarm. Every child-screen result writes into it, and okButtonClick
     * returns it.
     */
    private AlramInfo tempAlramInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_timing);
        // initData must run first, because initViews reads the time and id of tempAlramInfo.
        initData();
        initViews();
    }

    private void initViews() {
        CustomNavigationBar bar = findViewById(R.id.navi_bar);
        bar.setTitle(getResources().getString(R.string.Send_Alram));
        bar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        bar.setRightItemText(getResources().getText(R.string.ok).toString());
        final SendAlramActivity weakSelf = this;
        bar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View leftButton) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View rightButton) {
                weakSelf.okButtonClick();
            }
        };
        String currentTimeZone = getCurrentTimeZone();
        // Shows the device's default time zone short name in brackets after the My_timezone label.
        String timezoneString = getString(R.string.My_timezone) + "(" + currentTimeZone + ")";
        List<CommonCellItem> mList = getList();
        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new AddTimingAdapter(this);
        mAdapter.setTimingListener(this);
        mAdapter.setTime(tempAlramInfo.localTime);
        mAdapter.updateList(mList);
        mAdapter.updateTimeZone(timezoneString);
        recyclerView.setAdapter(mAdapter);
        // A non-null alramId marks an existing alarm; only that case gets the delete footer.
        if (tempAlramInfo.alramId != null) {
            // add delete button
            View footerView = View.inflate(this, R.layout.view_menu_footer, null);
            TextView okButton = footerView.findViewById(R.id.footer_ok_btn);
            okButton.setText(R.string.Delete_alram);
            // The footer spans the screen width and is 84 dp tall, converted to pixels.
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(Dimen.screenWidth(), Dimen.dpToPixel(84.0F));
            footerView.setLayoutParams(layoutParams);
            mAdapter.addFooterView(footerView);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteBtnClick();
                }
            });
        }
    }

    private void initData() {
        AlramInfo alramInfo = (AlramInfo) getIntent().getSerializableExtra("alramInfo");
        // A missing alramInfo extra means a new alarm. An existing one is copied through copyOne,
        // so edits go to the copy until OK returns it.
        if (alramInfo == null) {
            this.tempAlramInfo = new AlramInfo();
        }else {
            this.tempAlramInfo = alramInfo.copyOne();
        }
    }

    /**
     * Builds three rows in a fixed order: model or type, repeat cycle, then name. This order
     * matches indexes 1 and 2 in cellClickAtIndex. An existing alarm shows its own values; a new
     * one shows placeholders, with the name label repeated as the name content.
     */
    private List<CommonCellItem> getList() {
        List<CommonCellItem> mList = new ArrayList<>();
        if (tempAlramInfo.alramId != null) {
            CommonCellItem model = new CommonCellItem();
            model.title = getResources().getString(R.string.Model);
            model.content = tempAlramInfo.fileDisplayName;
            mList.add(model);
            String weekString = WeekHelper.getWeekString(this, tempAlramInfo.weekDays);
            CommonCellItem circle = new CommonCellItem();
            circle.title = getResources().getString(R.string.Circle);
            circle.content = weekString;
            mList.add(circle);
            CommonCellItem alramName = new CommonCellItem();
            alramName.title = getResources().getString(R.string.Alarm_name);
            alramName.content = tempAlramInfo.name;
            mList.add(alramName);
        }else {
            CommonCellItem alramType = new CommonCellItem();
            alramType.title = getResources().getString(R.string.Alram_type);
            alramType.content = getResources().getString(R.string.None);
            mList.add(alramType);
            CommonCellItem circle = new CommonCellItem();
            circle.title = getResources().getString(R.string.Circle);
            circle.content = getResources().getString(R.string.Never);
            mList.add(circle);
            CommonCellItem alramName = new CommonCellItem();
            alramName.title = getResources().getString(R.string.Alarm_name);
            alramName.content = getResources().getString(R.string.Alarm_name);
            mList.add(alramName);
        }
        return mList;
    }

    /**
     * Maps stored weekDays, each a decimal index string, to localized day names. For example, 0
     * and 2 give the first and third entries of WeekHelper.weekDays. A null list gives an empty
     * result, and every entry must parse as an index within that list.
     */
    private List<String> selectedWeekdays() {
        List<String> weekStrings = WeekHelper.weekDays(this);
        List<String> result = new ArrayList<>();
        if (tempAlramInfo.weekDays == null) {
            return result;
        }
        for (int j=0;j<tempAlramInfo.weekDays.size();j++) {
            int index = Integer.parseInt(tempAlramInfo.weekDays.get(j));
                String day = weekStrings.get(index);
                result.add(day);
        }
        return result;
    }

    @Override
    public void menuIndexClick(int index) {
        // Index 0 opens the template picker after setting the shared picking flag, and index 1
        // opens the audio picker; other indexes do nothing. Results come back in onActivityResult.
        if (index == 0) {
            // 选择模板
            ModelConfig.getInstance().isPickingModels = true;
            Intent intent = new Intent(this, MyModelsActivity.class);
            startActivityForResult(intent, MyModelsActivity.kMODELS_REQUEST_CODE);
        }else if (index == 1) {
            // sound
            Intent intent = new Intent(this, AudioPickerActivity.class);
            startActivityForResult(intent, AudioPickerActivity.kAudio_Picker_Result_Code);
        }
    }

    @Override
    public void cellClickAtIndex(int index) {
        // Row 1 opens a multi-choice list of all day names with the current days preselected. Row
        // 2 opens name input filled with the current name, or an empty string. Row 0 does nothing
        // here.
        if (index == 1) {
            // 响铃周期
            List<String> items = WeekHelper.weekDays(this);
            String[] itemArray = items.toArray(new String[items.size()]);
            List<String> selectedItems = selectedWeekdays();
            String[] selectedItemArray = selectedItems.toArray(new String[selectedItems.size()]);
            String title = getResources().getString(R.string.Circle);
            Intent intent = new Intent(this, MultiSelectionActivity.class);
            intent.putExtra("items", itemArray);
            intent.putExtra("selectedItems", selectedItemArray);
            intent.putExtra("title", title);
            intent.putExtra("isMultiChoose", true);
            startActivityForResult(intent, MultiSelectionActivity.kItems_REQUEST_CODE);
        }else if (index == 2) {
            // 闹钟名称
            String name = tempAlramInfo.name;
            if (name == null) {name = "";}
            String title = getResources().getString(R.string.Alarm_name);
            Intent intent = new Intent(this, NameInputActivity.class);
            intent.putExtra("name", name);
            intent.putExtra("title", title);
            startActivityForResult(intent, NameInputActivity.kName_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch acts only on RESULT_OK and writes into tempAlramInfo and the adapter; a
        // cancelled child screen leaves both unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                // The index points into ModelConfig's current model list and defaults to 0 if the
                // extra is absent.
                int index = data.getIntExtra("index", 0);
                ModelInfo modelInfo = ModelConfig.getInstance().currentModelInfos.get(index);
                didGetModelInfo(modelInfo);
            }
        }else if (MultiSelectionActivity.kItems_REQUEST_CODE == requestCode) {
            // choose week
            // 周期
            if (resultCode == RESULT_OK) {
                String[] items = data.getStringArrayExtra("selectedItems");
                // Arrays.asList gives a fixed-size list backed by the returned array, stored here
                // as the alarm's weekDays.
                List<String> list = Arrays.asList(items);
                tempAlramInfo.weekDays = list;
                mAdapter.setWeekDays(list);
            }
        }else if (NameInputActivity.kName_REQUEST_CODE == requestCode) {
            // 闹钟名称
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("name");
                tempAlramInfo.name = name;
                mAdapter.setName(name);
            }
        }else if (AudioPickerActivity.kAudio_Picker_Result_Code == requestCode) {
            if (resultCode == RESULT_OK) {
                String path = data.getStringExtra("path");
                float recordTime = data.getFloatExtra("recordTime", 0);
                // The file name is the text after the last slash, e.g. /a/b/rec.m4a gives rec.m4a.
                // With no slash, lastIndexOf returns -1 and the whole path is kept.
                int index = path.lastIndexOf("/");
                String fileName = path.substring(index + 1);
                // The int cast truncates the recording time, e.g. 12.9 becomes 12, for both the
                // display text and the stored duration.
                String soundName = String.format("Sound %s", TimeUtil.timeStringByDuration((int) recordTime));
                tempAlramInfo.alramType = RejoEnum.AlramType.AlramTypeSound;
                tempAlramInfo.fileName = fileName;
                tempAlramInfo.fileDisplayName = soundName;
                tempAlramInfo.duration = (int)recordTime;
                tempAlramInfo.filePath = path;
                mAdapter.setSoundName(soundName);
            }
        }
    }

    /**
     * Switches the alarm to a template. The file path is resolved from the template's file name
     * through FileUtil; the duration and display name come from the model.
     */
    private void didGetModelInfo(ModelInfo model) {
        mAdapter.setModelInfo(model);
        String path = FileUtil.getFilePath(this, model.fileName);
        tempAlramInfo.alramType = RejoEnum.AlramType.AlramTypeModel;
        tempAlramInfo.fileDisplayName = model.name;
        tempAlramInfo.fileName = model.fileName;
        tempAlramInfo.duration = model.duration;
        tempAlramInfo.filePath = path;
    }

    private void okButtonClick() {
        // The name is checked before the type, so only the first missing setting is reported.
        if (tempAlramInfo.name == null || tempAlramInfo.name.isEmpty()) {
            Toast.makeText(this, R.string.Please_set_alram_name, Toast.LENGTH_LONG).show();
            return;
        }
        if (tempAlramInfo.alramType == RejoEnum.AlramType.AlramTypeNone) {
            Toast.makeText(this, R.string.Please_choose_alram_type, Toast.LENGTH_LONG).show();
            return;
        }
        long currentTime = new Date().getTime();
        // A fresh id from the current epoch milliseconds is assigned on every save, including when
        // an existing alarm is edited.
        tempAlramInfo.alramId = "" + currentTime;
        // The adapter's time is read only here, so the picker value at the moment of saving is
        // what gets returned.
        tempAlramInfo.localTime = mAdapter.getTime();
        Intent intent = getIntent();
        intent.putExtra("alramInfo", tempAlramInfo);
        intent.putExtra("action", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void deleteBtnClick() {
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
        String message = getResources().getString(R.string.Are_you_sure_to_delete_this_alram);
        normalDialog.setMessage(message);
        // Only the positive button deletes; the cancel button or dismissing the dialog leaves the
        // alarm as it is.
        normalDialog.setCancelable(true);
        String ok = getResources().getString(R.string.ok);
        normalDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                sureToDelete();
            }
        });
        String cancel = getResources().getString(R.string.cancel);
        normalDialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        normalDialog.create().show();
    }

    private void sureToDelete() {
        // The scheduled alarm is cancelled first, then its row keyed by alramId is removed from
        // alram_table.db. The caller gets only the id with action 2, not the alarm itself.
        RejoAlramManager.getInstance().cancelAlram(tempAlramInfo);
        // 从本地删除
        AlramDBHelper dbHelper = new AlramDBHelper(this, "alram_table.db");
        dbHelper.deleteAlram(tempAlramInfo.alramId);
        Intent intent = getIntent();
        intent.putExtra("alramId", tempAlramInfo.alramId);
        intent.putExtra("action", 2);
        setResult(RESULT_OK, intent);
        finish();
    }

    private String getCurrentTimeZone() {
        TimeZone currentTimeZone = TimeZone.getDefault();
        // Passing false selects the standard-time name, so the label ignores daylight saving;
        // SHORT gives the abbreviated form in the default locale.
        String timeZone = currentTimeZone.getDisplayName(false, TimeZone.SHORT);
        return timeZone;
    }
}
