/*
 * Lists the stored timers from the "alram_table.db" helper in a RecyclerView. The plus button
 * opens AddTimingActivity to create a timer, and tapping a row opens the same screen with that
 * timer. Both use the same request code. The returned "action" extra tells this screen to insert,
 * replace or remove the entry in the adapter's list, matched by alramId, without reading the
 * database again.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.TimingAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DBHelper.AlramDBHelper;
import com.ixvenia.rejoapplication.DataModels.AlramInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;

import java.util.List;

public class TimingActivity extends RejoBaseActivity implements CellSelectedListener {


    RecyclerView recyclerView;
    TimingAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timing);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);

        naviBar.setTitle(getResources().getString(R.string.timing_control_type));
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        naviBar.setRightImageResId(R.mipmap.music_add);
        TimingActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View button) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View button) {
                Intent intent = new Intent(weakSelf, AddTimingActivity.class);
                startActivityForResult(intent, AddTimingActivity.kAlram_Request_code);
            }
        };

        // The list is loaded once here. Later changes come only from the results handled in
        // onActivityResult.
        AlramDBHelper dbHelper = new AlramDBHelper(this, "alram_table.db");
        List<AlramInfo> items = dbHelper.getAllAlramItems();

        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new TimingAdapter(this);
        mAdapter.cellSelectedListener = this;
        mAdapter.updateList(items);
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK, data is expected to be non-null and to carry both an "alramInfo" and an
        // "action" extra.
        if (AddTimingActivity.kAlram_Request_code == requestCode && resultCode == Activity.RESULT_OK) {
            AlramInfo alramInfo = (AlramInfo) data.getSerializableExtra("alramInfo");
            // A missing action defaults to 0, so the result is treated as a new timer.
            int action = data.getIntExtra("action", 0);
            //添加Alram
            if (action == 0) {
                List<AlramInfo> items = mAdapter.getItems();
                // New timers go to position 0, so the newest one is shown first.
                items.add(0, alramInfo);
                mAdapter.updateList(items);
            }
            //编辑Alram
            else if (action == 1) {
                List<AlramInfo> items = mAdapter.getItems();
                String alramId = alramInfo.alramId;
                int index = indexOfAlramId(alramId);
                // An edited id that is not found leaves the list unchanged. updateList is still
                // called afterwards.
                if (index != -1) {
                    items.set(index, alramInfo);
                }
                mAdapter.updateList(items);
            }
            //删除Alram
            else if (action == 2) {
                List<AlramInfo> items = mAdapter.getItems();
                String alramId = alramInfo.alramId;
                int index = indexOfAlramId(alramId);
                if (index != -1) {
                    items.remove(index);
                    mAdapter.updateList(items);
                }
            }
        }
    }

    /**
     * Returns the first position whose alramId equals the given id, or -1 when none matches. For
     * example, ids [a, b, b] with id b give 1. The given id must not be null, because equals is
     * called on it.
     */
    private int indexOfAlramId(String alramId) {
        List<AlramInfo> items = mAdapter.getItems();

        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            AlramInfo alram = items.get(i);
            if (alramId.equals(alram.alramId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    @Override
    public void didSelectedAtIndex(int position) {
        List<AlramInfo> items = mAdapter.getItems();
        // position comes from the adapter, so it is expected to be within the current list's
        // range.
        AlramInfo item = items.get(position);

        Intent intent = new Intent(this, AddTimingActivity.class);
        intent.putExtra("alramInfo", item);
        startActivityForResult(intent, AddTimingActivity.kAlram_Request_code);
    }
}
