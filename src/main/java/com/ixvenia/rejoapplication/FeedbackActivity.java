/*
 * Collects a feedback text of up to 300 characters and at least one picked image, uploads the
 * images, then sends the text together with the uploaded file paths to the server. Pressing Submit
 * validates the input, and UploadEngine then reports progress, success or failure through this
 * activity as its listener. On success, feedback(List) calls ApiUser.feedback. A null response or
 * an error code ends in a toast; a success closes the screen. One loading dialog stays up from the
 * start of the upload until the request ends.
 */
package com.ixvenia.rejoapplication;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.wanglu.photoviewerlibrary.PhotoViewer;
import com.ixvenia.rejoapplication.Adapters.ImageGridAdapter;
import com.ixvenia.rejoapplication.Apis.ApiUser;
import com.ixvenia.rejoapplication.Apis.ResponseData;
import com.ixvenia.rejoapplication.Apis.UploadEngine;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.CustomNavigationBar;
import com.ixvenia.rejoapplication.Interfaces.HttpRequestListener;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.GlideEngine;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FeedbackActivity extends RejoBaseActivity implements ImageGridAdapter.ImageSelectionListener, UploadEngine.UploadEngineListener {

    private ImageGridAdapter adapter;
    private View rootView;
    private EditText editText;
    private TextView numberTV;
    private RecyclerView recyclerView;
    private UploadEngine uploadEngine;
    private LoadingDialog loadingDialog;
    private ApiUser apiUser;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The inflated layout is kept in rootView as well as set as the content view.
        rootView = View.inflate(this,R.layout.activity_feedback,null);
        setContentView(rootView);
        setAndroidNativeLightStatusBar(true);
        getWindow().setStatusBarColor(Color.WHITE);
        initViews();

    }

    private void initViews(){
        CustomNavigationBar naviBar = findViewById(R.id.navi_bar);
        naviBar.setTitle(getString(R.string.menu_feedback));
        naviBar.setRightItemText(getString(R.string.Submit));
        FeedbackActivity weakSelf = this;
        naviBar.mListener = new CustomNavigationBar.CustomNavigationBarListener() {
            @Override
            public void leftButtonClick(View sender) {
                weakSelf.finish();
            }

            @Override
            public void rightButtonClick(View sender) {
                weakSelf.okButtonClick();
            }
        };

        editText = findViewById(R.id.edit_text);
        numberTV = findViewById(R.id.number_tv);
        recyclerView = findViewById(R.id.recycle_view);
        // Updates the "n/300" counter on every change and trims the text to the limit.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // The limit is checked against the total text length, so truncation happens whenever
            // the whole text exceeds 300 characters, whether typed or pasted. It then keeps the
            // first 300 characters of the whole text.
            // The setText call fires this again with length 300, which does not truncate a second
            // time.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = s.toString();
                int length = s.length();
                if(length > 300){
                   content =  s.toString().substring(0, 300);
                   editText.setText(content);
                }
                String number = String.valueOf(content.length());
                String text = number + "/" + "300";
                numberTV.setText(text);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Three-column vertical grid of picked images.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ImageGridAdapter(this);
        adapter.listener = this;
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void addImages(int count){
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .loadImageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(count)
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(List<LocalMedia> result) {
                        // An empty result is ignored. The picked images are appended after a 100
                        // ms delay through MainHandler.
                        if (result.size() > 0) {
                            MainHandler.getInstance().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    didSelectedImages(result);
                                }
                            }, 100);
                        }
                    }
                    @Override
                    public void onCancel() {

                    }
                });
    }

    @Override
    public void didSelectedImageAtIndex(int index) {

        List<String> urls = adapter.getImagePaths();
        PhotoViewer.INSTANCE.setIndicatorType("INDICATOR_TYPE_TEXT");
        PhotoViewer.INSTANCE.setData((ArrayList) urls)
                .setCurrentPage(index)
                .setImgContainer(recyclerView)
                .setShowImageViewInterface((iv, url)-> {
                    Glide.with(this).load(url).into(iv);
                })
                .start(this);
    }

    /**
     * Appends each picked media's real path to the adapter's current list, or to a new list when
     * the adapter has none, and hands the result back to the adapter.
     */
    private void didSelectedImages(List<LocalMedia> medias){

        List<String> images = adapter.getImagePaths();
        if(images == null){
            images = new ArrayList<>();
        }
        for (LocalMedia media:medias){
            String path = media.getRealPath();
            images.add(path);
        }
        adapter.updateImagePaths(images);
    }

    private void okButtonClick() {
        // Checks run in order: empty text first, then no images. Each failure shows a toast and
        // sends nothing.
        String content = editText.getText().toString();
        if(StringUtils.isEmpty(content)){
            Toast.makeText(this, R.string.Input_your_advise, Toast.LENGTH_LONG).show();
            return;
        }
        List<String> images = adapter.getImagePaths();
        if(images == null || images.size() == 0){
            Toast.makeText(this, R.string.Please_choose_one_image_at_least,Toast.LENGTH_LONG).show();
            return;
        }
        // The upload engine is created once and reused on later submits, with this activity as its
        // listener.
        if(uploadEngine == null){
            uploadEngine = new UploadEngine(this);
            uploadEngine.listener = this;
        }
        uploadEngine.uploadFiles(images);
        // The dialog stays up until uploadFailed, a failed API response or the final feedback()
        // call.
        showLoading(getString(R.string.Uploading_image));
    }

    @Override
    public void showLoading(String content){
        if(loadingDialog == null){
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setInterceptBack(false);
        }
        loadingDialog.setLoadingText(content);
        loadingDialog.show();
    }

    @Override
    public void hideLoading(){
        // Clearing the field means the next showLoading builds a fresh dialog.
        if(loadingDialog != null){
            loadingDialog.close();
            loadingDialog = null;
        }
    }

    @Override
    public void uploadSuccess(List<String> filePaths) {
        feedback(filePaths);
    }

    @Override
    public void uploadFailed() {
        hideLoading();
        Toast.makeText(this, R.string.Upload_images_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void uploadProgress(int count, int total) {

        // count is treated as zero-based, so count 0 of total 3 shows "(1/3)". Nothing is updated
        // once the dialog has been closed.
        String progress = String.format("(%d/%d)", count+1, total);
        String text = getString(R.string.Uploading_image) + progress;
        if(loadingDialog != null){
            loadingDialog.setLoadingText(text);
        }
    }

    /**
     * Sends the current text, the app version and the uploaded paths joined with commas; paths "a"
     * and "b" become "a,b". osType is always "1".
     */
    private void feedback(List<String> filePaths){

        if(apiUser == null){
            apiUser = new ApiUser(this);
        }
        String content = editText.getText().toString();
        String version = CommonUtil.getVersionName(this);
        String urls = StringUtils.join(filePaths, ",");
        Map<String, String> params = new HashMap<>();
        params.put("imageUrls", urls);
        params.put("content", content);
        params.put("osType", "1");
        params.put("appVersion", version);
        FeedbackActivity weakSelf = this;
        apiUser.feedback(params, new HttpRequestListener() {
            @Override
            public void responseWithData(ResponseData data) {
                // A null response counts as a network timeout.
                if(data == null){
                    weakSelf.hideLoading();
                    Toast.makeText(weakSelf, R.string.Network_time_out, Toast.LENGTH_SHORT).show();
                    return;
                }
                // A server error hides the dialog and shows the server's message only when one is
                // present.
                if(data.code != ResponseData.successCode){
                    weakSelf.hideLoading();
                    if(data.message != null){
                        Toast.makeText(weakSelf, data.message, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                weakSelf.feedback();
            }
        });
    }

    /**
     * The no-argument overload is the success path: it hides the dialog and closes the screen.
     */
    private void feedback(){
        hideLoading();
        finish();
    }

}
