/*
 * Lets the user enter a name in a list-based editor whose title and starting text come from the
 * launching intent's "title" and "name" extras. OK returns the trimmed-or-raw adapter text under
 * "name" with RESULT_OK. Empty text shows a toast and keeps the screen open, and back closes it
 * without setting a result.
 */
package com.ixvenia.rejoapplication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.NameInputAdapter;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;

public class NameInputActivity extends RejoBaseActivity {
      /**
       * Request code offered to callers that start this screen for a result.
       */
      public static final int kName_REQUEST_CODE = 201;
    private RecyclerView recyclerView;
    private NameInputAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name_input);
        initViews();
    }

    private void initViews(){
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setRightItemText(getResources().getText(R.string.ok).toString());
        NameInputActivity weakSelf = this;
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.okButtonClick();
            }
        };
        Intent intent = getIntent();
        // Either extra may be absent; both are passed through to the title and the adapter as
        // given.
        String name = intent.getStringExtra("name");
        String title = intent.getStringExtra("title");
        navigationBar.setTitle(title);

        recyclerView = findViewById(R.id.recycle_view);
        mAdapter = new NameInputAdapter(this);
        mAdapter.updateName(name);
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * Empty input is rejected with a toast. Otherwise the launching intent is reused, so the
     * caller's other extras come back with the new name.
     */
    private void okButtonClick() {
        String name = mAdapter.getInputText();
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.Please_input_name, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = getIntent();
        intent.putExtra("name", name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
