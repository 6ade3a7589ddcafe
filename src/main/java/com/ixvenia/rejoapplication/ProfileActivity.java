/*
 * Shows the signed-in user's profile in a list and lets the first row change the avatar. A picked
 * image is uploaded to NOS, and the returned URL is written to the NIM avatar field. The URL is
 * then sent to the app server through ApiUser and finally stored in the local user table, and the
 * screen closes with RESULT_OK. A loading indicator stays up through that chain. Any step that
 * fails hides it, shows a message and ends the chain.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.nos.NosService;
import com.netease.nimlib.sdk.uinfo.UserService;
import com.netease.nimlib.sdk.uinfo.constant.UserInfoFieldEnum;
import com.netease.nimlib.sdk.uinfo.model.NimUserInfo;
import com.ixvenia.rejoapplication.Adapters.ProfileListAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.DBHelper.UserDBHelper;
import com.ixvenia.rejoapplication.DataModels.UserInfo;
import com.ixvenia.rejoapplication.Interfaces.CellSelectedListener;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Manager.AccountManager;
import com.ixvenia.rejoapplication.Tools.GlideEngine;
import com.ixvenia.rejoapplication.Tools.MainHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends RejoBaseActivity implements CellSelectedListener {
    public static final int kREQUEST_CODE_CHOOSE = 1000;

    private ApiUser apiUser;
    private ProfileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);

        this.initViews();
        // initViews runs first because initDatas fills the adapter it creates.
        this.initDatas();
    }

    private void initViews(){
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setBarStyle(CustomNavigationBar.NaviBarStyle.NaviBarStyleDefault);
        // The right bar item reads Save and is wired to okButtonClick.
        naviBar.setRightItemText(this.getResources().getText(R.string.save).toString());
        naviBar.setTitle(this.getResources().getString(R.string.profile_info));
        final ProfileActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View view) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View view) {
                weakSelf.okButtonClick();
            }
        };

        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        adapter = new ProfileListAdapter(this);
        // Row taps come back to this activity through didSelectedAtIndex.
        adapter.setCellSelectedListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void initDatas(){
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        // The NIM profile is looked up by the locally stored userId and handed to the adapter for
        // display.
        NimUserInfo nimUserInfo = NIMClient.getService(UserService.class).getUserInfo(userInfo.userId);
        adapter.updateUserInfo(nimUserInfo);
    }

    @Override
    public void didSelectedAtIndex(int index) {
        // Only row 0 reacts; it opens the image gallery and allows a single selection.
        if(index==0){
            PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .loadImageEngine(GlideEngine.createGlideEngine())
                    .maxSelectNum(1)
                    .forResult(new OnResultCallbackListener<LocalMedia>() {

                        @Override
                        public void onResult(List<LocalMedia> result) {
                            // An empty result does nothing. Otherwise the first item is handled
                            // 300 ms later on the main handler.
                            if (result.size()>0){
                                LocalMedia localMedia = result.get(0);
                                MainHandler.getInstance().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectLocalMedia(localMedia);
                                    }
                                }, 300);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }
    }

    private void selectLocalMedia(LocalMedia localMedia){
        // The loading shown here stays up through the upload, the NIM update and the server
        // update; each of them hides it on failure, and the last step hides it on success.
        this.showLoading(getResources().getString(R.string.Please_waitting));
        final ProfileActivity weakSelf = this;
        File file = new File(localMedia.getRealPath());
        // The file at the media's real path is uploaded with the content type image/jpeg.
        NIMClient.getService(NosService.class).upload(file, "image/jpeg")
                .setCallback(new RequestCallback<String>() {
                    @Override
                    public void onSuccess(String url) {
                        // On success loading stays visible, and the returned URL moves on to the
                        // NIM avatar update.
                        Log.d("upload", url);
                        updateUserHead(url);
                    }

                    @Override
                    public void onFailed(int code) {
                        // A failure code or an exception ends the chain with the same failure
                        // text.
                        weakSelf.hideLoading();
                        weakSelf.showFailedWithText(ProfileActivity.this.getResources().getString(R.string.update_user_failed));
                        Log.d("upload", ""+code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        weakSelf.hideLoading();
                        weakSelf.showFailedWithText(ProfileActivity.this.getResources().getString(R.string.update_user_failed));
                        Log.d("upload", "url");
                    }
                });
    }

    private void updateUserHead(String headUrl){
        Map<UserInfoFieldEnum, Object> fields = new HashMap<>();
        // Only the AVATAR field is changed. On success the same URL is sent on to the app server.
        fields.put(UserInfoFieldEnum.AVATAR, headUrl);
        final ProfileActivity weakSelf = this;

        NIMClient.getService(UserService.class).updateUserInfo(fields)
                .setCallback(new RequestCallback<Void>() {

                    @Override
                    public void onSuccess(Void param) {
                        ProfileActivity.this.updateMyServerUserHead(headUrl);
                    }

                    @Override
                    public void onFailed(int code) {
                        weakSelf.hideLoading();
                        weakSelf.showFailedWithText(ProfileActivity.this.getResources().getString(R.string.update_user_failed));
                    }

                    @Override
                    public void onException(Throwable exception) {
                        // An exception hides loading and shows the failure text.
                        weakSelf.hideLoading();
                        weakSelf.showFailedWithText(ProfileActivity.this.getResources().getString(R.string.update_user_failed));
                    }
                });
    }

    private void updateMyServerUserHead(String headUrl){
        // ApiUser is created on first use and reused for later updates.
        if (this.apiUser == null){
            this.apiUser = new ApiUser(this);
        }

        Map<String, String> datas = new HashMap<>();
        datas.put("headUrl", headUrl);

        final ProfileActivity weakSelf = this;
        this.apiUser.updateUserHead(datas, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // A null response is treated as a network timeout.
                if (data == null)
                {
                    weakSelf.hideLoading();
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-success code shows the server's message when there is one. Either way the
                // chain stops and the local record is not touched.
                if (data.code != ResponseData.successCode)
                {
                    weakSelf.hideLoading();
                    if (data.message != null){
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                ProfileActivity.this.updateMyServerUserHeadDone(headUrl);
            }
        });
    }

    private void updateMyServerUserHeadDone(String headUrl){
        this.hideLoading();
        // Last step of the chain: the UserInfo from AccountManager gets the new headUrl and is
        // written to user_table.db.
        UserInfo userInfo = AccountManager.getInstance().getUserInfo(this);
        userInfo.headUrl = headUrl;

        UserDBHelper userDBHelper = new UserDBHelper(this, "user_table.db");
        userDBHelper.updateUser(userInfo);
        // The screen closes with RESULT_OK, passing back the intent it was started with.
        setResult(RESULT_OK, this.getIntent());
        this.finish();
    }

    private void okButtonClick(){

    }
}
