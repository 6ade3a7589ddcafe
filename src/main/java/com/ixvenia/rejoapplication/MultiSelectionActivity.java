/*
 * Item picker: the caller supplies items, selectedItems and title extras, and the adapter shows
 * the items with the preselected ones marked. The OK button returns the adapter's selection as the
 * selectedItems extra with RESULT_OK. The back button finishes without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.ItemSelectionAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;

import java.util.Arrays;
import java.util.List;

public class MultiSelectionActivity extends RejoBaseActivity {
    /**
     * Request code offered to callers that start this screen for a result.
     */
    public static final int kItems_REQUEST_CODE = 200;

    private ItemSelectionAdapter mAdapter;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_selection);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(0xffffffff);
        initViews();
    }

    private void initViews() {
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setRightItemText(getResources().getText(R.string.ok).toString());

        MultiSelectionActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                weakSelf.okButtonClick();
            }
        };
        Intent intent = getIntent();
        // Both arrays must be present, because Arrays.asList on a null array throws; callers pass
        // an empty selectedItems array when nothing is preselected.
        String[] items = intent.getStringArrayExtra("items");
        String[] selectedItems = intent.getStringArrayExtra("selectedItems");
        String title = intent.getStringExtra("title");
        intent.getBooleanExtra("isMultiChoose", false);

        navigationBar.setTitle(title);
        List<String >itemList = Arrays.asList(items);
        List<String> selectedItemList = Arrays.asList(selectedItems);
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mAdapter = new ItemSelectionAdapter(this);
        mAdapter.updateList(itemList, selectedItemList);
        recyclerView.setAdapter(mAdapter);
    }

    private void okButtonClick() {
        List<String> selectedIndexes = mAdapter.getSelectedIndexes();
        String[] selectedItems = selectedIndexes.toArray(new String[selectedIndexes.size()]);
        // The result reuses the launching intent, so it carries back every original extra, with
        // selectedItems replaced by the new choice.
        Intent intent = getIntent();
        intent.putExtra("selectedItems", selectedItems);
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
