/*
 * Looks up another user by name or email and lets the user open a friend request for a match. The
 * Send bar button runs okButtonClick, which checks the input, calls ApiUser.getUserInfo and hands
 * a successful list to getUserInfoResponse. That method fills the adapter and only then attaches
 * this activity as the row listener, so didSelectedAtIndex can open RequestFriendActivity with the
 * chosen user. getItems loads localized item titles from a bundled JSON file.
 */
package com.ixvenia.rejoapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.ixvenia.rejoapplication.Adapters.AddFriendItemAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AppManager;
import com.ixvenia.rejoapplication.Tools.LanguageHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFriendActivity extends RejoBaseActivity implements CellSelectedListener {

    private EditText editText;
    private AddFriendItemAdapter adapter;

    private ApiUser apiUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friend);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        AppManager.getAppManager().addActivity(this);

        initViews();

    }

    private void initViews() {

        final AddFriendActivity weakSelf = this;
        CustomNavigationBar navigationBar = findViewById(R.id.navi_bar);
        navigationBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        navigationBar.setRightItemText(this.getResources().getText(R.string.Send).toString());
        navigationBar.setTitle(this.getResources().getString(R.string.add_friend));
        navigationBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View navigationBar) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View navigationBar) {
                weakSelf.okButtonClick();
            }
        };

        // The adapter starts with an empty title list; search results arrive later through
        // updateUserInfos.
        List<String> items = new ArrayList<>();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        adapter = new AddFriendItemAdapter(this);
        adapter.updateItems(items);
        recyclerView.setAdapter(adapter);

        editText = (EditText) findViewById(R.id.edit_text);

    }

    private void okButtonClick() {
        String nameOrEmail = editText.getText().toString();
        // An empty field shows a prompt and sends no request; whitespace-only text is not empty
        // for StringUtils.isEmpty and is sent as typed.
        if (StringUtils.isEmpty(nameOrEmail)) {
            Toast toast = Toast.makeText(AddFriendActivity.this, R.string.Please_input_friend_user_name, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        hideSoftInput();

        Map<String, String> params = new HashMap<String, String>();
        // The server receives the typed text under the single key "nameOrEmail".
        params.put("nameOrEmail", nameOrEmail);

        //发起请求
        showLoading(this.getResources().getString(R.string.Please_waitting));
        if (apiUser == null) {
            apiUser = new ApiUser(this);
        }
        final AddFriendActivity weakSelf = this;
        apiUser.getUserInfo(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData response) {
                weakSelf.hideLoading();
                // A null response is reported as a timeout; for a failing code the server message
                // is shown only when one is present, otherwise nothing appears.
                if (response == null) {
                    Toast toast = Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                if (response.code != ResponseData.successCode) {
                    if (response.message != null) {
                        Toast toast = Toast.makeText(weakSelf, response.message, Toast.LENGTH_SHORT);
                        toast.show();
                    }

                } else {
                    getUserInfoResponse(response);
                }
            }
        });
    }

    private void getUserInfoResponse(ResponseData response) {
        List<UserInfo> items = (List<UserInfo>) response.data;
        if (items.size() > 0) {
            // The row listener is attached only here, after the first non-empty result, so rows do
            // not reach didSelectedAtIndex before a successful search.
            adapter.cellSelectedListener = this;
            adapter.updateUserInfos(items);
        } else {
            Toast toast = Toast.makeText(AddFriendActivity.this, R.string.Not_find_this_friend, Toast.LENGTH_LONG);
            toast.show();
            // An empty result shows a not-found message and clears earlier results by passing
            // null.
            adapter.updateUserInfos(null);
        }
    }


    private List<String> getItems() {
        String fileName;
        try {
            Locale locale = LanguageHelper.getCurentLocal(this);
            String language = locale.getLanguage().toLowerCase();
            // Any language other than "zh" falls back to the English file; for example "fr" reads
            // add_friend_items_en.json.
            if (language.equals("zh")) {
                fileName = "assets/add_friend_items.json";//中文
            } else {
                fileName = "assets/add_friend_items_en.json";//英文
            }
            // The file is read through the class loader as a classpath resource under "assets/",
            // not through the AssetManager.
            InputStream is = this.getClassLoader().getResourceAsStream(fileName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which JSON parsing tolerates because line
            // breaks between tokens are only whitespace.
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
            is.close();
            bf.close();

            JSONObject rootObj = null;
            try {
                rootObj = new JSONObject(sb.toString());
                // The file must hold an "items" array whose objects each have a "title"; a missing
                // key throws JSONException.
                JSONArray jsonArray = rootObj.getJSONArray("items");
                List<String> items = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); ++i) {
                    String title = jsonArray.getJSONObject(i).getString("title");
                    items.add(title);
                }
                return items;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // null is returned on any JSON or IO error, so callers must handle a null list.
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // The index refers to the adapter's current user list, that is, the latest search result.
        UserInfo selectedUser = adapter.getUserInfos().get(index);
        Intent intent = new Intent(this, RequestFriendActivity.class);
        // UserInfo travels as an Intent extra under "userInfo", so it must be Serializable or
        // Parcelable.
        intent.putExtra("userInfo", selectedUser);
        startActivity(intent);
    }
}
