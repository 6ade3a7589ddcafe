/*
 * Hosts an in-app browser: it loads the URL passed in the intent, records each address the user
 * opens in a link database, and shows recent links while the search bar is focused and the
 * keyboard is up. The page's origin at launch is kept, and every page that starts loading is
 * compared against it to set a flag on the JavaScript bridge; only while that flag holds does
 * updateWebList push local music names into the page via appCallJS. A side panel (WebPlayNowView)
 * is sized per orientation and slid in from the menu, and rotation closes the keyboard, link list
 * and panel.
 */
package com.ixvenia.rejoapplication;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.blankj.utilcode.util.PermissionUtils;
import com.netease.yunxin.kit.alog.ALog;
import com.ixvenia.rejoapplication.CustomViews.BarLayout.WebSearchBar;
import com.ixvenia.rejoapplication.CustomViews.ChatKeyboard.HeightProvider;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WebMenuView;
import com.ixvenia.rejoapplication.CustomViews.CommonViews.WebPlayNowView;
import com.ixvenia.rejoapplication.CustomViews.ListView.WebLinkTableView;
import com.ixvenia.rejoapplication.DBHelper.WebLinkDBHelper;
import com.ixvenia.rejoapplication.DataModels.ModelInfo;
import com.ixvenia.rejoapplication.DataModels.WebVideoInfo;
import com.ixvenia.rejoapplication.Dialog.AlertDialog;
import com.ixvenia.rejoapplication.Interfaces.MenuSelectedListener;
import com.ixvenia.rejoapplication.Manager.LocalMusicManager;
import com.ixvenia.rejoapplication.Tools.CommonUtil;
import com.ixvenia.rejoapplication.Tools.Dimen;
import com.ixvenia.rejoapplication.Tools.MainHandler;
import com.ixvenia.rejoapplication.Tools.ModelConfig;
import com.ixvenia.rejoapplication.Tools.PermissionRecord;
import com.ixvenia.rejoapplication.Tools.WebJavascriptInterface;

import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class RejoWebViewActivity
        extends RejoBaseActivity
        implements
        MenuSelectedListener,
        WebLinkTableView.WebLinkTableViewListener,
        WebJavascriptInterface.WebJavascriptInterfaceListener{
    /**
     * Destroyed and cleared in onDestroy, so no callback should touch it after that point.
     */
    private WebView webView;
    private ProgressBar progressBar;
    private WebSearchBar searchBar;
    private WebMenuView menuView;
    private WebPlayNowView playNowView;
    private WebLinkDBHelper dbHelper;
    /**
     * Updated on every keyboard height change and read by onConfigurationChanged to decide whether
     * to dismiss the soft input.
     */
    private boolean isShowKeyboard;
    private ConstraintLayout mRootConstraintLayout;
    private WebLinkTableView linkTableView;
    /**
     * Origin of the first URL from the intent; each page start compares its own origin against
     * this to set wji.isTrustedPage.
     */
    private String homeOrigin;
    /**
     * Bridge object exposed to page JavaScript; its isTrustedPage flag gates updateWebList, and it
     * calls back into downloadFnished and closeH5Sound.
     */
    private WebJavascriptInterface wji;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // dbHelper is created before initViews because initViews already inserts the launch URL
        // into it.
        super.onCreate(savedInstanceState);
        mRootConstraintLayout = (ConstraintLayout)View.inflate(this, R.layout.activity_rejo_web,null);
        setContentView(mRootConstraintLayout);
        stopMusicAndModel();
        dbHelper = new WebLinkDBHelper(RejoWebViewActivity.this,"weblink_table.db");
        initViews();
        checkPermissions();
    }

    private void initViews(){
        RejoWebViewActivity weakSelf = this;
        searchBar =(WebSearchBar) findViewById(R.id.search_bar);
        searchBar.searchBarListener = new WebSearchBar.OnSearchBarListener(){

            @Override
            public void cancelButtonClick(View button) {
                finish();
            }

            @Override
            public void searchWithText(String text) {
                searchWithUrl(text);
            }
        };

        progressBar = (ProgressBar)findViewById(R.id.progressbar);

        // The intent's "webUrl" extra is both loaded and used to derive homeOrigin; the "title"
        // extra is read but not used afterwards.
        String url = getIntent().getStringExtra("webUrl");
        homeOrigin = VideoWebActivity.originOf(url);
        String title = getIntent().getStringExtra("title");
        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl(url);
        dbHelper.insert(url);
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        wji = new WebJavascriptInterface(RejoWebViewActivity.this);
        wji.interfaceListener = this;
        // Page scripts reach wji through the global name "Android", so the page-side code must use
        // that exact name.
        webView.addJavascriptInterface(wji, "Android");

        WebSettings webSettings = webView.getSettings();
        //Set common attributes
        webSettings.setJavaScriptEnabled(true);

        //Do not zoom out to fit the content width
        webView.getSettings().setLoadWithOverviewMode(false);
        //Set view support zoom
        webSettings.setSupportZoom(true);
        // Whether to display the zoom button in WebView, the default is true.
        webSettings.setBuiltInZoomControls(true);
        // After setting setBuiltInZoomControls to true, the zoom buttom will be displayed and visible by default, so we still need to set it to disappear.
        webSettings.setDisplayZoomControls(false);


        //Support for opening different windows
        webSettings.setSupportMultipleWindows(true);

        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        //Set DOM storage API is available
        webSettings.setDomStorageEnabled(true);

        //Do not use the cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        menuView = (WebMenuView) findViewById(R.id.web_menu_view);
        menuView.menuSelectedListener = this;

        playNowView = (WebPlayNowView)findViewById(R.id.web_playnow_view);

        linkTableView = (WebLinkTableView)findViewById(R.id.link_table_view);
        linkTableView.listener = this;
        // The listener fires with the current keyboard height; isSoftInputShow turns that into
        // shown/hidden, which then shows or hides the link list.
        HeightProvider heightProvider = new HeightProvider(this).init();
        heightProvider.setHeightListener(new HeightProvider.HeightListener() {
            @Override
            public void onHeightChanged(int height) {
                isShowKeyboard = isSoftInputShow(height);
                ALog.d("onHeightChanged",""+height);
                if (isShowKeyboard == false){
                    isShowKeyboard = false;
                    hideLinkTableView();
                }else {
                    isShowKeyboard = true;
                    showLinkTableView();
                }
            }
        });
    }

    private void rightButtonClick(){
        webView.reload();
    }
    /**
     * super runs first, then the WebView is destroyed and the field nulled.
     */
    protected void onDestroy() {
        super.onDestroy();
        webView.destroy();
        webView = null;
    }

    @Override
    public void menuClickAtIndex(int index) {
        if (index == 0){//back
            webView.goBack();
        }else if (index == 1){//forward
            webView.goForward();
        }else if (index == 2){//refresh
            webView.reload();
        }else if (index == 3){//Playlist
            showControlPannel();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a model-picker result with RESULT_OK is handled; if the "index" extra is missing,
        // the first model (index 0) is selected.
        if (MyModelsActivity.kMODELS_REQUEST_CODE == requestCode && resultCode == RESULT_OK) {
            List<ModelInfo> models = ModelConfig.getInstance().currentModelInfos;
            int modelIndex = data.getIntExtra("index", 0);
            playNowView.didSelectModel(models,modelIndex);
        }
    }

    @Override
    public void paypalEvent(String data) {

    }

    /**
     * Stops playback, then sizes the panel before animating it in: full screen width in portrait,
     * 200 dp converted to pixels in landscape, pinned to the parent's right edge.
     */
    private void showControlPannel(){
        stopMusicAndModel();
        int screenWidth = Dimen.screenWidth();
        int width = isScreenOrientationPortrait() ? Dimen.screenWidth() : Dimen.dpToPixel(200.0F);
        boolean isPortrait = isScreenOrientationPortrait();
        playNowView.updateScreen(isPortrait);

        ConstraintSet constraintSet = new ConstraintSet();
        // Cloning copies the layout's current constraints so only the panel's width and right
        // anchor change when the set is applied.
        constraintSet.clone(mRootConstraintLayout);
        constraintSet.constrainWidth(R.id.web_playnow_view,width);
        constraintSet.connect(R.id.web_playnow_view, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0);
        constraintSet.applyTo(mRootConstraintLayout);

        playNowView.showAnimation();
    }

    private void showLinkTableView(){
        // The 50 ms delay lets focus settle after the keyboard appears; the list is shown only if
        // the search bar still has focus, otherwise it is hidden.
        MainHandler.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (searchBar.hasFocus()) {
                    linkTableView.updateData();
                    linkTableView.setVisibility(View.VISIBLE);
                } else {
                    linkTableView.setVisibility(View.GONE);
                }
            }
        }, 50);
    }

    private void hideLinkTableView(){
        linkTableView.setVisibility(View.GONE);
    }
    private void searchWithUrl(String text){
        String url = text;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            webView.loadUrl(url);
            dbHelper.insert(url);
        } else if (url.isEmpty() == false) {
            url = "http://" + url;
            webView.loadUrl(url);
            dbHelper.insert(url);
        }
    }

    @Override
    public void didSelectedUrl(String url) {
        searchBar.setText(url);
        webView.loadUrl(url);
        dbHelper.insert(url);
        hideLinkTableView();
    }

    public boolean isScreenOrientationPortrait() {
        int orientation = getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ALog.d("onConfigurationChanged","onConfigurationChanged");
        if (isShowKeyboard){
            searchBar.hideSoftInput();
        }
        hideLinkTableView();
        playNowView.hideAnimation();
    }

    /**
     * Heights above 500 px in portrait or above 1500 px in landscape count as an open keyboard; a
     * height of 800 means shown in portrait but hidden in landscape.
     */
    public boolean isSoftInputShow(int height){
        if (isScreenOrientationPortrait()){
            return height > 500;
        }else{
            return height > 1500;
        }
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A null homeOrigin makes the flag false for every page; otherwise it is true only
            // when this page's origin equals the launch origin.
            wji.isTrustedPage = homeOrigin != null && homeOrigin.equals(VideoWebActivity.originOf(url));
            ALog.d("url",url);
            searchBar.setTextOnly(url);
        }

        @Override
        public void onPageFinished(WebView view, String title) {
            searchBar.setTextOnly(title);
            // The list push is posted 5 ms later rather than run inside the callback.
            MainHandler.getInstance().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateWebList();
                }
            }, 5);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Both 0 and 100 hide the bar; a value like 45 shows it filled to 45.
            if (newProgress == 100 || newProgress == 0) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
        }
    };

    /**
     * Names from getSexyMusics are joined with commas into one string, escaped, and passed as a
     * single argument to the page's appCallJS; the returned value is ignored.
     */
    private void updateWebList(){
        if (!wji.isTrustedPage) {
            return;
        }
        LocalMusicManager localMusicManager = new LocalMusicManager();

        String s = StringUtils.join(localMusicManager.getSexyMusics(this),",");
        // Escape the names so they stay inside the JS string literal
        String jsParam = String.format("appCallJS('%s')",StringEscapeUtils.escapeEcmaScript(s));
        webView.evaluateJavascript(jsParam, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    @Override
    public void downloadFnished() {
        updateWebList();
    }

    @Override
    public void closeH5Sound() {
        String jsParam = String.format("closeWindow('')");
        webView.evaluateJavascript(jsParam, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

            }
        });
    }

    /**
     * If hasAllPermission holds, it finishes at once; if storage was recorded as denied earlier, a
     * dialog explains it, and its cancel button opens the app settings; otherwise the storage
     * group is requested at runtime.
     */
    private void checkPermissions(){
        if (hasAllPermission()){
            checkFinished(true);
        } else if (PermissionRecord.isContainAllPermissions(this , Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            AlertDialog dialog = new AlertDialog(this);
            dialog.show();
            dialog.setMessage(getString(R.string.Storage_permission));
            RejoWebViewActivity context = this;
            dialog.listener = new AlertDialog.AlertDialogListener() {
                @Override
                public void cancelBtnClicked() {
                    checkFinished(false);
                    CommonUtil.toSelfSetting(context);
                }

                @Override
                public void confirmBtnClicked() {
                    checkFinished(false);
                }
            };
        } else {
            RejoWebViewActivity context = this;
            PermissionUtils.permission("STORAGE").callback(new PermissionUtils.FullCallback() {
                @Override
                public void onGranted(List<String> permissionsGranted) {
                    // Only when exactly two permissions come back granted does it finish and push
                    // the music list; any other count does nothing here.
                    if (permissionsGranted.size() == 2) {
                        checkFinished(true);
                        updateWebList();
                    }
                }

                @Override
                public void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied) {
                    // Recording the denial makes the next checkPermissions call take the dialog
                    // branch instead of requesting again.
                    PermissionRecord.add(context , Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    checkFinished(false);
                }
            }).request();
        }
    }

    private void checkFinished(boolean permission){

    }

    private boolean hasAllPermission(){
        return true;
    }

    @Override
    public void selectedVideoWithIndex(int index, List<WebVideoInfo> webList) {

    }
}
